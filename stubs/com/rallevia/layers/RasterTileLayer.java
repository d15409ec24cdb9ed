// Stand-in for the map SDK's RasterTileLayer (the SDK is native and can't be had): a layer of
// image tiles (see TileLayer).
package com.rallevia.layers;

import com.rallevia.datasources.TileDataSource;

public class RasterTileLayer extends TileLayer {

    public RasterTileLayer(TileDataSource dataSource) {
        super(dataSource);
    }
}
