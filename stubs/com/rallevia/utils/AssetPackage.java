// Stand-in for the map SDK's AssetPackage (the SDK is native and can't be had): a package of
// style files.
package com.rallevia.utils;

public abstract class AssetPackage {

    AssetPackage() {
    }
}
