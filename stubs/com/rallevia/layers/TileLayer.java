// Stand-in for the map SDK's TileLayer (the SDK is native and can't be had): a layer of tiles
// from a tile data source. No tile is rendered, so the stand-in caches none; it keeps the
// settings.
package com.rallevia.layers;

import com.rallevia.datasources.TileDataSource;

public abstract class TileLayer extends Layer {
    private final TileDataSource dataSource;
    private long tileCacheCapacity;
    private int updatePriority;

    TileLayer(TileDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** The very source the layer was made with. */
    public TileDataSource getDataSource() {
        return dataSource;
    }

    /** The size in bytes of the cache of prepared tiles. */
    public void setTileCacheCapacity(long tileCacheCapacity) {
        this.tileCacheCapacity = tileCacheCapacity;
    }

    /** Empties the cache of prepared tiles (all of it, or the tiles not shown); it holds none. */
    public void clearTileCaches(boolean all) {
    }

    /** Layers of higher priority are updated first. */
    public void setUpdatePriority(int updatePriority) {
        this.updatePriority = updatePriority;
    }
}
