/*
 * Opens the address as a stream and decodes it with BitmapFactory; try-with-resources closes the
 * stream whether decoding succeeds or not.
 */
package app.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads a remote icon, such as the icon of an online layer, from its address. It blocks, so it is
 * called off the main thread, and throws when the address cannot be read or holds no image.
 */
public class BitmapLoader {

    public static Bitmap loadBitmap(String url) throws IOException {
        try (InputStream input = new URL(url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            // decodeStream gives null for data it cannot decode; turning that into an IOException
            // means callers never receive null.
            if (bitmap == null) {
                throw new IOException("no image at " + url);
            }
            return bitmap;
        }
    }
}
