/*
 * Posts device and user details to the server through ApiClient with no success or error
 * callbacks. The details are the login token as uuid, the device model, a fixed version string,
 * the Android release, the display metrics as text and the is_active flag. The flag is read from
 * the intent's "is_active" extra before each send.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import api.ApiClient;

/**
 * update service send service for to the user's information
 */
public class UserInfoService extends IntentService {

    public boolean isActive = false;

    // constructor of class
    public UserInfoService() {
        super("UserInfoService");
    }

    // create params for map key value of the information of user activity
    public final Map<String, String> buildInfoParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV5");
        params.put("method", "getInfo");
        params.put("resName", "res");
        params.put("uuid", AppUtils.getLoginToken(this));
        params.put("model", Build.MODEL);
        params.put("version", "53009");
        params.put("android", Build.VERSION.RELEASE);
        params.put("screen", this.getResources().getDisplayMetrics() + "");
        params.put("is_active", isActive + "");
        return params;
    }

    // send information to server
    public final void sendUserInfo() {
        ApiClient.post(buildInfoParams(), null, null);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        try {
            // If the intent has no extras, the exception is printed, isActive keeps its previous
            // value (false for a new instance), and the info is still sent.
            isActive = intent.getExtras().getBoolean("is_active");
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendUserInfo();
    }
}
