/*
 * Holds the data for one in-app notification: its text, colours, LED, map position, click action
 * and extra JSON. toJson and fromJson convert part of this data to and from a string for
 * NotificationStore. Bitmaps, the intent, the vibration pattern, action buttons, priority, the
 * image URI, LED values, pinned, storeKey and the has* flags are not written, so a reloaded
 * notification has their defaults. setPosition, setImageUri and setLed also raise the matching
 * has* flag.
 */
package app.notification;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import org.zenvevex.neshan.notification.ClickAction;
import org.zenvevex.neshan.notification.NotificationModel;

import androidx.core.app.NotificationCompat;

public class Notification2 {

    public int ledR;
    public int ledG;
    public int ledB;
    public Bitmap largeIcon;
    public Intent intent;
    public long[] vibratePattern;
    public JSONObject jsonObject;
    public String backgroundUrl;
    public NotificationModel model = NotificationModel.normal;
    public boolean show = true;
    public boolean store = true;
    public boolean read = false;
    /**
     * The default id lies between 1000 and 2000 inclusive. For example, Math.random() returning
     * 0.4567 gives ceil(456.7) = 457 and an id of 1457. Ids are therefore not guaranteed to be
     * unique.
     */
    public int notificationId = (int) Math.ceil(Math.random() * 1000) + 1000;
    public String actionUri = "";
    public ClickAction action = ClickAction.none;
    public String titleColor = "#000000";
    public String messageColor = "#000000";
    public List<NotificationCompat.Action> actions = new ArrayList<>();
    public int priority = 0;
    public double radius = 0;
    public double y = 0;
    public double x = 0;
    public String title;
    public String date;
    public String message;
    public Uri imageUri;
    public String largeIconUrl;
    public String fcmMessageId;
    public boolean hasPosition = false;
    public boolean hasImage = false;
    public boolean hasLed = false;
    public boolean pinned = false;
    public RemoteViews remoteViews;
    /**
     * SharedPreferences key assigned by NotificationStore when an entry is loaded. A value of 0
     * means the notification did not come from the store.
     */
    public long storeKey;

    public void addAction(NotificationCompat.Action action) {
        this.actions.add(action);
    }

    public String toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("notificationID", notificationId);
            jsonObject.put("fcmMessageId", fcmMessageId);
            jsonObject.put("show", show);
            jsonObject.put("store", store);
            jsonObject.put("title", title);
            jsonObject.put("message", message);
            jsonObject.put("date", date);
            jsonObject.put("titleTextColor", titleColor);
            jsonObject.put("messageTextColor", messageColor);
            jsonObject.put("largeIconUrl", largeIconUrl);
            jsonObject.put("backgroundUrl", backgroundUrl);
            jsonObject.put("x", x);
            jsonObject.put("y", y);
            jsonObject.put("r", radius);
            jsonObject.put("model", model.name());
            jsonObject.put("action", action.name());
            jsonObject.put("uri", actionUri);
            // The extra is nested as an object, and fromJson reads it back as a string and
            // reparses it. When it is null, org.json's put removes the key, so fromJson skips it.
            jsonObject.put("jsonObject", this.jsonObject);
            jsonObject.put("read", read);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On failure this returns an empty string, and calling fromJson on that returns null.
        return "";
    }

    /**
     * Fills this instance and returns it, or returns null on any exception. notificationID, show,
     * store, x, y, r and read are read without has() checks, so a missing one gives null. An
     * unknown model or action name also gives null, through valueOf. After a failure the instance
     * may be partly filled.
     */
    public Notification2 fromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            notificationId = jsonObject.getInt("notificationID");
            if (jsonObject.has("fcmMessageId"))
                fcmMessageId = jsonObject.getString("fcmMessageId");
            show = jsonObject.getBoolean("show");
            store = jsonObject.getBoolean("store");
            if (jsonObject.has("title"))
                title = jsonObject.getString("title");
            if (jsonObject.has("message"))
                message = jsonObject.getString("message");
            if (jsonObject.has("date"))
                date = jsonObject.getString("date");
            if (jsonObject.has("titleTextColor"))
                titleColor = jsonObject.getString("titleTextColor");
            if (jsonObject.has("messageTextColor"))
                messageColor = jsonObject.getString("messageTextColor");
            if (jsonObject.has("largeIconUrl"))
                largeIconUrl = jsonObject.getString("largeIconUrl");
            if (jsonObject.has("backgroundUrl"))
                backgroundUrl = jsonObject.getString("backgroundUrl");
            x = jsonObject.getDouble("x");
            y = jsonObject.getDouble("y");
            radius = jsonObject.getDouble("r");
            if (jsonObject.has("model"))
                model = NotificationModel.valueOf(jsonObject.getString("model"));
            if (jsonObject.has("action"))
                action = ClickAction.valueOf(jsonObject.getString("action"));
            if (jsonObject.has("uri"))
                actionUri = jsonObject.getString("uri");
            if (jsonObject.has("jsonObject"))
                this.jsonObject = new JSONObject(jsonObject.getString("jsonObject"));
            read = jsonObject.getBoolean("read");
            return this;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setLargeIcon(Bitmap largeIcon, String url) {
        this.largeIcon = largeIcon;
        this.largeIconUrl = url;
    }

    public void setLed(int r, int g, int b) {
        hasLed = true;
        ledR = r;
        ledG = g;
        ledB = b;

    }

    public void setPosition(double x, double y, double r) {
        // Fields change only when the sum is non-zero. (0,0,0) is ignored, and so is (5,-5,0),
        // whose sum is also 0.
        if (x + y + r != 0) {
            hasPosition = true;
            this.x = x;
            this.y = y;
            radius = r;
        }
    }

    public void setImageUri(Uri uri) {
        // A null uri is ignored, so hasImage is never set for it.
        if (uri != null) {
            hasImage = true;
            this.imageUri = uri;
        }
    }

    public void setColors(String t, String m) {
        this.titleColor = t;
        this.messageColor = m;
    }
}
