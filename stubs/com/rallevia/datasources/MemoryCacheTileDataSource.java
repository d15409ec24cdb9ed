// Stand-in for the map SDK's MemoryCacheTileDataSource (the SDK is native and can't be had): a
// tile cache in memory (see CacheTileDataSource).
package com.rallevia.datasources;

public class MemoryCacheTileDataSource extends CacheTileDataSource {

    public MemoryCacheTileDataSource(TileDataSource dataSource) {
        super(dataSource);
    }
}
