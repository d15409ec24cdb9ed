/*
 * Receives a broadcast and schedules a repeating wake-up alarm that sends the device id to
 * PushFunction.
 */
package org.zenvevex.neshan.lib.pushNotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.DeviceIdProvider;

public class MainBroadCastCaller extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PushFunction.class);
        intent.putExtra("uuid",DeviceIdProvider.a(context).a().toString());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its uuid
        // extra, so later receives replace the alarm rather than add one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 20*60*1000 = 1,200,000 ms, so it fires now and then every 20 minutes.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),20*60*1000, alarmIntent);
    }
}
