#!/usr/bin/env python3
"""Writes the map assets that raw/map.json and raw/layer.json name, in their plainest form:
mashhad.mbtiles (an MBTiles file: metadata and tiles tables, no tiles) and ms.zip (the vector
style package: a project file and an empty style).
    python3 src/main/sql/make-map-assets.py
"""
import os, sqlite3, zipfile

assets = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'assets')

path = os.path.join(assets, 'mashhad.mbtiles')
if os.path.exists(path):
    os.remove(path)
db = sqlite3.connect(path)
db.execute('CREATE TABLE metadata (name TEXT, value TEXT)')
db.execute('CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)')
db.execute('CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row)')
db.executemany('INSERT INTO metadata VALUES (?, ?)', [
    ('name', 'mashhad'), ('format', 'pbf'), ('type', 'baselayer'), ('version', '1'),
    ('minzoom', '10'), ('maxzoom', '17'), ('bounds', '59.35,36.15,59.80,36.45'),
    ('center', '59.6,36.3,13')])
db.commit()
db.execute('VACUUM')
db.close()

with zipfile.ZipFile(os.path.join(assets, 'ms.zip'), 'w', zipfile.ZIP_DEFLATED) as z:
    z.writestr('project.json', '{"name": "ms", "styles": ["style.mss"]}\n')
    z.writestr('style.mss', '')
