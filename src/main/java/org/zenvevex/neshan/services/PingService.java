/*
 * Checks the server by posting a ping request through ApiClient and records the outcome in the
 * "NESHAN" preferences. On success, ping_state takes the response's res.data string and ping_time
 * takes the current millis, then a connect or disconnect broadcast follows the current network
 * state. On error, ping_state becomes "offline". Both the service entry point and
 * NetworkChangeStatusReceiver reach the same static ping method.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.core.NeshanApplication;

import api.ApiClient;

/**
 * PingService  use for run and check ping of server
 */
public class PingService extends IntentService {

    //constructor of class
    public PingService() {
        super("PingService");
    }

    //public method for create params for ping network json request
    public static Map<String, String> pingParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV5");
        params.put("method", "ping");
        params.put("resName", "res");
        return params;
    }

    //runs ping with this service as context
    private void pingNow() {
        PingService.ping(this);
    }


    //this method used for save ping status data as sharedPrefreance tool
    public static void onPingSuccess(Context context, JSONObject response) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("NESHAN", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            // If the response lacks "res" or "data", the JSONException skips apply and both
            // broadcasts, so the stored state stays as it was.
            editor.putString("ping_state", response.getJSONObject("res").getString("data"));
            editor.putLong("ping_time", System.currentTimeMillis());
            editor.apply();
            if (AppUtils.isNetworkConnected(context)) {
                Intent connectIntent = new Intent("connectBroadcast");
                context.sendBroadcast(connectIntent);
            } else {
                Intent disconnectIntent = new Intent("disconnectBroadcast");
                context.sendBroadcast(disconnectIntent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //when ping request fails mark ping state as offline
    public static void onPingError(Context context, Exception error) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("NESHAN", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("ping_state", "offline");
        editor.apply();
    }

    //this method get a context as param and run a network http request
    public static void ping(Context context) {
        NeshanApplication.fetchBaseUrls(context);
        // Both callbacks capture the given context, so the results land in that context's
        // preferences and its broadcasts are sent from it.
        ApiClient.post(pingParams(), (response -> onPingSuccess(context, response)), (error -> onPingError(context, error)));
    }

    @Override
    //run ping on a background thread
    public void onHandleIntent(Intent intent) {
        new Thread(() -> pingNow()).start();
    }


}
