// Stand-in for the image class of the spherical panorama viewer library (obfuscated in the app,
// not served by any registry): wraps an equirectangular bitmap, copied when asked to.
package panorama;

import android.graphics.Bitmap;

import texture.Texture;

public class PanoramaImage implements Texture {
    private final Bitmap bitmap;

    public PanoramaImage(Bitmap bitmap) {
        this(bitmap, true);
    }

    public PanoramaImage(Bitmap bitmap, boolean copy) {
        this.bitmap = copy && bitmap != null ? bitmap.copy(bitmap.getConfig(), false) : bitmap;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }
}
