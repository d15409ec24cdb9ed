/*
 * Builds the request parameters for the profileAvatar call, turns a picked image into a square,
 * circle-cropped 250×250 bitmap for upload, and shows avatars by URL. refreshAvatar first shows
 * any URL cached in the CACHE preferences under avatar_url_<playerId>. It then sends a player-mode
 * request through ApiClient, and the result handler stores the returned pic URL under that same
 * key and loads it with Picasso. loadCachedAvatar and cacheAndShowAvatar must agree on that key
 * format.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import com.squareup.picasso.Picasso;
import app.session.UserProfile;
import app.util.AppUtils;

public class AvatarHelper {
    /**
     * Player mode sends no image, so imageUri is never read and may be null; a playerId of -1
     * means the signed-in user's id from UserProfile. Upload mode sends the base64 PNG and its
     * StringUtils.hash; if decoding yields null, both are sent as empty strings.
     */
    public static Map<String, String> buildAvatarParams(Context context, Uri imageUri, boolean player, int playerId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "profileAvatar");
        params.put("uuid", AppUtils.getLoginToken(context));
        params.put("resName", "res");

        if (player) {
            if (playerId != -1) {
                params.put("playerId", "" + playerId);
            } else {
                params.put("playerId", "" + UserProfile.getInstance(context).getPlayerId());
            }
        } else {
            Bitmap avatarBitmap = loadAvatarBitmap(context, imageUri);
            if (avatarBitmap != null) {
                String base64Image = BitmapHelper.encodeToBase64(avatarBitmap);
                params.put("photo", base64Image);
                params.put("photoMD5", StringUtils.hash(base64Image));
            } else {
                params.put("photo", "");
                params.put("photoMD5", "");
            }
            params.put("filetype", "png");
        }
        return params;
    }

    /**
     * Tries the content resolver first and, on IOException, decodes the Uri path as a file;
     * returns null if neither decodes. The result is rotated per EXIF, center-cropped to the
     * shorter side (a 1200×800 image becomes 800×800), masked to a circle, then scaled to 250×250
     * without filtering.
     */
    public static Bitmap loadAvatarBitmap(Context context, Uri uri) {
        Bitmap bitmap;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (IOException e) {
            bitmap = BitmapFactory.decodeFile(uri.getPath());
        }
        if (bitmap == null) {
            return null;
        }
        bitmap = BitmapHelper.fixOrientation(context, bitmap, uri);
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // OPTIONS_RECYCLE_INPUT lets extractThumbnail recycle the oriented bitmap unless it
        // returns it as is, so that bitmap must not be used after this line.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        Bitmap circled = BitmapHelper.circleCrop(thumbnail);
        return Bitmap.createScaledBitmap(circled, 250, 250, false);
    }

    public static void loadCachedAvatar(Activity activity, int playerId, int avatarSize, ImageView imageView) {
        SharedPreferences prefs = activity.getSharedPreferences("CACHE", Context.MODE_PRIVATE);
        // Without a cached URL the view is left as it is.
        String cachedUrl = prefs.getString("avatar_url_" + playerId, null);
        if (cachedUrl != null) {
            // avatarSize is used as a drawable resource id for both the placeholder and the error
            // image.
            Picasso.with(activity).load(cachedUrl).placeholder(avatarSize).error(avatarSize).into(imageView);
        }
    }

    public static void cacheAndShowAvatar(Activity activity, int playerId, int avatarSize, ImageView imageView, JSONObject result) {
        try {
            // Expects the response shape res.data.pic; if any level is missing, JSONException is
            // logged and neither the cache nor the view changes.
            String avatarUrl = result.getJSONObject("res").getJSONObject("data").getString("pic");
            SharedPreferences prefs = activity.getSharedPreferences("CACHE", Context.MODE_PRIVATE);
            prefs.edit().putString("avatar_url_" + playerId, avatarUrl).apply();
            Picasso.with(activity).load(avatarUrl).placeholder(avatarSize).error(avatarSize).into(imageView);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void refreshAvatar(Activity activity, ImageView imageView, int playerId, int avatarSize) {
        // The cached image is shown right away on the UI thread, before the request, so the old
        // avatar stays visible until the new URL arrives.
        activity.runOnUiThread(() -> loadCachedAvatar(activity, playerId, avatarSize, imageView));

        // A null Uri is fine here because player mode never reads it.
        ApiClient.request(activity,
                buildAvatarParams(activity, null, true, playerId),
                result -> cacheAndShowAvatar(activity, playerId, avatarSize, imageView, result),
                null);
    }
}
