/*
 * Turns the alarm broadcast into a notification check. onReceive stores the context and device
 * uuid, reads the session token and starts a NotificationFetchTask with this receiver.
 * requestNotifications posts fixed module and method fields plus the device data to a URL and gets
 * back the text and url from res.data. showNotification builds a notification whose tap opens
 * either the given activity or that url.
 */
package org.zenvevex.neshan.lib.pushNotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConfigData;
import unnamed.DeviceIdProvider;
import unnamed.DeviceUtils;
import unnamed.DrawableIds;
import unnamed.JsonHttpClient;
import androidx.core.app.NotificationCompat;
import unnamed.NotificationFetchTask;
import androidx.core.app.TaskStackBuilder;
import unnamed.SessionManager;
import unnamed.StringIds;

public class PushFunction extends BroadcastReceiver {
    // alarm intent broadcast receiver -> checks for notifications

    private String uuid;
    private Context context;
    private String token;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        uuid = DeviceIdProvider.a(context).a().toString();

        try {
            // A NullPointerException anywhere in this chain or while starting the task is
            // swallowed, so no fetch happens for this broadcast.
            token= SessionManager.a((ConfigData) null).a().k();

            // check for notifications
            NotificationFetchTask nft = new NotificationFetchTask(this);
            nft.execute();

        }
        catch(NullPointerException e){}

    }

    /**
     * Returns (text, url) only when res.error is 0 and res.data is present. A null response, a
     * missing field or an error code gives (null, null).
     */
    private Pair<String, String> requestNotifications(String url){

        JSONObject json;
        JsonHttpClient mClient = new JsonHttpClient();

        List<NameValuePair> tuples = new ArrayList<NameValuePair>();
        tuples.add(new BasicNameValuePair("module", "NativeV2"));
        tuples.add(new BasicNameValuePair("method", "getNotifications"));
        tuples.add(new BasicNameValuePair("resName", "res"));
        tuples.add(new BasicNameValuePair("uuid", uuid));
        tuples.add(new BasicNameValuePair("idev", DeviceUtils.a(context)));

        DeviceIdProvider.a(context);

        json = mClient.a(
                url,
                tuples
        );

        if (json != null) {
            try {
                // getJSONObject throws JSONException if "res" is missing; the catch below then
                // leads to the (null, null) result.
                if (json.getJSONObject("res").getInt("error") == 0) {
                    DeviceUtils.c(context);

                    json = json.getJSONObject("res");
                    // isNull is true both for a missing "data" key and for a JSON null value.
                    if (!json.isNull("data")) {
                        json = json.getJSONObject("data");

                        return new Pair<String, String>(json.getString("text"), json.getString("url"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new Pair<String, String>(null, null);
    }

    /**
     * Uses the context saved by onReceive, so it is meant to run after that call.
     */
    public void showNotification(Pair<String, String> data, Class activityClass){

        // create notification
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setSmallIcon(DrawableIds.icon)
                .setContentTitle(context.getString(StringIds.notification_title))
                .setAutoCancel(true)
                .setContentText(data.first)
                .setDefaults(3)
                .setLights(0xffd400ff, 300, 500);

        Intent intent;

        // org.json's getString turns a JSON null into the text "null", so that text counts as no
        // link, just like a Java null.
        if ((data.second == null) || (data.second.compareTo("null") == 0)) {
            // plain
            intent = new Intent(context, activityClass);
        } else {
            // custom page
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(data.second));
        }

        TaskStackBuilder pib = TaskStackBuilder.create(context);
        pib.addNextIntent(intent);
        PendingIntent pi = pib.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        nb.setContentIntent(pi);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the one before.
        mNotificationManager.notify(0, nb.build());
    }

}
