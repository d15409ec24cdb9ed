// Stand-in for the map SDK's VectorTileRenderOrder (the SDK is native and can't be had): when a
// vector tile layer's labels are drawn.
package com.rallevia.layers;

public enum VectorTileRenderOrder {
    VECTOR_TILE_RENDER_ORDER_LAST
}
