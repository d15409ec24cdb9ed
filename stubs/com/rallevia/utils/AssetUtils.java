// Stand-in for the map SDK's AssetUtils (the SDK is native and can't be had): reads the
// application's assets.
package com.rallevia.utils;

import android.app.ActivityThread;

import com.rallevia.core.BinaryData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {

    /** The asset's bytes, or null when it can't be read. */
    public static BinaryData loadAsset(String path) {
        try {
            InputStream in = ActivityThread.currentApplication().getAssets().open(path);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, read);
                }
                return new BinaryData(bytes.toByteArray());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
