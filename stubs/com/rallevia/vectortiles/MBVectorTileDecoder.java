// Stand-in for the map SDK's MBVectorTileDecoder (the SDK is native and can't be had): decodes
// Mapbox vector tiles with a compiled style set and its parameters. Nothing is drawn, so it keeps
// the style set and the parameters.
package com.rallevia.vectortiles;

import com.rallevia.styles.CompiledStyleSet;

import java.util.HashMap;

public class MBVectorTileDecoder extends VectorTileDecoder {
    private final CompiledStyleSet compiledStyleSet;
    private final HashMap<String, String> styleParameters = new HashMap<String, String>();

    public MBVectorTileDecoder(CompiledStyleSet compiledStyleSet) {
        this.compiledStyleSet = compiledStyleSet;
    }

    public synchronized void setStyleParameter(String name, String value) {
        styleParameters.put(name, value);
    }
}
