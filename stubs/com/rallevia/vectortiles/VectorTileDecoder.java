// Stand-in for the map SDK's VectorTileDecoder (the SDK is native and can't be had): turns vector
// tiles into what a vector tile layer draws.
package com.rallevia.vectortiles;

public abstract class VectorTileDecoder {

    VectorTileDecoder() {
    }
}
