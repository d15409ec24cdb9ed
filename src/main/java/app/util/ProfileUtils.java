/*
 * Helpers around the signed-in user: three checks on UserProfile fields, a profile fetch behind a
 * cancelable progress dialog, and a full wipe of local data. loadProfile resets the static
 * cancelled flag, shows the dialog and sends the buildProfileParams map through ApiClient. Both
 * callbacks move to the UI thread through the Context, which must be an Activity. The profile
 * screen opens only if the dialog was not cancelled, and the dialog is dismissed on both success
 * and error. The flag is static, so overlapping loads share one value.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.services.PackHandlerService;

import app.data.saved.JobManager;
import app.session.UserProfile;
import app.util2.FileUtils;
import app.util2.Preferences;
import app.util2.StringUtils;
import api.ApiClient;

public class ProfileUtils
{
  /**
   * Set to true by the progress dialog's cancel listener and reset to false at the start of each
   * loadProfile.
   */
  public static boolean cancelled = false;

  public static boolean hasStoredToken(final Context context)
  {
    // True when the stored profile name is non-empty.
    return StringUtils.isNotEmpty(UserProfile.getInstance(context).getName());
  }

  public static boolean hasPendingRecords(final Context context)
  {
    // True when the stored player id is positive.
    return UserProfile.getInstance(context).getPlayerId() > 0;
  }

  public static boolean hasPendingItems(final Context context)
  {
    // True when the stored level is at least 1.
    return UserProfile.getInstance(context).getLevel() >= 1;
  }

  public static void loadProfile(final Context context, final int playerId)
  {
    cancelled = false;
    final ProgressDialog progress = new ProgressDialog(context);
    progress.setTitle(context.getString(R.string.loading_profile_title));
    progress.setMessage(context.getString(R.string.loading_profile_message));
    progress.setCanceledOnTouchOutside(false);
    // The cancel button calls cancel(), which fires the cancel listener below. The network request
    // itself keeps running.
    progress.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(org.zenvevex.map.traffic.mashhad.R.string.cancel), (dialog, which) -> dialog.cancel());
    progress.setOnCancelListener(dialog -> cancelled = true);
    progress.show();
    // A cancelled request is not aborted. Its result is simply ignored in handleProfileResponse
    // through the cancelled flag.
    ApiClient.request(buildProfileParams(context, playerId), result -> onProfileSuccess(context, progress, result), error -> onProfileError(context, progress, error));
  }

  public static Map<String, String> buildProfileParams(final Context context, final int playerId)
  {
    final Map<String, String> params = new HashMap<>();
    params.put("module", "ZurichMobileV10");
    params.put("method", "profile");
    // The "uuid" parameter carries the login token returned by AppUtils.
    params.put("uuid", AppUtils.getLoginToken(context));
    params.put("resName", "res");
    params.put("playerId", String.valueOf(playerId));
    return params;
  }

  /**
   * Casting to Activity throws ClassCastException if a non-Activity Context was passed to
   * loadProfile.
   */
  public static void onProfileSuccess(final Context context, final ProgressDialog progress, final JSONObject result)
  {
    ((Activity) context).runOnUiThread(() -> handleProfileResponse(context, result, progress));
  }

  /**
   * On error, the dialog is only dismissed; no message is shown to the user.
   */
  public static void onProfileError(final Context context, final ProgressDialog progress, final Exception error)
  {
    ((Activity) context).runOnUiThread(() -> dismissDialog(progress));
  }

  public static void handleProfileResponse(final Context context, final JSONObject result, final ProgressDialog progress)
  {
    if (!cancelled)
    {
      // The response JSON is handed to the launcher as its string form.
      ActivityLauncher.startProfileWithData(context, result.toString());
    }
    dismissDialog(progress);
  }

  public static void dismissDialog(final ProgressDialog progress)
  {
    progress.dismiss();
  }

  @SuppressLint("CommitPrefEdits")
  public static void clearUserData(final Context context)
  {
    try
    {
      // Runs the pending jobs and then waits 1.5 s before the services are stopped. Any exception
      // is printed, and the wipe continues.
      new JobManager(context).runJobs();
      Thread.sleep(1500);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    context.stopService(new Intent(context, JobSendingService.class));
    context.stopService(new Intent(context, PackHandlerService.class));

    // Clears the cache and seven named preference files, then the Preferences and UserProfile
    // singletons.
    FileUtils.clearCache(context);
    context.getSharedPreferences("ROUTING_OPTION", Context.MODE_PRIVATE).edit().clear().apply();
    context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE).edit().clear().apply();
    context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().clear().apply();
    context.getSharedPreferences("MESSAGE", Context.MODE_PRIVATE).edit().clear().apply();
    context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).edit().clear().apply();
    context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit().clear().apply();
    context.getSharedPreferences("DATABASE", Context.MODE_PRIVATE).edit().clear().apply();
    Preferences.getInstance(context).clear();
    UserProfile.getInstance(context).clearInstance();
    // The NESHAN clear was applied earlier on the same preferences, so after this write
    // app_version is the only key left in that file.
    context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putInt("app_version", 53009).apply();
  }
}
