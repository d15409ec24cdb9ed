// Stand-in for the image interface of the spherical panorama viewer library that the app's
// panorama screen uses (obfuscated there, no registry serves it): a bitmap a hotspot or a
// panorama is drawn from.
package texture;

import android.graphics.Bitmap;

public interface Texture {
    Bitmap getBitmap();
}
