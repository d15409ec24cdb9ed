/*
 * Renders any Drawable into a Bitmap. It reuses a BitmapDrawable's own bitmap and otherwise draws
 * onto a new ARGB_8888 canvas.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Turns drawables (icons, vectors, shapes) into bitmaps for markers and map styles.
 */
public class BitmapUtils2 {

    /**
     * A BitmapDrawable gives its own bitmap, which callers must copy before changing it. Any
     * other drawable is drawn at its intrinsic size, or 1x1 pixel when it has none (a colour).
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size reports -1, which Math.max lifts to 1, so a
        // ColorDrawable gives a 1x1 bitmap of its colour.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds match the canvas, so the drawable fills the whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
