/*
 * Fluent wrapper that creates a Notification2 from a title and message, then sets its other fields
 * one call at a time. Each setter returns this, so calls can be chained. build returns the same
 * instance rather than a copy, so a setter called after build still changes the built
 * notification.
 */
package app.notification;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.json.JSONObject;

import org.zenvevex.neshan.notification.ClickAction;
import org.zenvevex.neshan.notification.NotificationModel;

import androidx.core.app.NotificationCompat;

public class NotificationBuilder {

    public Notification2 notification;

    public NotificationBuilder(String title, String message) {
        notification = new Notification2();
        notification.title = title;
        notification.message = message;

    }

    public Notification2 build() {
        return notification;
    }

    public NotificationBuilder addAction(NotificationCompat.Action action) {
        notification.addAction(action);
        return this;
    }

    /**
     * Setting an intent also switches the click action to manual. A later setActionType or
     * setActionWithUri overwrites that choice but keeps the intent.
     */
    public NotificationBuilder setIntent(Intent intent) {
        notification.action = ClickAction.manual;
        notification.intent = intent;
        return this;
    }

    public NotificationBuilder setActionType(ClickAction actionType) {
        notification.action = actionType;
        return this;
    }

    public NotificationBuilder setActionWithUri(ClickAction actionType, String uri) {
        notification.action = actionType;
        notification.actionUri = uri;
        return this;
    }

    public NotificationBuilder setPriority(int priority) {
        notification.priority = priority;
        return this;
    }

    public NotificationBuilder setBackgroundUrl(String backgroundUrl) {
        notification.backgroundUrl = backgroundUrl;
        return this;
    }

    public NotificationBuilder setDate(String date) {
        notification.date = date;
        return this;
    }

    public NotificationBuilder setJsonObject(JSONObject jsonObject) {
        notification.jsonObject = jsonObject;
        return this;
    }

    /**
     * Passes the colour components through and also sets hasLed on the notification.
     */
    public NotificationBuilder setLed(int r, int g, int b) {
        notification.setLed(r, g, b);
        return this;
    }

    public NotificationBuilder setLargeIcon(Bitmap bitmap, String url) {
        notification.setLargeIcon(bitmap, url);
        return this;
    }

    /**
     * This takes the radius first, while Notification2.setPosition takes x, y, r, so the arguments
     * are reordered on the way through. All three summing to 0 leaves the position unset.
     */
    public NotificationBuilder setPosition(double r, double x, double y) {
        notification.setPosition(x, y, r);
        return this;
    }

    public NotificationBuilder setModel(NotificationModel model) {
        notification.model = model;
        return this;
    }

    public NotificationBuilder setNotificationId(int id) {
        notification.notificationId = id;
        return this;
    }

    public NotificationBuilder setShow(boolean show) {
        notification.show = show;
        return this;
    }

    public NotificationBuilder setImageUri(Uri uri) {
        notification.setImageUri(uri);
        return this;
    }

    public NotificationBuilder setColors(String titleColor, String messageColor) {
        notification.setColors(titleColor, messageColor);
        return this;
    }
}
