/*
 * Reacts to a broadcast carrying a map position. For a user with a player id and a level above 1,
 * it fetches point errors near that spot and posts one notification inviting a review of them.
 * When there are no errors, it invites a review of nearby points instead. Tapping opens the splash
 * screen with a target screen and an entity list as extras, and a second button sends
 * approveTransparentPointDismiss to NeshanNotificationService under id 50.
 */
package org.zenvevex.neshan.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.rallevia.core.MapPos;

import app.model2.PointError;
import app.notification.NotificationBuilder;
import app.session.UserProfile;
import app.util.AppUtils;
import app.util.NotificationHelper;
import app.util2.NearbyPointFinder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.SplashScreenActivity;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import database.DatabaseHelper;

public class StopDetectedApproveNotification extends BroadcastReceiver {
    public final void scheduleSnooze(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.HOUR, 60);

    }

    public final void showNotification(Context context, double x, double y, ArrayList<PointError> entities) {
        // Server errors take precedence: a non-empty list is passed on as it is. Otherwise, ids of
        // points near (x, y) come from NearbyPointFinder.
        final boolean forMapError = (entities != null && entities.size() != 0);
        final ArrayList<Integer> pointIds;
        final int count;
        if(forMapError)
        {
           pointIds = null;
           count = entities.size();
        }
        else {

            pointIds = NearbyPointFinder.findNearbyPointIds(context, new MapPos(x, y));
            count = pointIds.size();
        }

        // Nothing is posted when neither source yields an item, for example an empty error list
        // and no nearby points.
        if (count > 0) {

            Intent intent = new Intent(context, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            intent.putExtra("action", "open");
            if(forMapError) {
                // Error entities travel as parcelables for the error review screen, and point ids
                // go as an integer list for the submission screen. The target extra names which
                // screen the splash activity should open.
                intent.putParcelableArrayListExtra("entity_list", entities);
                intent.putExtra("target", "PointErrorReviewActivity");
            }
            else {
                intent.putExtra("entity_list", pointIds);
                intent.putExtra("target", "PointSubmissionActivity");
            }
            intent.putExtra("isStopDetectApprovePoint", true);
            intent.putExtra("X", x);
            intent.putExtra("Y", y);
            PendingIntent dismissIntent =
                    NeshanNotificationService.ServiceAction.approveTransparentPointDismiss.createPendingIntent(context, 50, null);
            NotificationCompat.Action ignoreItem =
                    new NotificationCompat.Action(R.drawable.ic_action_close, context.getString(R.string.notification_not_show_till_some_hours), dismissIntent);


            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(intent);

            // The same Intent backs both the open-review button and, through setIntent, the main
            // tap on the notification.
            PendingIntent openReviewPending = stackBuilder.getPendingIntent(0, app.util.ActivityLauncher.ONE_SHOT_FLAG);

            NotificationCompat.Action openReview =
                    new NotificationCompat.Action(R.drawable.ic_action_done, context.getString(R.string.notification_open_review), openReviewPending);


            // The fixed id 50 is shared with the dismiss PendingIntent above and with the id check
            // in NeshanNotificationService.onHandleIntent.
            int notificationId = 50;
            NotificationHelper.notifyIfEnabled(context,
                    new NotificationBuilder(context.getString(R.string.notification_transparent_approve_title), context.getString(R.string.notification_transparent_approve_desc))
                            .addAction(ignoreItem)
                            .addAction(openReview)
                            .setNotificationId(notificationId)
                            .setImageUri(Uri.parse("android.resource://" + context.getPackageName() + "/2131689478"))
                            .setLed(R.color.theme_color, 350, 350)
                            .setIntent(intent)
                            .setPriority(60)
                            .build());
            scheduleSnooze(context);
        }

    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Coordinates default to 0 when the broadcast does not carry them.
        final double x = intent.getDoubleExtra("X", 0);
        final double y = intent.getDoubleExtra("Y", 0);
        UserProfile user = UserProfile.getInstance(context);
        // Users with no player id, or at level 1 or below, trigger no request and no notification.
        if (user.getPlayerId() > 0 && user.getLevel() > 1) {
            DatabaseHelper.pointApi().getPointErrors(AppUtils.getLoginToken(context), x, y).enqueue(new Callback<ArrayList<PointError>>() {
                @Override
                public void onResponse(Call<ArrayList<PointError>> call, Response<ArrayList<PointError>> response) {
                    // A null body and a failed call both fall back to the nearby-point path.
                    if (response != null && response.body() != null) {
                        showNotification(context, x, y, response.body());
                    } else {
                        showNotification(context, x, y, null);
                    }
                }
                @Override
                public void onFailure(Call<ArrayList<PointError>> call, Throwable t) {
                    t.printStackTrace();
                    showNotification(context, x, y, null);
                }
            });
        }
    }
}
