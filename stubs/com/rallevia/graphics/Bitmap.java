// Stand-in for the map SDK's Bitmap (the SDK is native and can't be had): an image for markers,
// points and popups, held here as an android.graphics.Bitmap (see utils.BitmapUtils).
package com.rallevia.graphics;

public class Bitmap {
    private final android.graphics.Bitmap androidBitmap;

    public Bitmap(android.graphics.Bitmap androidBitmap) {
        this.androidBitmap = androidBitmap;
    }

    public android.graphics.Bitmap getAndroidBitmap() {
        return androidBitmap;
    }
}
