// Stand-in for the map SDK's CompiledStyleSet (the SDK is native and can't be had): the style
// package that vector tiles are drawn with. Nothing is drawn, so it only keeps the package.
package com.rallevia.styles;

import com.rallevia.utils.AssetPackage;

public class CompiledStyleSet {
    private final AssetPackage assetPackage;

    public CompiledStyleSet(AssetPackage assetPackage) {
        this.assetPackage = assetPackage;
    }
}
