// Stand-in for the map SDK's CombinedTileDataSource (the SDK is native and can't be had): tiles
// below a zoom level come from one source, the others from a second one.
package com.rallevia.datasources;

import com.rallevia.core.MapTile;
import com.rallevia.datasources.components.TileData;

public class CombinedTileDataSource extends TileDataSource {
    private final TileDataSource dataSource1;
    private final TileDataSource dataSource2;
    private final int zoomLevel;

    public CombinedTileDataSource(TileDataSource dataSource1, TileDataSource dataSource2, int zoomLevel) {
        this.dataSource1 = dataSource1;
        this.dataSource2 = dataSource2;
        this.zoomLevel = zoomLevel;
    }

    @Override
    public TileData loadTile(MapTile tile) {
        return tile.getZoom() < zoomLevel ? dataSource1.loadTile(tile) : dataSource2.loadTile(tile);
    }
}
