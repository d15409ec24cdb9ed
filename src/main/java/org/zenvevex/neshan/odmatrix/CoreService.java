/*
 * Runs as a foreground location service that processes at most one fix every 30 seconds, reports
 * points that moved, and splits movement into trips. Activity recognition results arrive in
 * onStartCommand intents, are kept in fields and are passed along with each processed fix.
 * processLocation keeps its state in TravelStorage: the last reported point, a journey anchor,
 * start and stop points, and move and stop times. A stop lasting over 25 minutes, followed by a
 * jump of more than 300 m, closes a trip, stores it and sends the matrix. onCreate moves the
 * service to the foreground at once with an ongoing notification.
 */
package org.zenvevex.neshan.odmatrix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.Locale;

import app.location.LocationService;
import app.location.OdMatrixClient;
import app.location.Travel;
import app.location.TravelStorage;

import app.util.ActivityLauncher;

import app.util.AppUtils;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.services.navigator.core.NavigatorNotificationClickService;

public class CoreService extends LocationService {

    /**
     * startForegroundService requires the service to call startForeground soon after it starts on
     * Android O and later; onCreate does this.
     */
    public static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, CoreService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, CoreService.class));
    }


    /**
     * Wall-clock time of the last processed fix; 0 means none has been processed yet.
     */
    public long lastLocationTime;
    public long lastGcTime;
    /**
     * Stays UNKNOWN, with confidence and time at 0, until the first recognition result arrives.
     */
    public int activityType = DetectedActivity.UNKNOWN;
    public int activityConfidence;
    public long activityTime;


    @Override
    public void updatePosition(Location location, int reason, boolean physical) {
        super.updatePosition(location, reason, physical);

        long now = System.currentTimeMillis();

        try {
            float speed = location.getSpeed();

            // Throttle example: with lastLocationTime 80000, a fix at 100000 is skipped because
            // 110000 is not below 100000, and a fix at 115000 is processed. lowFrequency is always
            // true here, so processLocation skips its running-service check.
            if (lastLocationTime == 0 || lastLocationTime + 30000 < now) {
                lastLocationTime = now;
                processLocation(this, location, TravelStorage.getInstance(this), true,
                        activityType, activityConfidence, activityTime);
            }

            try {
                // An explicit GC is requested at most once a minute, and only while location
                // updates keep coming.
                if (lastGcTime + 60000 < System.currentTimeMillis()) {
                    lastGcTime = System.currentTimeMillis();
                    Runtime.getRuntime().gc();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        readActivityResult(intent);

        // START_STICKY lets the system recreate the service after it is killed; any exception from
        // reading the intent is caught in readActivityResult, which keeps the previous activity
        // values.
        return START_STICKY;
    }

    /**
     * Keeps only the most probable activity. activityTime records when the result was received,
     * not when it was detected, and processLocation sends its age in milliseconds.
     */
    public final void readActivityResult(Intent intent) {
        try {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            if (result != null) {
                DetectedActivity detectedActivity = result.getMostProbableActivity();

                activityType = detectedActivity.getType();

                activityConfidence = detectedActivity.getConfidence();

                activityTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On Android O and later it registers a low-importance channel with lights and vibration off;
     * creating it again with the same id on each start does not add a second channel. Older
     * versions just get the id, which the builder does not use there.
     */
    public final String createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create android channel
            NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
            CharSequence name = getString(R.string.app_name);

            String channel = "org.zenvevex.neshan.od_service";
            NotificationChannel mChannel = new NotificationChannel(channel, name, NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            mChannel.setDescription("core service");
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }

            return channel;
        } else {
            return "org.zenvevex.neshan.od_service";
        }
    }

    /**
     * With lowFrequency false the call returns at once while CoreService is running, so the other
     * callers only do work when this service is stopped.
     */
    public final void processLocation(Context context, Location location, TravelStorage storage, boolean lowFrequency,
                                      int activityType, int activityConfidence, long activityTime) {
        try {
            if (!lowFrequency) {
                if (AppUtils.isServiceRunning(context, CoreService.class)) {
                    return;
                }
            }

            Location last = storage.getLastLocation();
            // A stored last point at exactly 0,0 counts as empty, so the first fix is always saved
            // and sent; after that, only moves of more than 10 m are reported.
            if (last.distanceTo(location) > 10 || (last.getLatitude() == 0 && last.getLongitude() == 0)) {
                storage.saveLast(location);

                OdMatrixClient.sendLocation(context, location, activityType, activityConfidence, (int) (System.currentTimeMillis() - activityTime), lowFrequency);

            }

            Location lastJourney = storage.getLastJourney();
            // The first journey anchors the start and journey points at this fix, records the move
            // time and sets stop time to -1.
            if (lastJourney.getLatitude() == 0 && lastJourney.getLongitude() == 0) {
                storage.saveStartLocation(location);
                storage.saveLastJourney(location);
                storage.saveMoveTime();
                storage.saveStopTime(-1);
            } else if (lastJourney.distanceTo(location) > 300) {
                // A stop time of -1 means the device is not in a stop, so moving away only
                // advances the journey point.
                if (storage.getStopTime() != -1) {
                    long silenceTime = System.currentTimeMillis() - storage.getStopTime();
                    // a stop longer than 25 minutes closes the trip and reports it
                    if (silenceTime > 1500000) {
                        long movingTime = storage.getStopTime() - storage.getMoveTime();

                        Travel travel = new Travel();
                        // The start and stop points are kept as "Point (lng lat)" strings in
                        // Locale.US so that decimals always use dots. rating holds the stop
                        // timestamp in seconds, duration the length of the stop in seconds and
                        // distance the moving time in seconds; for example, a stop 1000000 ms
                        // after the move time gives distance 1000.
                        travel.name = String.format(Locale.US, "Point (%f %f)", storage.getStartLocation().getLongitude(), storage.getStartLocation().getLatitude());
                        travel.note = String.format(Locale.US, "Point (%f %f)", storage.getStopLocation().getLongitude(), storage.getStopLocation().getLatitude());
                        travel.rating = (int) (storage.getStopTime() / 1000);
                        travel.duration = (int) (silenceTime / 1000);
                        travel.distance = (int) (movingTime / 1000);

                        storage.addTravel(travel);

                        // It runs after addTravel and gets the same storage.
                        OdMatrixClient.sendMatrix(context, storage);

                        // The next trip starts at the fix where movement resumed.
                        storage.saveStartLocation(location);
                        storage.saveLastJourney(location);
                        storage.saveMoveTime();
                        storage.saveStopTime(-1);
                    } else {
                        storage.saveStopTime(-1);
                    }
                }
                // The anchor moves on every jump of more than 300 m, so the 300 m test is measured
                // from the last anchor, not from the trip start.
                storage.saveLastJourney(location);
            } else {
                // Only the first fix within 300 m starts a stop; later ones keep its location and
                // time, so the silence is counted from when the device first stayed near the
                // anchor.
                if (storage.getStopTime() == -1) {
                    storage.saveStopLocation(location);
                    storage.saveStopTimeNow();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startForegroundNotification() {
        // The same fixed id is used for cancel, notify and startForeground, so any earlier copy is
        // removed and only one notification is shown.
        int id = 9090;
        NotificationManagerCompat helper = NotificationManagerCompat.from(this);
        helper.cancel(id);

        String channelId = createChannel();

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, channelId);
        nb.setContentTitle(getString(R.string.app_name));
        nb.setOngoing(true);
        nb.setAutoCancel(false);
        nb.setSmallIcon(R.mipmap.ic_launcher);
        nb.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity2.class), ActivityLauncher.UPDATE_CURRENT_FLAG));
        nb.setPriority(0);

        // The exit button sends the "close_core_service" action to the navigator click service
        // rather than to this service.
        Intent closeIntent = new Intent(getBaseContext(), NavigatorNotificationClickService.class);
        closeIntent.setAction("close_core_service");
        nb.addAction(0, "خروج", PendingIntent.getService(getBaseContext(), 0, closeIntent, ActivityLauncher.UPDATE_CURRENT_FLAG));

        Notification notification = nb.build();
        helper.notify(id, notification);
        startForeground(id, notification);
    }


}
