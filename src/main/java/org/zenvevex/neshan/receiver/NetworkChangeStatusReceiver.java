/*
 * Watches connectivity changes and keeps the shared ping state current. When the network is
 * connected and the app is in the foreground, it starts a ping on a new thread. When the network
 * is down, it broadcasts "disconnectBroadcast" and writes "offline" as ping_state in the "NESHAN"
 * preferences, the same key that PingService updates.
 */
package org.zenvevex.neshan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.util.AppUtils;

import org.zenvevex.neshan.services.PingService;

//-- this receiver used for detect change of internet connection
//-- ping will be run when we receive a change in network connection if app is in
//-- foreground mode
public class NetworkChangeStatusReceiver extends BroadcastReceiver {


    //-- this method used to run ping
    public static void startPing(Context context){
        PingService.ping(context);
    }


    @Override
    //-- when change in network has been got
    public void onReceive(final Context context, Intent intent) {
        //-- when network is connected
        if (AppUtils.isNetworkConnected(context)) {
            //-- when app is in foreground mode start ping
            if (AppUtils.isAppInForeground(context)) {
                //-- run ping for update ping status
                Thread pingThread = new Thread(() -> startPing(context));

                // The ping runs off onReceive's thread because onReceive runs on the main thread
                // and PingService.ping issues a network request through ApiClient.
                pingThread.start();
            }

        } else {
            //-- when device network connection isn't ok
            Intent connectIntent = new Intent("disconnectBroadcast");
            //-- send disconnected broadcast
            context.sendBroadcast(connectIntent);

            //-- change ping state as service offline
            SharedPreferences sharedPreferences = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            //-- put a string value named as "ping_state" that has a "offline" value
            editor.putString("ping_state", "offline");
            editor.apply();
        }
    }
}
