/*
 * Static helpers for an Android map app cover sharing text, copying to the clipboard, device and
 * package queries, permission and settings prompts, and Firebase Cloud Messaging setup. For
 * messaging, initServices initializes Firebase and then subscribes to topics built from the
 * Android ID, the login token, the installed launcher packages and the user profile. fetchFcmToken
 * hands each new token to saveFcmToken, which stores it in Preferences and then calls
 * sendTokenToServer. The login token is kept in the "LOGIN" SharedPreferences file, written by
 * saveLoginToken and read by getLoginToken, which falls back to the Android ID. Icon URLs queued
 * in the "ICONCACHE" file are downloaded, and each entry is removed once its bitmap has been
 * saved.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import com.rallevia.core.MapBounds;
import com.google.firebase.messaging.FirebaseMessaging;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.services.PackHandlerService;
import org.zenvevex.neshan.services.UserInfoService;
import org.zenvevex.neshan.services.AutoUpdateService;

import com.google.firebase.FirebaseApp;

import app.model2.ServerResponse;

import app.payload.TokenResponse;

import app.util2.BitmapHelper;
import app.util2.Preferences;
import app.util2.StringUtils;

import app.map.geo.Screen;
import app.session.UserProfile;
import app.map.MapCenter;
import database.DatabaseHelper;
import api.ApiClient;

/**
 * Every member is static and the class has no fields, so all shared state lives in
 * SharedPreferences files, Preferences, UserProfile and the static map in MapCenter.
 */
public class AppUtils {

