// Stand-in for the map SDK's CacheTileDataSource (the SDK is native and can't be had): a cache
// in front of another tile data source. The stand-in keeps the capacity and hands every tile on
// from the source it wraps.
package com.rallevia.datasources;

import com.rallevia.core.MapTile;
import com.rallevia.datasources.components.TileData;

public abstract class CacheTileDataSource extends TileDataSource {
    private final TileDataSource dataSource;
    private long capacity;

    CacheTileDataSource(TileDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** The cache's size in bytes. */
    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    @Override
    public TileData loadTile(MapTile tile) {
        return dataSource.loadTile(tile);
    }
}
