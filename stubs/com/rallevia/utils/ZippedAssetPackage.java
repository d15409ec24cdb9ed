// Stand-in for the map SDK's ZippedAssetPackage (the SDK is native and can't be had): a package
// of style files in a zip archive, whose bytes it keeps.
package com.rallevia.utils;

import com.rallevia.core.BinaryData;

public class ZippedAssetPackage extends AssetPackage {
    private final BinaryData zipData;

    public ZippedAssetPackage(BinaryData zipData) {
        this.zipData = zipData;
    }
}
