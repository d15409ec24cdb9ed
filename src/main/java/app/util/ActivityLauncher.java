/*
 * Static helpers that open the app's screens and services through explicit Intents, and that
 * schedule repeating service runs with AlarmManager. A screen helper either calls startActivity on
 * the given Context or, when a result is expected, casts that Context to Activity or BaseActivity
 * and passes a fixed or caller-chosen request code, so those callers must pass an activity. Extras
 * go under string keys that the receiving screen has to read with the same key and value type.
 * Every PendingIntent built here ORs in IMMUTABLE_FLAG, which is zero before API 23.
 */
package app.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.ui.base.BaseActivity;

import com.rallevia.core.MapPos;

import java.util.ArrayList;
import java.util.Calendar;

import org.zenvevex.neshan.activities.DebugActivity;
import org.zenvevex.neshan.activities.ErrorPointReportActivity;
import org.zenvevex.neshan.activities.ErrorRoadReportActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.map.traffic.mashadNew.FormActivity;
import org.zenvevex.neshan.activities.drawers.AboutActivity;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.activities.drawers.LeaderBoardActivity;
import org.zenvevex.neshan.activities.drawers.LoginActivity;
import org.zenvevex.neshan.activities.drawers.MyActionActivity;
import org.zenvevex.neshan.activities.drawers.NotificationActivity;
import org.zenvevex.neshan.activities.drawers.PluginManagerActivity2;
import org.zenvevex.neshan.activities.drawers.PointErrorReviewActivity;
import org.zenvevex.neshan.activities.drawers.PointSubmissionActivity;
import org.zenvevex.neshan.activities.drawers.ProfileActivity;
import org.zenvevex.neshan.activities.drawers.RoadErrorReviewActivity;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.services.ImproveDataBaseService;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.services.UserInfoService;
import org.zenvevex.neshan.tools.guide.Guide;

import app.model2.PointError;
import app.model2.RoadSegment;
import app.model2.Review;

public class ActivityLauncher {

    /**
     * On API 23 (M) and later this is FLAG_IMMUTABLE, and below that it is 0, so OR-ing it into
     * another flag leaves that flag unchanged on older devices.
     */
    public final static int IMMUTABLE_FLAG =
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                    PendingIntent.FLAG_IMMUTABLE : 0;

    /**
     * Each of these joins the immutability bit with one PendingIntent mode; for example,
     * UPDATE_CURRENT_FLAG equals plain FLAG_UPDATE_CURRENT below API 23.
     */
    public static final int UPDATE_CURRENT_FLAG = IMMUTABLE_FLAG | PendingIntent.FLAG_UPDATE_CURRENT;
    public static final int CANCEL_CURRENT_FLAG = IMMUTABLE_FLAG | PendingIntent.FLAG_CANCEL_CURRENT;
    public static final int NO_CREATE_FLAG = IMMUTABLE_FLAG | PendingIntent.FLAG_NO_CREATE;
    public static final int ONE_SHOT_FLAG = IMMUTABLE_FLAG | PendingIntent.FLAG_ONE_SHOT;

    /**
     * Schedules ImproveDataBaseService on the wall clock (RTC, which does not wake a sleeping
     * device), with the first run about seven hours from now. The PendingIntent uses request code
     * 0 and the same target each time, so calling this again replaces the earlier alarm instead of
     * adding a second one.
     */
    public static void scheduleDatabaseImprovement(Context context){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Calendar.add carries past midnight, so a call at 20:00 gives a first run at 03:00 the
        // next day.
        cal.add(Calendar.HOUR_OF_DAY, 7);

        Intent intent = new Intent(context, ImproveDataBaseService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE_FLAG);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The repeat interval is 3 × 86,400,000 + 12 × 3,600,000 = 302,400,000 ms, which is three
        // and a half days, and inexact repeating lets the system shift each run.
        alarmManager.setInexactRepeating(AlarmManager.RTC, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 3 + AlarmManager.INTERVAL_HOUR * 12, pendingIntent);
    }

