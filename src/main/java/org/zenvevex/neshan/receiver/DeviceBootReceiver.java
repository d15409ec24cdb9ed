/*
 * Reacts to the device boot broadcast by asking AppUtils to schedule the app's jobs, passing true
 * as the second argument.
 */
package org.zenvevex.neshan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppUtils;

/**
 * this class used to detect when android start device
 */
public class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    // on boot device setup app schedule jobs
    public void onReceive(Context context, Intent intent) {
        AppUtils.scheduleJobs(context, true);
    }
}
