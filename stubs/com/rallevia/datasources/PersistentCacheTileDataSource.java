// Stand-in for the map SDK's PersistentCacheTileDataSource (the SDK is native and can't be had):
// a tile cache in a database file, whose path it keeps (see CacheTileDataSource).
package com.rallevia.datasources;

public class PersistentCacheTileDataSource extends CacheTileDataSource {
    private final String databasePath;

    public PersistentCacheTileDataSource(TileDataSource dataSource, String databasePath) {
        super(dataSource);
        this.databasePath = databasePath;
    }
}