    /**
     * The first trigger is one second after boot on the elapsed-realtime clock, a moment that has
     * already passed, so the first run is due at once and later runs come about every interval
     * milliseconds. The PendingIntent is keyed by the service class, so each class holds one alarm
     * and rescheduling it replaces the old interval.
     */
    public static void scheduleService(Context context, Class<?> service, long interval){
        Intent intent = new Intent(context, service);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE_FLAG);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 1000L, interval, pendingIntent);
    }

    public static void startAboutActivity(Context context){
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    /**
     * x, y and the map centre are stored as doubles, and zoom and rotation as floats; a receiver
     * that reads them with other typed getters gets the defaults. The context must be an Activity
     * or the cast throws ClassCastException, and the result comes back with request code 2.
     */
    public static void startAddPointActivity(Context context, int type, double x, double y, int pointID, int layerID, float zoom, float rotation, double mapX, double mapY) {
        Intent intent = new Intent(context, AddPointActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("x", x);
        intent.putExtra("y", y);
        intent.putExtra("point_id", pointID);
        intent.putExtra("layer_id", layerID);
        intent.putExtra("map_zoom", zoom);
        intent.putExtra("map_rotate", rotation);
        intent.putExtra("map_center_x", mapX);
        intent.putExtra("map_center_y", mapY);
        ((Activity)context).startActivityForResult(intent, 2);
    }

    public static void startDebugActivity(Context context){
        Intent intent = new Intent(context, DebugActivity.class);
        context.startActivity(intent);
    }

    /**
     * The point id goes under "poiID" and the free text under "detail"; extra may be null.
     */
    public static void startErrorPointReport(Context context, int pointID, String extra){
        Intent intent = new Intent(context, ErrorPointReportActivity.class);
        intent.putExtra("poiID", pointID);
        intent.putExtra("detail", extra);
        context.startActivity(intent);
    }

    public static void handlePosition(Context context, MapPos pos) {
        // No action is taken for the given position
    }

    public static void startFeedbackActivity(Context context){
        Intent intent = new Intent(context, FormActivity.class);
        context.startActivity(intent);
    }

    public static void startLeaderBoardActivity(Context context){
        Intent intentToLeaderboard = new Intent(context, LeaderBoardActivity.class);
        context.startActivity(intentToLeaderboard);
    }

    public static void startLoginActivity(Context context){
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * A non-null intent is retargeted in place and keeps its action, data, extras and flags, so an
     * incoming intent can be forwarded to the main screen; this changes the caller's object.
     */
    public static void startMainActivity(Context context, Intent intent){
        if (intent != null)
            intent.setClass(context, MainActivity2.class);
        else
            intent = new Intent(context, MainActivity2.class);

        context.startActivity(intent);
    }

    /**
     * Sends the main screen the action SHOW_USER_LAYER, with the player id as an int extra.
     */
    public static void startUserLayer(Context context, int playerId){
        Intent intent = new Intent(context, MainActivity2.class);
        intent.setAction("SHOW_USER_LAYER");
        intent.putExtra("player_id", playerId);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * The context must be a BaseActivity, and actionCode comes back as the request code in its
     * onActivityResult.
     */
    public static void startMyActionsForResult(Context context, int actionCode){
        Intent i = new Intent(context, MyActionActivity.class);
        ((BaseActivity)context).startActivityForResult(i, actionCode);
    }

    public static void startNotificationActivity(Context context){
        Intent intentToNotif = new Intent(context, NotificationActivity.class);
        context.startActivity(intentToNotif);
    }

    public static void startPingService(Context context){
        context.startService(new Intent(context, PingService.class));
    }

    /**
     * X and Y use upper-case keys here, unlike the lower-case keys in startAddPointActivity. With
     * a null list the entity_list key is absent rather than holding null.
     */
    public static void startPointErrorReview(Context context, ArrayList<PointError> pointErrors, double x, double y){
        Intent intent = new Intent(context, PointErrorReviewActivity.class);
        intent.putExtra("X", x);
        intent.putExtra("Y", y);
        if (pointErrors != null)
            intent.putParcelableArrayListExtra("entity_list", pointErrors);
        context.startActivity(intent);
    }

    /**
     * A null list starts nothing. The list is stored as a Serializable extra, while the review
     * screens put their lists under the same key as Parcelable lists.
     */
    public static void startPointSubmission(Context context, ArrayList<Integer> errorTypes){
        if (errorTypes == null)
            return;
        Intent intent = new Intent(context, PointSubmissionActivity.class);
        intent.putExtra("entity_list", errorTypes);
        context.startActivity(intent);
    }

    /**
     * errorType is stored under the key point_id, and the result returns to baseActivity with
     * request code 200.
     */
    public static void startPointSubmissionForResult(BaseActivity baseActivity, int errorType){
        Intent intent = new Intent(baseActivity, PointSubmissionActivity.class);
        intent.putExtra("point_id", errorType);
        baseActivity.startActivityForResult(intent, 200);
    }

    /**
     * Passing null still adds a player_data extra, and its value reads back as null.
     */
    public static void startProfile(Context context){
        startProfileWithData(context, null);
    }

    public static void startProfileWithData(Context context, String playerDataJson){
        Intent intentToPlayer = new Intent(context, ProfileActivity.class);
        intentToPlayer.putExtra("player_data", playerDataJson);
        context.startActivity(intentToPlayer);
    }

    /**
     * pos must be non-null; its coordinates are copied out as the X and Y doubles.
     */
    public static void startRoadErrorReport(Context context, RoadSegment roadSegment, MapPos pos){
        Intent intent = new Intent(context, ErrorRoadReportActivity.class);
        intent.putExtra("road", roadSegment);
        intent.putExtra("X", pos.getX());
        intent.putExtra("Y", pos.getY());
        context.startActivity(intent);
    }

    public static void startRoadErrorReview(Context context, ArrayList<Review> reviews, double x, double y){
        Intent intent = new Intent(context, RoadErrorReviewActivity.class);
        intent.putExtra("X", x);
        intent.putExtra("Y", y);
        if (reviews != null)
            intent.putParcelableArrayListExtra("entity_list", reviews);
        context.startActivity(intent);
    }

    /**
     * Uses request code 5000 and passes show_debug as a boolean extra; the context must be a
     * BaseActivity.
     */
    public static void startSettingsForResult(Context context, boolean showDebug){
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("show_debug", showDebug);
        ((BaseActivity) context).startActivityForResult(intent, 5000);
    }

    public static void startPluginManager(Context context){
        Intent pluginIntent = new Intent(context, PluginManagerActivity2.class);
        context.startActivity(pluginIntent);
    }

    /**
     * The context must be an Activity, and requestCode is returned to its onActivityResult.
     */
    public static void startPluginManagerForResult(Context context, int requestCode) {
        Intent pluginIntent = new Intent(context, PluginManagerActivity2.class);
        ((Activity) context).startActivityForResult(pluginIntent, requestCode);
    }

    /**
     * The screens that open over the main screen when it starts: its guide, when showGuide is set
     * (the guide itself decides whether it was already seen).
     */
    public static void showStartupScreens(MainActivity2 activity, boolean showGuide) {
        // When showGuide is false, nothing opens.
        if (showGuide)
            Guide.getInstance().checkForHandlingGuide(activity);
    }

    /**
     * Each call sends a new start command carrying is_active to UserInfoService, even if the
     * service is already running.
     */
    public static void startUserInfoService(Context context, boolean isActive){
        Intent i = new Intent(context, UserInfoService.class);
        i.putExtra("is_active", isActive);
        context.startService(i);
    }

}
