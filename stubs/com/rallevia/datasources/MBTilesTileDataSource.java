// Stand-in for the map SDK's MBTilesTileDataSource (the SDK is native and can't be had): reads
// tiles and metadata from an MBTiles file (SQLite, rows counted from the bottom) with Android's
// SQLite.
package com.rallevia.datasources;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.rallevia.core.BinaryData;
import com.rallevia.core.MapTile;
import com.rallevia.core.StringMap;
import com.rallevia.datasources.components.TileData;

import java.io.IOException;

public class MBTilesTileDataSource extends TileDataSource {
    private final SQLiteDatabase database;

    /** Throws IOException when the file can't be opened as a database. */
    public MBTilesTileDataSource(String path) throws IOException {
        try {
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            throw new IOException("can't open " + path, e);
        }
    }

    /** The name/value rows of the file's metadata table. */
    public StringMap getMetaData() {
        StringMap metaData = new StringMap();
        Cursor cursor = database.rawQuery("SELECT name, value FROM metadata", null);
        try {
            while (cursor.moveToNext()) {
                metaData.set(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return metaData;
    }

    /** Null when the file has no such tile. */
    @Override
    public TileData loadTile(MapTile tile) {
        int row = (1 << tile.getZoom()) - 1 - tile.getY();
        Cursor cursor = database.rawQuery(
                "SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                new String[] {String.valueOf(tile.getZoom()), String.valueOf(tile.getX()), String.valueOf(row)});
        try {
            return cursor.moveToFirst() ? new TileData(new BinaryData(cursor.getBlob(0))) : null;
        } finally {
            cursor.close();
        }
    }
}
