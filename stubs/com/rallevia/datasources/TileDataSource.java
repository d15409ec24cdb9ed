// Stand-in for the map SDK's TileDataSource (the SDK is native and can't be had): the source of
// a tile layer's tiles. Nothing is rendered, so the stand-in never asks for tiles by itself.
package com.rallevia.datasources;

import com.rallevia.core.MapTile;
import com.rallevia.datasources.components.TileData;

public abstract class TileDataSource {

    TileDataSource() {
    }

    /** The tile's data, or null when this source has none for it. */
    public abstract TileData loadTile(MapTile tile);
}
