/*
 * Handles a click on a push notification. It marks the stored notification as read by its FCM id,
 * then turns the "action" and "uri" extras into an intent through ClickAction and starts that
 * intent in a new task.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import app.notification.NotificationStore;

import org.zenvevex.neshan.notification.ClickAction;

//click service for FCM notifications
public class FCMClickService extends IntentService {

    //constructor of class
    public FCMClickService() {
        super("FCMClickService");
    }

    @Override
    public void onHandleIntent(Intent workIntent) {
        Bundle extras = workIntent.getExtras();
        if (extras == null) {
            return;
        }
        String action = extras.getString("action");
        String uri = extras.getString("uri");
        String notificationId = extras.getString("notification_id");
        NotificationStore notificationStore = new NotificationStore(getBaseContext());
        notificationStore.markReadByFcmId(notificationId);
        Intent uriIntent = ClickAction.valueOf(action).buildUriIntent(getBaseContext(), uri);
        if (uriIntent != null) {
            // NEW_TASK is needed because startActivity is called from a service context rather
            // than from an activity.
            uriIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(uriIntent);
        }
    }
}
