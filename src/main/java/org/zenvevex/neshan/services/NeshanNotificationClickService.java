/*
 * Handles a click on an app-built notification. It marks the stored notification as read by its
 * int id, then turns the "action" and "uri" extras into an intent through ClickAction and starts
 * that intent in a new task.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;

import app.notification.NotificationStore;

import org.zenvevex.neshan.notification.ClickAction;

//click service create for NeshanNotification
public class NeshanNotificationClickService extends IntentService {

    //constructor of class
    public NeshanNotificationClickService() {
        super("NeshanNotificationClickService");
    }

    @Override
    public void onHandleIntent(Intent workIntent) {
        String action = workIntent.getExtras().getString("action");
        String uri = workIntent.getExtras().getString("uri");
        // A missing "notification_id" extra reads as 0.
        int notificationId = workIntent.getExtras().getInt("notification_id");
        NotificationStore notificationStore = new NotificationStore(getBaseContext());
        notificationStore.markReadByNotificationId(notificationId);
        Intent uriIntent = ClickAction.valueOf(action).buildUriIntent(getBaseContext(), uri);
        if (uriIntent != null) {
            uriIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(uriIntent);
        }
    }
}
