/*
 * Turns an incoming JSON push payload into a Notification2, or returns null when nothing should be
 * shown. createFromJson first tries a display payload with a fixed set of required keys. Otherwise
 * it dispatches on "type" to one of four handlers: follow requests, answers to this device's
 * follow request, location requests and location replies. The request and location handlers use
 * 8000 plus the sender's player id as the notification id and give their action buttons pending
 * intents that carry that player id in a Bundle. Side effects happen along the way: a saved
 * location payload per player, a "where-is" broadcast, and, for an automatic location answer, an
 * upload whose success time is stored in preferences.
 */
package org.zenvevex.neshan.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import app.session.UserProfile;
import app.util2.JsonUtils;
import app.util2.Preferences;
import app.util2.StringUtils;
import database.DatabaseHelper;
import app.notification.Notification2;
import app.notification.NotificationBuilder;
import app.util.AppUtils;
import app.util.WhereIsPrefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.traffic.mashhad.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WhereIsNotificationFactory {

    /**
     * Any exception is caught and printed, and the method returns null; an unknown enum name in
     * "action" or "model" ends up here too. A payload matching neither shape, or a "type" outside
     * the four cases, also gives null.
     */
    public static Notification2 createFromJson(Context context, JSONObject json) {
        try {
            // The display shape is checked first, so a payload that has both the display keys and
            // "type" is built as a display notification and never dispatched. The colour, icon and
            // background keys are not required and are read with opt getters, which do not throw
            // when a key is missing.
            if (JsonUtils.hasAllKeys(json,
                    "title",
                    "comment",
                    "action",
                    "uri",
                    "model",
                    "shown",
                    "date",
                    "r",
                    "x",
                    "y",

                    "silent",
                    "cancel_time")) {
                String title = json.optString("title");
                String comment = json.optString("comment");

                Notification2 notification = new NotificationBuilder(title, comment)
                        .setActionWithUri(ClickAction.valueOf(json.optString("action")), json.optString("uri"))
                        .setModel(NotificationModel.valueOf(json.optString("model")))
                        .setShow(json.optInt("shown") == 1 || false ? true : false)
                        .setColors(json.optString("title_text_color"), json.optString("comment_text_color"))
                        .setDate(json.optString("date"))
                        .setLargeIcon(null, json.optString("large_icon_url"))
                        .setBackgroundUrl(json.optString("background_url"))
                        .setPosition(json.optDouble("r"), json.optDouble("x"), json.optDouble("y"))
                        .setJsonObject(json)
                        .setImageUri(json.optInt("silent") == 1 ? Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.neshan_notification_message) : null)
                        .setPriority(json.optInt("cancel_time"))

                        .build();
                return notification;
            }

            if (JsonUtils.hasAllKeys(json,
                    "type")) {

                String type = json.getString("type");
                // Matching is case-sensitive, and an unmatched type falls through to the shared
                // null return.
                switch (type) {
                    case "add": {
                        return handleAddRequest(context, json);
                    }
                    case "confirm": {
                        return handleResponse(context, json);
                    }
                    case "getLocation": {
                        return requestLocation(context, json);
                    }
                    case "location": {
                        return handleLocationReply(context, json);
                    }
                }


            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Handles a peer asking for this device's location. With "notify" true it returns a prompt
     * with decline and accept buttons. With "notify" false it answers without asking by uploading
     * the last stored location and returns null, as it also does when a required key is missing.
     */
    public static Notification2 requestLocation(Context context, JSONObject json) throws JSONException {
        if (JsonUtils.hasAllKeys(json,
                "playerId",
                "name",
                "notify")) {

            // getInt and getBoolean throw JSONException on values of the wrong type;
            // createFromJson catches it.
            int playerId_ = json.getInt("playerId");
            String name_ = json.getString("name");
            Boolean notify_ = json.getBoolean("notify");

            if (notify_) {
                String title = name_ + " " + "می\u200cخواد بدونه الان کجایی؟";
                // where-is notification ids are offset by 8000 from the player id
                int notificationId = 8000 + playerId_;
                // Both buttons get the same notification id and Bundle; only the service action
                // differs between them.
                Bundle b = new Bundle();
                b.putInt("playerId", playerId_);

                return new NotificationBuilder(title, "آیا به وی اجازه می\u200cدهید؟")
                        .setActionType(ClickAction.none)
                        .setNotificationId(notificationId)
                        .addAction(new NotificationCompat.Action(R.drawable.ic_close_white_24dp, "فعلا نه", NeshanNotificationService.ServiceAction.noSendWhereIs.createPendingIntent(context, notificationId, b)))
                        .addAction(new NotificationCompat.Action(R.drawable.ic_done_white_24dp, "بله", NeshanNotificationService.ServiceAction.sendWhereIs.createPendingIntent(context, notificationId, b)))
                        .build();
            } else {


                // When no last location is stored, nothing is uploaded and the request gets no
                // answer.
                Location location = Preferences.getInstance(context).getLastLocation();
                if (location != null) {

                    // The upload sends longitude before latitude, then accuracy and the fix time;
                    // the sender comes from the stored profile and login token, and the receiver
                    // is the requesting player.
                    DatabaseHelper.getInstance()


                            .sendWhereIs(UserProfile.getInstance(context).getPlayerId(), AppUtils.getLoginToken(context),
                                    "mashhad", playerId_,
                                    location.getLongitude(), location.getLatitude(), location.getAccuracy(), location.getTime())


                            .enqueue(new Callback<Void>() {
                                @Override
                                public void onResponse(Call<Void> call, Response<Void> response) {
                                    // Only a 2xx code counts as success; apply writes the
                                    // timestamp asynchronously, and failures are only logged, with
                                    // no retry.
                                    if (response != null && response.code() >= 200 && response.code() < 300) {

                                        SharedPreferences pref = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = pref.edit();
                                        editor.putLong("send_all", System.currentTimeMillis());
                                        editor.apply();

                                    }
                                }

                                @Override
                                public void onFailure(Call<Void> call, Throwable t) {
                                    t.printStackTrace();
                                }
                            });


                }

            }


        }
        return null;
    }

    /**
     * Handles a peer's answer to this device's location request, where "time" selects the outcome:
     * positive means a fix was shared, zero gives the unavailable message and any negative value
     * gives the third message. A positive fix is saved even when "notify" is false, but a
     * notification is built only when "notify" is true. For example, time 5000 saves the point,
     * broadcasts and offers a view button; time 0 or -1 saves nothing and shows a plain
     * notification.
     */
    public static Notification2 handleLocationReply(Context context, JSONObject json) throws JSONException {
        if (JsonUtils.hasAllKeys(json,
                "playerId",
                "name",
                "notify",
                "lng",
                "lat",
                "accuracy",
                "time")) {

            int playerId_ = json.getInt("playerId");
            String name_ = json.getString("name");
            Boolean notify_ = json.getBoolean("notify");

            double lng_ = json.getDouble("lng");
            double lat_ = json.getDouble("lat");
            // getInt truncates a fractional accuracy, so 12.7 is stored as 12.
            int accuracy_ = json.getInt("accuracy");
            long time_ = json.getLong("time");

            if (time_ > 0) {
                saveLocation(context, playerId_, lng_, lat_, accuracy_, time_);
            }
            if (notify_) {
                if (time_ > 0) {
                    String title = name_ + " " + "موقعیت خود را اعلام کرد";
                    int notificationId = 8000 + playerId_;
                    Bundle b = new Bundle();
                    b.putInt("playerId", playerId_);
                    b.putString("title", name_);

                    // The broadcast goes out only on the positive-time path with "notify" true,
                    // after the location has already been saved.
                    sendWhereIsBroadcast(context);

                    // The view button's Bundle also carries the peer's name under "title".
                    return new NotificationBuilder(title, "برای دیدن مکان وی روی نقشه گزینه مشاهده را کلیک کنید")
                            .setActionType(ClickAction.none)
                            .setNotificationId(notificationId)
                            .addAction(new NotificationCompat.Action(R.drawable.ic_eye_white_24dp, "مشاهده", NeshanNotificationService.ServiceAction.showWhereIs.createPendingIntent(context, notificationId, b)))
                            .build();
                } else if (time_ == 0) {

                    String title = "نتیجه درخواست آگاهی از مکان " + name_;
                    String comment = "موقعیت " + name_ + "در دسترس نیست.";
                    Bundle b = new Bundle();
                    b.putInt("playerId", playerId_);

                    return new NotificationBuilder(title, comment)
                            .setActionType(ClickAction.none)
                            .setNotificationId(8000 + playerId_)
                            .build();

                } else {
                    String title = "نتیجه درخواست آگاهی از مکان " + name_;
                    String comment = name_ + " این اجازه را به شما نداد.";

                    Bundle b = new Bundle();
                    b.putInt("playerId", playerId_);

                    return new NotificationBuilder(title, comment)
                            .setActionType(ClickAction.none)
                            .setNotificationId(8000 + playerId_)
                            .build();
                }
            }
        }
        return null;
    }

    /**
     * Asks the user to answer a follow request from playerId with three buttons that map to the
     * reject, accept and always service actions, all sharing the notification id and one Bundle.
     */
    public static Notification2 handleAddRequest(Context context, JSONObject json) throws JSONException {
        if (JsonUtils.hasAllKeys(json,
                "playerId",
                "name")) {
            int playerId_ = json.getInt("playerId");
            String title = json.getString("name") + " " + "درخواست دنبال کردن شما را دارد";
            int notificationId = 8000 + playerId_;
            Bundle b = new Bundle();
            b.putInt("playerId", playerId_);

            return new NotificationBuilder(title, "آیا درخواست او را تایید می\u200cکنید؟")
                    .setActionType(ClickAction.none)
                    .setNotificationId(notificationId)
                    .addAction(new NotificationCompat.Action(R.drawable.ic_close_white_24dp, "کلا، نه!", NeshanNotificationService.ServiceAction.rejectWhereIs.createPendingIntent(context, notificationId, b)))
                    .addAction(new NotificationCompat.Action(R.drawable.ic_done_white_24dp, "هربار بپرس", NeshanNotificationService.ServiceAction.acceptWhereIS.createPendingIntent(context, notificationId, b)))
                    .addAction(new NotificationCompat.Action(R.drawable.ic_done_all_white_24dp, "همیشه، آره", NeshanNotificationService.ServiceAction.alwaysWhereIs.createPendingIntent(context, notificationId, b)))
                    .build();

        }
        return null;
    }

    /**
     * Reports how a peer answered this device's follow request. Because "mode" is lowercased
     * first, "ACCEPT" and "accept" both match; accept and always also send the where-is broadcast,
     * reject does not. Unlike the other handlers it sets no notification id.
     */
    public static Notification2 handleResponse(Context context, JSONObject json) throws JSONException {
        if (JsonUtils.hasAllKeys(json,
                "playerId",
                "name",
                "mode")) {

            String name_ = json.getString("name");
            String mode_ = json.getString("mode").toLowerCase();

            String comment = null;
            switch (mode_) {
                case "accept":
                    comment = name_ + " " + "با درخواست شما موافقت کرد";
                    sendWhereIsBroadcast(context);
                    break;
                case "always":
                    comment = name_ + " " + "با درخواست شما به صورت دایمی موافقت کرد";
                    sendWhereIsBroadcast(context);
                    break;
                case "reject":
                    comment = name_ + " " + "درخواست شما را رد کرد ";
                    break;
            }
            // An unrecognised mode leaves comment null, and the method then returns null.
            if (StringUtils.isNotEmpty(comment)) {

                return new NotificationBuilder("درخواست دنبال کردن", comment)
                        .setActionType(ClickAction.none)
                        .build();
            }
        }
        return null;
    }

    /**
     * Sends an implicit broadcast that has only the "where-is" action, with no extras and no
     * target package, so receivers learn nothing beyond the event itself.
     */
    public static void sendWhereIsBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("where-is");
        context.sendBroadcast(intent);
    }

    /**
     * Packs the fields into a JSONObject stored per player through WhereIsPrefs. Any exception is
     * printed and dropped, so callers never see a failure; for example, a NaN longitude makes put
     * throw and nothing is saved.
     */
    public static void saveLocation(Context context, int playerId, double lng, double lat, int accuracy, long time) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("playerId", playerId);
            jo.put("lng", lng);
            jo.put("lat", lat);
            jo.put("accuracy", accuracy);
            jo.put("time", time);

            WhereIsPrefs.getInstance(context).savePayload(playerId, jo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
