/*
 * Handles the actions sent by the navigator notification. "stop" ends navigation,
 * "close_core_service" does the same and also broadcasts KILL_ME, and "open" brings up
 * MainActivity2 with the action OPEN_NAVIGATOR. Every stop goes through stopNavigator, which stops
 * the navigator service and then broadcasts navigatorBroadcast with the action stopNavigator so
 * listeners can react.
 */
package org.zenvevex.neshan.services.navigator.core;

import android.app.IntentService;
import android.content.Intent;

import app.util.NavigatorServiceUtils;

import org.zenvevex.neshan.activities.MainActivity2;

import app.util2.StringUtils;

public class NavigatorNotificationClickService extends IntentService {
    public NavigatorNotificationClickService() {
        super("NavigatorNotificationClickService");
    }

    public final void stopNavigator() {
        NavigatorServiceUtils.stopNavigator(getBaseContext());
        Intent navigatorBroadcast = new Intent("navigatorBroadcast");
        navigatorBroadcast.putExtra("action", "stopNavigator");
        sendBroadcast(navigatorBroadcast);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Null intents, empty actions and unknown actions are all ignored.
        if (intent != null && StringUtils.isNotEmpty(intent.getAction())) {
            switch (intent.getAction()){
                case "close_core_service":
                    stopNavigator();
                    sendBroadcast(new Intent("KILL_ME"));
                    break;
                case "stop":
                    stopNavigator();
                    break;
                case "open":
                    Intent intent1 = new Intent(getBaseContext(), MainActivity2.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed here because the activity is started from a
                    // service context rather than from an activity.
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent1.setAction("OPEN_NAVIGATOR");
                    startActivity(intent1);
                    break;
            }
        }
    }
}
