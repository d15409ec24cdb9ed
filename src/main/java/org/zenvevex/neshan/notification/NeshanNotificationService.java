/*
 * Handles taps on notification action buttons in a background IntentService. Each ServiceAction
 * constant builds a PendingIntent that carries its own name as the Intent action, and
 * onHandleIntent maps that name back to a constant and runs the matching step. The steps answer a
 * where-is request through the server API, send the last stored location or a no-location marker,
 * open a person page, or start installing a downloaded APK file. Extra arguments travel in a
 * Bundle under getBundleKey, and the originating notification id comes along so that notification
 * is cancelled first.
 */
package org.zenvevex.neshan.notification;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import app.model2.WhereIsAction;
import app.session.UserProfile;
import app.util.ActivityLauncher;
import app.util.AppUtils;
import app.util.NotificationHelper;
import app.util2.Preferences;
import app.util2.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.zenvevex.neshan.activities.MainActivity2;

import database.DatabaseHelper;

public class NeshanNotificationService extends IntentService {

    public NeshanNotificationService() {
        super("NeshanNotificationService");
    }
    public enum ServiceAction
    {
        installUpdate,
        acceptWhereIS,
        rejectWhereIs,
        alwaysWhereIs,
        sendWhereIs,
        noSendWhereIs,
        showWhereIs,
        approveTransparentPointDismiss,
        cancel;

        /**
         * Uses notificationId as the request code and the constant name as the action. A repeated
         * call for the same pair matches the earlier PendingIntent and passes
         * ActivityLauncher.UPDATE_CURRENT_FLAG.
         */
        public PendingIntent createPendingIntent(Context context, int notificationId, Bundle more)
        {
            Intent intent = new Intent(context, NeshanNotificationService.class);
            intent.putExtra("notificationId", notificationId);
            // Every action except cancel and approveTransparentPointDismiss expects this Bundle,
            // because onHandleIntent reads it without a null check.
            if(more != null)
                intent.putExtra(getBundleKey(), more);

            intent.setAction(toString());
            return PendingIntent.getService(context, notificationId, intent,
                    ActivityLauncher.UPDATE_CURRENT_FLAG);



        }
    }

    public static String bundleKey = "more";

    public static String getBundleKey() {
        return bundleKey;
    }
    /**
     * Sends a bare broadcast with action where-is and no extras.
     */
    public static void sendWhereIsBroadcast(Context context) {
        final Intent broadcast = new Intent();
        broadcast.setAction("where-is");
        context.sendBroadcast(broadcast);
    }
    /**
     * Reloads user id, login token and city into the fields before the asynchronous call. The
     * response is ignored, and failures are only printed.
     */
    public final void respondToWhereIs(int playerId, WhereIsAction action) {
        loadUserInfo();
        DatabaseHelper.whereIsApi().respond(userId,
                deviceId, this.city, playerId, action).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
               t.printStackTrace();
            }
        });

    }

    public final void scheduleAfterThirtyDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_MONTH, 30);

    }

    /**
     * Does nothing for an empty path or a missing file. Otherwise it opens the APK through a
     * FileProvider URI whose authority is the app package name and grants read permission on it.
     * FLAG_ACTIVITY_NEW_TASK is required because a service starts the activity.
     */
    public final void installUpdate(String address) {

        if(StringUtils.isNotEmpty(address))
        {
            File f = new File(address);
            if(f.exists()) {
                Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                promptInstall.setDataAndType(FileProvider.getUriForFile(this, getApplicationContext().getPackageName(), f),
                        "application/vnd.android.package-archive");
                promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(promptInstall);
            }

        }
    }
    /**
     * Shared by the API calls and overwritten by loadUserInfo on each call.
     */
    public int userId;
    public String deviceId;
    public String city;
    public final void loadUserInfo() {
        userId = UserProfile.getInstance(this).getPlayerId();
        deviceId = AppUtils.getLoginToken(this);
        city = "mashhad";

    }
    /**
     * Tells the server that no location is shared, sending -1 for longitude, latitude, accuracy
     * and time.
     */
    public final void sendNoLocation(int playerId) {
        loadUserInfo();
        DatabaseHelper.whereIsApi().sendLocation(userId,
                deviceId, this.city, playerId, -1D, -1D, -1D, -1L).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    public final void sendLocation(int playerId) {
        loadUserInfo();
        Location whereIsLocation = null;
        whereIsLocation = Preferences.getInstance(this.getApplicationContext()).getLastLocation();


        // Nothing is sent when no last location is stored. On a 2xx response the send time is
        // saved in the WhereIs preferences under send_ followed by the player id, for example
        // send_42.
        if (whereIsLocation != null) {
            DatabaseHelper.whereIsApi().sendLocation(userId,
                    deviceId, this.city, playerId, whereIsLocation.getLongitude(),
                    whereIsLocation.getLatitude(), whereIsLocation.getAccuracy(), whereIsLocation.getTime()).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (response != null && response.code() >= 200 && response.code() < 300) {
                        final SharedPreferences prefs = getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("send_" + playerId, System.currentTimeMillis());
                        editor.apply();
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        }
    }
    public final void openPersonPage(int playerId, String title) {
        Intent intent = new Intent(this, MainActivity2.class);
        // Clears the existing task and starts MainActivity2 with showPerson, the player id and the
        // title as extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.putExtra("action", "showPerson");
        intent.putExtra("playerId", playerId);
        intent.putExtra("title", title);
        startActivity(intent);
    }
    @Override
    public void onHandleIntent(Intent intent) {
        // valueOf throws for any action string that is not a constant name, so every intent
        // handled here must carry one, as createPendingIntent sets.
        NeshanNotificationService.ServiceAction action = NeshanNotificationService.ServiceAction.valueOf(intent.getAction());
        int notificationId = intent.getIntExtra("notificationId", 0);
        // A missing id defaults to 0, and ids of 0 or below cancel nothing.
        if(notificationId > 0) {
            NotificationHelper.cancelNotification(this,
                    notificationId);
        }

        // 50 is the id that StopDetectedApproveNotification posts under and passes to its dismiss
        // action.
        if(notificationId == 50 && action == ServiceAction.cancel)
        {
            scheduleAfterThirtyDays();
        }

        // cancel has no case, so it only cancels the notification above.
        switch(action)
        {
            case installUpdate:
                installUpdate(intent.getBundleExtra(getBundleKey()).getString("address"));
                break;
            // always, accept and send also broadcast where-is. reject and noSend do not.
            case alwaysWhereIs:
                respondToWhereIs(intent.getBundleExtra(getBundleKey()).getInt("playerId"), WhereIsAction.Always);
                sendWhereIsBroadcast(this);
                break;
            case acceptWhereIS:
                respondToWhereIs(intent.getBundleExtra(getBundleKey()).getInt("playerId"), WhereIsAction.Accept);
                sendWhereIsBroadcast(this);
                break;
            case rejectWhereIs:
                respondToWhereIs(intent.getBundleExtra(getBundleKey()).getInt("playerId"), WhereIsAction.Reject);
                break;
            case sendWhereIs:
                sendLocation(intent.getBundleExtra(getBundleKey()).getInt("playerId"));
                sendWhereIsBroadcast(this);
                break;
            case noSendWhereIs:
                sendNoLocation(intent.getBundleExtra(getBundleKey()).getInt("playerId"));
                break;
            case showWhereIs:
                openPersonPage(intent.getBundleExtra(getBundleKey()).getInt("playerId"), intent.getBundleExtra(getBundleKey()).getString("title"));
                break;
            case approveTransparentPointDismiss:
                scheduleAfterThirtyDays();
                break;
        }
    }
}
