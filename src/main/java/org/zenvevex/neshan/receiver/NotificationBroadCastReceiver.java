/*
 * Cancels a shown notification and deletes its stored entry, using the "notificationId" int extra
 * and the "storeID" long extra of the incoming intent. Each step runs only when its id is above
 * zero, and a missing extra defaults to 0, which skips that step.
 */
package org.zenvevex.neshan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.NotificationHelper;

import app.notification.NotificationStore;

/**
 * this class cancels a notification and removes its stored entry
 */
public class NotificationBroadCastReceiver extends BroadcastReceiver {

    @Override
    //-- on receive data event
    public void onReceive(Context context, Intent intent) {
        try {
            //-- detect notification id
            int notiId = intent.getIntExtra("notificationId", 0);
            //-- detect notification store id
            long storeId = intent.getLongExtra("storeID", 0);

            //-- when notification id has a valid value
            if (notiId > 0) {
                //-- cancel active notification in status bar
                NotificationHelper.cancelNotification(context, notiId);
            }

            //-- if store id is greater than 0 delete its stored entry
            if (storeId > 0) {
                new NotificationStore(context).deleteByKey(storeId);
            }
        } catch (Throwable throwable) {
            // A failing cancel or delete is printed here and never escapes onReceive.
            throwable.printStackTrace();
        }
    }
}