    /**
     * Sends the text only to an activity of the one package named here; if that package is missing
     * or none of its activities accept a plain-text ACTION_SEND, the method returns without
     * showing anything.
     */
    public static void shareWithTelegram(Activity activity, String downloadLink) {
        // This check depends on getVersionCode returning -1 when the package lookup throws.
        if (isPackageInstalled(activity, "org.telegram.messenger")) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, downloadLink);
            // Only activities that handle this exact plain-text send intent are listed, so the
            // first one owned by the package becomes the explicit target.
            List<ResolveInfo> activityList = activity.getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo ri : activityList) {
                if (ri.activityInfo.packageName.equals("org.telegram.messenger")) {
                    ActivityInfo activityInfo = ri.activityInfo;
                    ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    // Binding the component before wrapping the intent in the chooser points the
                    // share at that activity, and the break below ensures that only one chooser is
                    // started.
                    intent.setComponent(name);
                    activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.share)));
                    break;
                }
            }
        }
    }

    /**
     * No FLAG_ACTIVITY_NEW_TASK is added to the chooser intent, so callers should pass a context
     * that can start activities, such as an Activity.
     */
    public static void shareText(Context context, String text) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share)));
    }

    public static void shareApp(Context context) {
        // The store format string receives the package name, and the message format receives the
        // app name. The final text is message, blank line, link, blank line, the third string,
        // blank line, for example "M\n\nL\n\nT\n\n".
        String bazaarLink = String.format(context.getString(R.string.share_with_friends_bazaar), context.getPackageName());
        String message = String.format(context.getString(R.string.share_with_friends_message), context.getString(R.string.app_name));
        message += "\n\n";
        message += bazaarLink;
        message += "\n\n" + context.getString(R.string.share_with_friends_telegram) + "\n\n";

        shareText(context, message);
    }


    /**
     * Each subscribeToTopic call is fire-and-forget because the returned tasks are never observed,
     * so a failed subscription goes unnoticed. Identifier topics use a "~" separator, for example
     * "uuid~" followed by the Android ID.
     */
    public static void subscribeTopics(Context ctx) {
        FirebaseMessaging fcm = FirebaseMessaging.getInstance();
        fcm.subscribeToTopic("mashhad");
        // Before any login token is saved, getLoginToken returns the Android ID, so the uuid and
        // token topics then carry the same value.
        fcm.subscribeToTopic("uuid~" + getAndroidId(ctx));
        fcm.subscribeToTopic("token~" + getLoginToken(ctx));
        fcm.subscribeToTopic("mashhad");
        // Only launcher activities are queried, and the list is built once and reused by every
        // hasPackage check below, so a package counts only if it has a launcher entry.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> packList = ctx.getPackageManager().queryIntentActivities(intent, 0);
        // Each detected package adds one topic. Two different packages both map to the mapsme
        // topic, so having both installed subscribes to that topic twice.
        if (hasPackage(packList, "com.radnik.carpino.driver"))
            fcm.subscribeToTopic("carpino");
        if (hasPackage(packList, "cab.snapp.driver"))
            fcm.subscribeToTopic("snapp");
        if (hasPackage(packList, "taxi.tap30.driver"))
            fcm.subscribeToTopic("tap30");
        if (hasPackage(packList, "ir.taxi1880.driver"))
            fcm.subscribeToTopic("taxi1880");
        if (hasPackage(packList, "ir.touchsi.touch.driver"))
            fcm.subscribeToTopic("touchsi");
        if (hasPackage(packList, "com.cheetax.operator"))
            fcm.subscribeToTopic("cheetax");
        if (hasPackage(packList, "ir.daal.app"))
            fcm.subscribeToTopic("daal");
        if (hasPackage(packList, "com.waze"))
            fcm.subscribeToTopic("waze");
        if (hasPackage(packList, "com.mapswithme.maps.pro"))
            fcm.subscribeToTopic("mapsme");
        if (hasPackage(packList, "com.mapswithme.maps"))
            fcm.subscribeToTopic("mapsme");
        if (hasPackage(packList, "tech.tookan.locs"))
            fcm.subscribeToTopic("ponez");
        if (hasPackage(packList, "com.datashahr"))
            fcm.subscribeToTopic("datashahr");
        if (hasPackage(packList, "ir.peykebartar.android"))
            fcm.subscribeToTopic("downro");
        if (hasPackage(packList, "com.farsitel.bazaar"))
            fcm.subscribeToTopic("bazaar");
        if (hasPackage(packList, "org.zenvevex.carto.map.traffic.mashhad"))
            fcm.subscribeToTopic("mashhad");
        if (hasPackage(packList, "org.zenvevex.neshan.traffic.tehran"))
            fcm.subscribeToTopic("tehran");
        if (hasPackage(packList, "org.zenvevex.neshan.traffic.shiraz"))
            fcm.subscribeToTopic("shiraz");
        if (hasPackage(packList, "org.zenvevex.neshan.kish"))
            fcm.subscribeToTopic("kish");
        if (hasPackage(packList, "org.zenvevex.carto.map.traffic.qazvin"))
            fcm.subscribeToTopic("qazvin");
        if (hasPackage(packList, "org.zenvevex.carto.map.traffic.isfahan"))
            fcm.subscribeToTopic("isfahan");
        if (hasPackage(packList, "org.zenvevex.neshan.traffic.qom"))
            fcm.subscribeToTopic("qom");
        if (hasPackage(packList, "org.zenvevex.carto.map.traffic.ahwaz"))
            fcm.subscribeToTopic("ahwaz");
        if (hasPackage(packList, "org.zenvevex.carto.map.kashan"))
            fcm.subscribeToTopic("kashan");
        if (hasPackage(packList, "org.zenvevex.neshan.qeshm"))
            fcm.subscribeToTopic("qeshm");
        if (hasPackage(packList, "org.zenvevex.neshan.yazd"))
            fcm.subscribeToTopic("yazd");
        if (hasPackage(packList, "org.zenvevex.neshan.traffic.hamedan"))
            fcm.subscribeToTopic("hamedan");
        if (hasPackage(packList, "org.zenvevex.neshan.karaj"))
            fcm.subscribeToTopic("karaj");
        if (hasPackage(packList, "org.zenvevex.neshan.traffic.tehran.navigator"))
            fcm.subscribeToTopic("navigator");
        // A user who is not logged in gets level -1 instead of the stored level, giving the topic
        // "UserLvl~-1".
        UserProfile up = UserProfile.getInstance(ctx);
        if (up != null) {
            fcm.subscribeToTopic("UserLvl~" + (!up.isLoggedIn() ? -1 : up.getLevel()));
            fcm.subscribeToTopic("score~" + up.getScore());
            fcm.subscribeToTopic("playerId~" + up.getPlayerId());
        }
    }


    /**
     * A linear scan that compares package names without regard to case; an empty list returns
     * false.
     */
    public static boolean hasPackage(List<ResolveInfo> packList, String packName) {
        for (ResolveInfo ri : packList)
            if (ri.activityInfo.packageName.equalsIgnoreCase(packName))
                return true;
        return false;
    }

    /**
     * Each stored entry maps a file-name key to a URL value. One GET is issued per entry, and the
     * stream callback passed to ApiClient.request saves the result under that key. Only
     * saveIconFromStream removes entries, so an entry whose stream never arrives stays queued for
     * the next call.
     */
    public static void downloadCachedIcons(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ICONCACHE", Context.MODE_PRIVATE);
        Map<String, ?> o = sp.getAll();
        for (Map.Entry<String, ?> e : o.entrySet()) {
            ApiClient.request(ApiClient.HttpMethod.GET, e.getValue().toString(),
                    null, inputStream -> saveIconFromStream(context, e, inputStream), null);
        }
    }

    /**
     * Decodes the stream into a bitmap and writes it to the icons folder inside the cache
     * directory, using the entry key as the file name.
     */
    public static void saveIconFromStream(Context context, Map.Entry<String, ?> e, InputStream inputStream) {
        BitmapHelper.saveBitmapToDir(BitmapFactory.decodeStream(inputStream),
                context.getCacheDir() + "/icons/", e.getKey());
        SharedPreferences sp = context.getSharedPreferences("ICONCACHE", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = sp.edit();
        // The key is removed only after the bitmap has been written, so if saving throws, the URL
        // stays queued and will be fetched again.
        spEditor.remove(e.getKey());
        spEditor.apply();
    }

    public static void copyToClipboard(Context context, String text, String label) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // When the clipboard service is unavailable, both the copy and the toast are skipped.
        if (clipboard == null)
            return;

        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);

        // The toast shows the label followed by a fixed suffix.
        Toast.makeText(context, label + " " + "کپی شد", Toast.LENGTH_SHORT).show();
    }

    /**
     * This per-device identifier is the default login token and is also used in the uuid topic.
     */
    public static String getAndroidId(Context ctx) {
        return Settings.Secure.getString(
                ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Any lookup failure, including an unknown package name, yields -1, which isPackageInstalled
     * treats as not installed.
     */
    public static int getVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns true if either fine or coarse location is already granted, or if the OS is older
     * than Marshmallow, where permissions are granted at install time. Otherwise it requests both
     * permissions with request code 1 and returns false, so the caller must continue in
     * onRequestPermissionsResult.
     */
    public static boolean requestLocationPermission(Activity activity) {
        // check if we have permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED &&
                activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
            return false;
        }
        return true;
    }

    /**
     * The bounds come from the shared map held in MapCenter.map, so that map must be set before
     * this is called.
     */
    public static MapBounds getMapBounds(Context context) {
        return MapCenter.map.getBounds();
    }


    /**
     * Until saveLoginToken has run, this returns the same value as getAndroidId.
     */
    public static String getLoginToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        return preferences.getString("loginToken", AppUtils.getAndroidId(context));
    }


    public static void initServices(Context context) {
        FirebaseApp.initializeApp(context);
        // Topic subscription runs after FirebaseApp.initializeApp, so FirebaseMessaging is used
        // only once initialization has run.
        subscribeTopics(context);
    }


    /**
     * The app counts as foreground only if a process named exactly like the package has
     * IMPORTANCE_FOREGROUND. A process running under a different name never matches.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null)
            return false;
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        // A null process list is treated as background.
        if (procInfos == null)
            return false;
        String pkgName = context.getPackageName();

        for (ActivityManager.RunningAppProcessInfo processInfo : procInfos)
            if (processInfo.importance ==
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    processInfo.processName.equals(pkgName))
                return true;

        return false;
    }

    /**
     * Returns true as soon as any network reports CONNECTED. A null context or a missing
     * connectivity service returns false.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null)
            return false;
        ConnectivityManager conMan = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan != null) {
            NetworkInfo[] netInfos = conMan.getAllNetworkInfo();
            for (NetworkInfo netInfo : netInfos)
                if (netInfo.getState() == NetworkInfo.State.CONNECTED)
                    return true;
        }
        return false;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return getVersionCode(context, packageName) > -1;
    }

    /**
     * Only the exact stored value "online" counts. A missing key and any exception both give
     * false.
     */
    public static boolean isPingOnline(Context context) {
        try {
            SharedPreferences prefs = context
                    .getSharedPreferences("NESHAN",
                            Context.MODE_PRIVATE);
            return prefs.getString("ping_state", "").equals("online");
        } catch (Exception ignore) {
            ignore.printStackTrace();
            return false;
        }
    }

    /**
     * Services are matched by fully qualified class name, and the limit passed is
     * Integer.MAX_VALUE so that no running service is left out of the check.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }

    /**
     * The token is stored under FCM_TOKEN before it is sent, so it stays saved even if sending
     * fails. Any Throwable is printed and swallowed, so callers never see an error.
     */
    public static void saveFcmToken(Context context, String token) {
        try {
            Preferences.getInstance(context).putString(Screen.General, "FCM_TOKEN", token);
            sendTokenToServer(context, token);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Scheduling happens when b is true or when the stored database version is at least 413. With
     * no stored version, the default of 0 means only b can trigger it. The intervals are 3600000
     * ms (1 hour) for job sending, 25200000 ms (7 hours) for pack handling, and 86400000 ms (24
     * hours) for user info and auto-update.
     */
    public static void scheduleJobs(Context context, boolean b) {
        if(b || 413 <= Preferences.getInstance(context).getInt(Screen.Database, "databaseVersion", 0)) {
            ActivityLauncher.scheduleService(context, JobSendingService.class, 3600000L);
            ActivityLauncher.scheduleService(context, PackHandlerService.class, 25200000L);
            ActivityLauncher.scheduleService(context, UserInfoService.class, 86400000L);
            ActivityLauncher.scheduleService(context, AutoUpdateService.class, 86400000L);
            ActivityLauncher.scheduleDatabaseImprovement(context);
        }
    }

    /**
     * Shows the same dialog as showLocationDialog, with a fixed message about turning on GPS.
     */
    public static void showGpsRequiredDialog(final Activity activity) {
        showLocationDialog(activity,
                "برای انتخاب مکان فعالی خود، باید سرویس موقعیت\u200cیابی (GPS) را روشن کنید.");
    }

    /**
     * The first button only dismisses the dialog. The second button, drawn in the theme colour,
     * opens the system location source settings and then dismisses.
     */
    public static void showLocationDialog(final Activity activity, String text) {
        new InputDialog(activity, null, text, null, null,
                new InputDialog.DialogButton("بعدا", new InputDialog.DialogActionTask() {
                    @Override
                    public void run() {
                        getDialog().dismiss();
                    }
                }),
                new InputDialog.DialogButton("تنظیمات", R.color.theme_color, new InputDialog.DialogActionTask() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The settings screen is started before the dialog is dismissed, so the
                        // activity reference is used while the dialog is still showing.
                        activity.startActivity(intent);
                        getDialog().dismiss();
                    }
                }), null);
    }


    /**
     * The first button opens Wi-Fi settings. The second, in the theme colour, opens the data
     * roaming settings screen. Each button dismisses the dialog after starting its activity.
     */
    public static void showNoInternetDialog(final Activity activity) {
        new InputDialog(activity, null, "اتصال شما به اینترنت برقرار نیست. لطفا به اینترنت متصل شوید.",
                null, null, new InputDialog.DialogButton("اینترنت وای\u200cفای", new InputDialog.DialogActionTask() {
            @Override
            public void run() {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                activity.startActivity(intent);
                getDialog().dismiss();
            }
        }), new InputDialog.DialogButton("اینترنت موبایل", R.color.theme_color,
                new InputDialog.DialogActionTask() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
                        activity.startActivity(intent);
                        getDialog().dismiss();
                    }
                }), null);
    }

    /**
     * Requests free-form speech recognition with the language tag fa-IR, and the recognized text
     * returns in onActivityResult under requestCode. On a device with no recognizer,
     * ActivityNotFoundException is caught and a short toast is shown instead.
     */
    public static void startVoiceInput(Activity activity, String prompt, int requestCode) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(activity, "عدم پشتیبانی گفتار!", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Only a success listener is attached, so a failed token fetch neither stores nor sends
     * anything.
     */
    public static void fetchFcmToken(final Context ctx) {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> saveFcmToken(ctx, token));
    }

    /**
     * Schedules MainActivity2 to open one second later through AlarmManager and then ends the
     * process with System.exit(0). The pending alarm outlives the process, and that is how the app
     * starts again.
     */
    public static void restartApp(Context context) {
        Intent mStartActivity = new Intent(context, MainActivity2.class);
        int mPendingIntentId = 1234567890;
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, ActivityLauncher.CANCEL_CURRENT_FLAG);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake a sleeping device, so the relaunch can be
        // delayed until the device wakes.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000L, mPendingIntent);
        System.exit(0);
    }

    /**
     * Both requests are sent only when the FCM token and the login token are non-empty and the
     * player id is at least 1; a player id of 0, for example, skips both. The calls run
     * asynchronously through Retrofit enqueue, and their results are not stored anywhere.
     */
    public static void sendTokenToServer(Context context, String token) {
        int playerId = UserProfile.getInstance(context).getPlayerId();
        String loginToken = getLoginToken(context);
        // The profile name is what gets passed to updateToken as the device phone value.
        String devicePhone = UserProfile.getInstance(context).getName();
        if (StringUtils.isNotEmpty(token) && StringUtils.isNotEmpty(loginToken) && playerId >= 1) {
            DatabaseHelper.getNotificationApi().sendToken(playerId, token, loginToken).enqueue(new Callback<TokenResponse>() {
                @Override
                public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                    try {
                        new StringBuilder().append("onResponse Send Token to Server: ")
                                .append(response.body() != null ? response.body().asString() : null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<TokenResponse> call, Throwable t) {
                    // A failed token upload is only printed; it is not retried.
                    t.printStackTrace();
                }
            });

            // Sends the player id, login token, the fixed value "mashhad", the profile name and
            // the FCM token, and ignores both the success and failure callbacks.
            DatabaseHelper.getUserApi().updateToken(playerId, loginToken, "mashhad", devicePhone, token).enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {

                }

                @Override
                public void onFailure(Call<ServerResponse> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Overwrites any earlier token. apply writes to disk asynchronously, but the in-memory value
     * changes at once, so getLoginToken sees the new token immediately.
     */
    public static void saveLoginToken(Context context, String token) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = sharedPreferences.edit();
        spEditor.putString("loginToken", token);
        spEditor.apply();
    }

}
