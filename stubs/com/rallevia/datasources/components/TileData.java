// Stand-in for the map SDK's TileData (the SDK is native and can't be had): the bytes of one
// tile as a tile data source hands them on.
package com.rallevia.datasources.components;

import com.rallevia.core.BinaryData;

public class TileData {
    private final BinaryData data;
    private long maxAge = -1;

    public TileData(BinaryData data) {
        this.data = data;
    }

    public BinaryData getData() {
        return data;
    }

    /**
     * True for a tile that stands for "use the parent tile's data"; the sources of the stand-in
     * make none.
     */
    public boolean isReplaceWithParent() {
        return false;
    }

    /** How long the tile may be cached, in milliseconds; -1 (the default) is for ever. */
    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }
}
