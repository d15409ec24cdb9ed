// Stand-in for the map SDK's BitmapUtils (the SDK is native and can't be had): converts between
// the SDK's bitmaps and Android's, and loads them from the application's assets.
package com.rallevia.utils;

import android.app.ActivityThread;
import android.graphics.BitmapFactory;

import com.rallevia.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /** The image of the asset, or null when it can't be read or decoded. */
    public static Bitmap loadBitmapFromAssets(String path) {
        try {
            InputStream in = ActivityThread.currentApplication().getAssets().open(path);
            try {
                android.graphics.Bitmap decoded = BitmapFactory.decodeStream(in);
                return decoded == null ? null : new Bitmap(decoded);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Keeps a copy, so later changes to the Android bitmap don't reach it. */
    public static Bitmap createBitmapFromAndroidBitmap(android.graphics.Bitmap bitmap) {
        return new Bitmap(bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, false));
    }

    /** A new mutable copy. */
    public static android.graphics.Bitmap createAndroidBitmapFromBitmap(Bitmap bitmap) {
        return bitmap.getAndroidBitmap().copy(android.graphics.Bitmap.Config.ARGB_8888, true);
    }
}
