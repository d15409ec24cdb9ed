/*
 * Bitmap utilities for loading images from a Uri with EXIF rotation, circle masking, base64 PNG
 * encoding, drawing text into bitmaps, exact colour replacement, and saving to app storage. It
 * also converts to and from the map library's bitmap type and launches gallery or camera intents.
 * Every method is static and keeps no state. loadCorrectedBitmap hands its decoded image to
 * fixOrientation, which uses getPathFromUri and rotateBitmap. The two intent starters take a
 * Fragment or an Activity as a plain Object and start nothing for any other type.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.rallevia.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapHelper {
    /**
     * Draws an anti-aliased opaque circle into a transparent ARGB mask, then draws the source over
     * it with SRC_IN so only pixels inside the circle keep their colour. The circle is centered
     * with a radius of half the height, so for a square source, as loadAvatarBitmap supplies, it
     * touches all four edges; a 250×250 source gives radius 125.
     */
    public static Bitmap circleCrop(Bitmap src) {
        Bitmap mask = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(src.getWidth() / 2, src.getHeight() / 2, src.getHeight() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, rect, rect, paint);
        return mask;
    }

    /**
     * A null input yields a blank, transparent 90×90 bitmap instead of null.
     */
    public static Bitmap toAndroidBitmap(com.rallevia.graphics.Bitmap bitmap) {
        if (bitmap == null) {
            return Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        } else {
            return BitmapUtils.createAndroidBitmapFromBitmap(bitmap);
        }
    }

    /**
     * A null input is replaced by a blank 90×90 bitmap before conversion.
     */
    public static com.rallevia.graphics.Bitmap toCartoBitmap(Bitmap bitmap){
        if(bitmap == null){
            bitmap = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        }

        com.rallevia.graphics.Bitmap bit = BitmapUtils.createBitmapFromAndroidBitmap(bitmap);
        return bit;
    }

    public static String encodeToBase64(Bitmap image) {
        Bitmap immagex = image;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        immagex.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        // Flag 0 is Base64.DEFAULT, which breaks the output into lines; buildAvatarParams hashes
        // this exact string, breaks included.
        String imageEncoded = Base64.encodeToString(b, 0);
        return imageEncoded;
    }

    public static Bitmap createTextBitmap(String code, float size, int color, Typeface tf){
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setAlpha(255);
        paint.setTypeface(tf);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);

        //to center text
        Rect bounds = new Rect();
        paint.getTextBounds(code, 0, code.length(), bounds);

        // The bitmap is as wide as the measured text and 1.2 times its height. Center alignment at
        // half the width centers the text, and the baseline sits at the bounds height: bounds of
        // 80×20 give an 80×24 bitmap with text centered at x 40 and baseline y 20. An empty string
        // measures 0 wide, and createBitmap rejects a zero width.
        Bitmap textBitmap = Bitmap.createBitmap(bounds.width(), (int) (bounds.height() * 1.2), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(textBitmap);
        canvas.drawText(code, bounds.width() / 2,  bounds.height() , paint);
        return textBitmap;
    }

    public static Bitmap createLabelBitmap(String label, float size, int color, Typeface tf) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setAlpha(255);
        paint.setTypeface(tf);
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);

        //to center text
        Rect bounds = new Rect();
        paint.getTextBounds(label, 0, label.length(), bounds);

        // Same layout as createTextBitmap but 1.5 times the text height: bounds of 80×20 give
        // 80×30 with the baseline at y 20.
        Bitmap textBitmap = Bitmap.createBitmap(bounds.width(), (int) (bounds.height() * 1.5), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(textBitmap);
        canvas.drawText(label, bounds.width() / 2, bounds.height(), paint);
        return textBitmap;
    }

    /**
     * Same decode fallback as loadAvatarBitmap, but only EXIF rotation is applied, with no crop or
     * scaling.
     */
    public static Bitmap loadCorrectedBitmap(Context context, Uri uri) {
        Bitmap bitmap;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (IOException e) {
            bitmap = BitmapFactory.decodeFile(uri.getPath());
        }
        return fixOrientation(context, bitmap, uri);
    }

    /**
     * Reads the DATA column for the Uri and returns "" when the query gives no cursor. The finally
     * block closes the cursor on every path, including both returns.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(uri,  proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } else {
                return "";
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String createCacheImagePath(Context context) {
        // The millisecond timestamp in the name keeps successive captures apart in the cache
        // directory.
        return context.getCacheDir() + File.separator + System.currentTimeMillis() + ".jpg";
    }

    public static Bitmap rotateBitmap(Bitmap src, double degrees) {
        Bitmap bit = null;
        try {
            // Only odd multiples of 90 (90, 270, -90) swap width and height: 90 on a 400×300
            // bitmap gives a 300×400 canvas, while 180 keeps 400×300.
            boolean swap = Math.abs(degrees % 180) == 90;
            bit = swap ? Bitmap.createBitmap(src.getHeight(), src.getWidth(), Bitmap.Config.ARGB_8888)
                    : src.copy(Bitmap.Config.ARGB_8888, true);
            // Clears the copied pixels so none of the unrotated source shows behind the drawn
            // image.
            bit.eraseColor(0);
            Canvas canvas = new Canvas(bit);
            Matrix matrix = new Matrix();
            // Rotates about the center; for 90 and 270 degrees the canvas has swapped dimensions.
            matrix.setRotate((float) degrees, src.getWidth() / 2f, src.getHeight() / 2f);
            // Rotating about the source center keeps that point fixed, and the translation moves
            // it to the canvas center: for 400×300 rotated 90 onto 300×400, the shift is (-50,
            // 50).
            matrix.postTranslate((canvas.getWidth() - src.getWidth()) / 2f,
                    (canvas.getHeight() - src.getHeight()) / 2f);
            canvas.drawBitmap(src, matrix, null);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bit;
    }

    public static Bitmap fixOrientation(Context context, Bitmap bitmap, Uri uri) {
        // EXIF rotation is applied only on API 23 and below; on newer versions the bitmap is
        // returned as decoded.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            try {
                String photoPath = getPathFromUri(context, uri);
                // If getPathFromUri returns "" or an unreadable path, ExifInterface throws
                // IOException, which is logged, and the bitmap stays unrotated.
                ExifInterface ei = new ExifInterface(photoPath);
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                // Mirrored and transposed EXIF orientations fall to default and are left
                // unchanged.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bitmap = rotateBitmap(bitmap, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bitmap = rotateBitmap(bitmap, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bitmap = rotateBitmap(bitmap, 270);
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public static String saveBitmapToFiles(Context context, Bitmap bitmap) {
        // The .bmp suffix is only the name; the contents are PNG. Returns the full path for later
        // reading, or null if writing fails.
        String dir = context.getFilesDir() + File.separator + System.currentTimeMillis() + ".bmp";
        File f = new File(dir);
        try {
            FileOutputStream fos = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            return dir;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void saveBitmapToDir(Bitmap bitmap, String dir, String title) {
        File f = new File(dir);
        // mkdir creates only the last directory level, so the parent must already exist; if the
        // directory cannot be made, nothing is written. An existing title.png is overwritten.
        if (f.exists() || f.mkdir()) {
            String filename =  title + ".png";
            File file = new File (f, filename);
            try {
                FileOutputStream fos = new FileOutputStream(file);
                // Use the compress method on the Bitmap object to write image to
                // the OutputStream
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void startImagePicker(Object fragmentSupport, int pickImageRequestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        // SET MY TYPE TO IMAGE
        intent.setType("image/*");
        // Fragment is checked first so the result goes back to the fragment and not its host
        // activity.
        if (fragmentSupport instanceof Fragment) {
            ((Fragment) fragmentSupport).startActivityForResult(intent, pickImageRequestCode);
        } else if (fragmentSupport instanceof Activity){
            ((Activity) fragmentSupport).startActivityForResult(intent, pickImageRequestCode);
        }
    }

    /**
     * Works on a mutable ARGB copy, so the input stays unchanged. Only exact ARGB matches, alpha
     * included, are replaced, so anti-aliased edge pixels keep their colour. Every pixel goes
     * through getPixel and setPixel, so the cost grows with width times height.
     */
    public static Bitmap replaceColor(Bitmap originalBitmap,int colorFrom,int colorTo){
        Bitmap outBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

        for (int x = 0; x < outBitmap.getWidth(); x++) {
            for (int y = 0; y < outBitmap.getHeight(); y++) {
                if (outBitmap.getPixel(x, y) == colorFrom) {
                    outBitmap.setPixel(x, y, colorTo);
                }
            }
        }

        return outBitmap;
    }

    public static Bitmap replaceColorFromResource(Context context, Drawable original, int colorFrom,int colorTo){

        // colorFrom is a string resource id whose text must parse with Color.parseColor, such as
        // #RRGGBB, while colorTo is already a colour int. The drawable must be a BitmapDrawable or
        // the cast throws.
        int colorFrom_converted = Color.parseColor(context.getResources().getString(colorFrom));

        return replaceColor(((BitmapDrawable) original).getBitmap(), colorFrom_converted, colorTo);
    }

    public static Bitmap replaceColorsFromResources(Context context, Drawable original, int colorFrom,int colorTo){

        int colorFrom_converted = Color.parseColor(context.getResources().getString(colorFrom));
        // Here both arguments are string resource ids parsed as colours.
        int colorTo_converted = Color.parseColor(context.getResources().getString(colorTo));

        return replaceColor(((BitmapDrawable) original).getBitmap(), colorFrom_converted, colorTo_converted);
    }

    public static Uri startCameraCapture(Activity activity, Object fragmentSupport, int cameraRequestCode) {
        // Only the path is made here; the camera app writes the photo there through the
        // FileProvider Uri.
        String takenPhotoPath = BitmapHelper.createCacheImagePath(activity);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority is the package name, so a FileProvider with that authority must be
        // declared and must cover the cache directory, or getUriForFile throws.
        Uri photoURI = FileProvider.getUriForFile(activity,
                activity.getApplicationContext().getPackageName() + "", new File(takenPhotoPath));

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        if (fragmentSupport instanceof Fragment) {
            ((Fragment) fragmentSupport).startActivityForResult(takePictureIntent, cameraRequestCode);
        } else if (fragmentSupport instanceof Activity) {
            ((Activity) fragmentSupport).startActivityForResult(takePictureIntent, cameraRequestCode);
        }
        // Callers keep this Uri to read the photo once the camera returns.
        return photoURI;
    }
}
