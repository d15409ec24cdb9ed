// Stand-in for the map SDK's VectorTileLayer (the SDK is native and can't be had): a layer of
// vector tiles, drawn by a decoder (see TileLayer).
package com.rallevia.layers;

import com.rallevia.datasources.TileDataSource;
import com.rallevia.vectortiles.VectorTileDecoder;

public class VectorTileLayer extends TileLayer {
    private final VectorTileDecoder decoder;
    private VectorTileRenderOrder labelRenderOrder;

    public VectorTileLayer(TileDataSource dataSource, VectorTileDecoder decoder) {
        super(dataSource);
        this.decoder = decoder;
    }

    public void setLabelRenderOrder(VectorTileRenderOrder labelRenderOrder) {
        this.labelRenderOrder = labelRenderOrder;
    }
}
