/*
 * Builds and posts a system notification from a Notification2 through a chain of callbacks.
 * notifyIfEnabled starts the chain only when the show flag is set; loadBigPicture fetches the
 * optional background image, loadIconAndShow then fetches the optional large icon, and
 * buildAndShow assembles and posts the result. Each download step hands its decoded bitmap
 * forward, and a failed download falls back to a bundled drawable instead of stopping the chain.
 * buildAndShow picks a channel, a style and a content intent, may fold other unread text
 * notifications into one inbox view, and, for a positive priority, schedules a broadcast alarm
 * carrying the notification id and store key.
 */
package app.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.util.List;

import api.ApiClient;
import app.notification.Notification2;
import app.notification.NotificationStore;
import app.util2.StringUtils;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.notification.ClickAction;
import org.zenvevex.neshan.notification.NotificationModel;
import org.zenvevex.neshan.receiver.NotificationBroadCastReceiver;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationHelper {

    /**
     * Returns the channel id to post on, registering that channel first on Android O and later.
     * When hasImage is set it uses a separate ".silent" id with low importance, so the two
     * channels exist side by side. Below O no channel is created and the base id is returned.
     * Calling this on every post works because registering an id that already exists only updates
     * its name and description.
     */
    public static String createChannel(Context context, Notification2 newNotification) {
        String channelID = "org.zenvevex.neshan.firebase.notify";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String appName = "اعلانات";
            String appDescription = "پیام\u200cهای مهم";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            if (newNotification.hasImage) {
                channelID = channelID + ".silent";
                appName = "اعلانات بی\u200cصدا";
                appDescription = "پیام\u200cهای کم\u200cاهمیت";
                importance = NotificationManager.IMPORTANCE_LOW;
            }
            NotificationChannel channel = new NotificationChannel(channelID, appName, importance);
            channel.setDescription(appDescription);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        return channelID;
    }

    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(notificationId);
        }
    }

    /**
     * First step of the chain: a request is made only when backgroundUrl is non-empty. Otherwise
     * it goes straight to the icon step with a null background, which buildAndShow later treats as
     * a reason to downgrade bigimage and custom models to normal.
     */
    public static void loadBigPicture(final Context context, final Notification2 newNotification) {
        if (StringUtils.isNotEmpty(newNotification.backgroundUrl)) {
            ApiClient.request(ApiClient.HttpMethod.GET, newNotification.backgroundUrl, null,
                    (InputStream result) -> {
                        onBigPictureLoaded(context, newNotification, result);
                    }, (Exception result) -> {
                        onBigPictureError(context, newNotification, result);
                    });
        } else
            loadIconAndShow(context, newNotification, null);
    }

    public static void onBigPictureLoaded(Context context, Notification2 newNotification, InputStream result) {
        // decodeStream returns null when the response is not a decodable image, so a bad body acts
        // like having no background rather than using the fallback drawable.
        Bitmap background = BitmapFactory.decodeStream(result);
        loadIconAndShow(context, newNotification, background);
    }

    public static void onBigPictureError(Context context, Notification2 newNotification, Exception result) {
        // A failed request still yields a bitmap, so bigimage and custom models keep their layout
        // with the bundled header background.
        Bitmap background = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_headerback);
        loadIconAndShow(context, newNotification, background);
    }

    /**
     * Second step: the background from the first step is carried through unchanged. Without a
     * largeIconUrl, the notification's own largeIcon bitmap is used, and that may be null.
     */
    public static void loadIconAndShow(Context context, Notification2 newNotification, Bitmap background) {
        if (StringUtils.isNotEmpty(newNotification.largeIconUrl)) {
            ApiClient.request(ApiClient.HttpMethod.GET, newNotification.largeIconUrl, null,
                    (InputStream result) -> {
                        onIconLoaded(context, newNotification, background, result);
                    }, (Exception result) -> {
                        onIconError(context, newNotification, background, result);
                    });
        } else
            NotificationHelper.buildAndShow(context, newNotification, background, newNotification.largeIcon);
    }

    public static void onIconLoaded(Context context, Notification2 newNotification, Bitmap background, InputStream result) {
        // A null result here, from an undecodable body, makes a custom model fall back to normal
        // in buildAndShow.
        Bitmap icon = BitmapFactory.decodeStream(result);
        buildAndShow(context, newNotification, background, icon);
    }

    public static void onIconError(Context context, Notification2 newNotification, Bitmap background, Exception result) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        buildAndShow(context, newNotification, background, icon);
    }

    /**
     * Treats priority as a delay in minutes and asks for delivery within a 20-second window
     * centred on that delay. For example, priority 5 gives a window starting at now + 290000 ms,
     * 20000 ms long, so it ends at now + 310000 ms. The request code and target are fixed, so each
     * call yields a PendingIntent matching the previous one. AlarmManager therefore replaces any
     * alarm still pending from an earlier notification rather than adding another.
     */
    public static void scheduleAlarm(Context context, int priority, int notificationId, long storeKey) {
        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mAlarmManager == null) return;
        int alarmId = 100;
        long time = System.currentTimeMillis();
        long fiveMinsInMilli = priority * 60 * 1000;
        long fiveMinsMin = (priority * 60 - 10) * 1000;
        long fiveMinsMax = (priority * 60 + 10) * 1000;
        Intent intent = new Intent(context, NotificationBroadCastReceiver.class);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("storeID", storeKey);
        PendingIntent p = PendingIntent.getBroadcast(context, alarmId, intent, ActivityLauncher.UPDATE_CURRENT_FLAG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            // the third argument of setWindow is the length of the window, not its end time
            mAlarmManager.setWindow(0, time + fiveMinsMin, fiveMinsMax - fiveMinsMin, p);
        else
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, time + fiveMinsInMilli, p);

    }

    public static void notifyIfEnabled(Context context, Notification2 newNotification) {
        if (newNotification.show) {
            loadBigPicture(context, newNotification);
        }
    }

    /**
     * Posts under newNotification.notificationId, so a repeated id replaces the notification
     * already shown. The model field of newNotification is rewritten when bitmaps are missing, so
     * the caller's object reflects the downgraded model afterwards.
     */
    public static void buildAndShow(Context context, Notification2 newNotification, Bitmap background, Bitmap icon) {
        NotificationManagerCompat nc = NotificationManagerCompat.from(context);
        String channelID = createChannel(context, newNotification);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .setContentTitle(newNotification.title)
                .setContentText(newNotification.message)
                .setAutoCancel(true)
                ;

        if (icon != null)
            builder.setLargeIcon(icon);

        // Lollipop and later get the dedicated small icon; older releases use the launcher mipmap.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notification);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        for (NotificationCompat.Action notAction : newNotification.actions)
            builder.addAction(notAction);

        // On Android O and later the channel chosen in createChannel governs the sound, and this
        // call only takes effect on earlier releases.
        if (newNotification.hasImage) {
            builder.setSound(newNotification.imageUri);
        }
        else {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        if (newNotification.hasLed) {
            builder.setLights(newNotification.ledR, newNotification.ledG, newNotification.ledB);
        }
        // Vibration is set only for pinned notifications; the others keep the channel's default.
        if (newNotification.pinned) {
            builder.setVibrate(newNotification.vibratePattern);
        }

        NotificationCompat.InboxStyle inboxStyle = null;
        PendingIntent contentPI = null;

        // A custom layout needs both bitmaps, and bigimage needs the background. For example,
        // bigimage with a failed decode (null background) is posted as normal, which then makes it
        // eligible for inbox grouping below.
        if (newNotification.model == NotificationModel.custom && (background == null || icon == null))
            newNotification.model = NotificationModel.normal;
        if (newNotification.model == NotificationModel.bigimage && background == null)
            newNotification.model = NotificationModel.normal;

        // group other unread text notifications into an inbox-style notification
        if (newNotification.model == NotificationModel.bigtext || newNotification.model == NotificationModel.normal) {
            if (newNotification.action == ClickAction.open || newNotification.action == ClickAction.intent) {
                // Reads the store's unread list. That list may contain this notification itself,
                // which the loop skips by id.
                List<Notification2> unReaded = (new NotificationStore(context)).getUnread();
                int count = 0;
                if (unReaded.size() > 0) {
                    inboxStyle = new NotificationCompat.InboxStyle();
                    inboxStyle.setBigContentTitle("");
                    inboxStyle.addLine(newNotification.message);
                    // Only unread entries of the same kind are merged: bigtext or normal model,
                    // open or intent action. Each merged entry is cancelled, so its text appears
                    // only as a line in this notification.
                    for (Notification2 not : unReaded) {
                        if (not.notificationId == newNotification.notificationId) continue;
                        if (not.model != NotificationModel.bigtext && not.model != NotificationModel.normal) continue;
                        if (not.action != ClickAction.open && not.action != ClickAction.intent) continue;
                        count++;
                        nc.cancel(not.notificationId);
                        inboxStyle.addLine(not.message);
                    }
                    // A count of 0 means the inbox would show only this message's own line.
                    // Dropping it lets the bigtext style below apply instead.
                    if (count == 0)
                        inboxStyle = null;
                    else
                        builder.setStyle(inboxStyle);
                    if (inboxStyle != null) {
                        Intent actionIntent = new Intent(context, MainActivity2.class);
                        actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                        actionIntent.putExtra("action", "showNotification");
                        if (StringUtils.isNotEmpty(newNotification.fcmMessageId)) {
                            actionIntent.putExtra("OSID", newNotification.fcmMessageId);
                        }
                        // Because the grouped notification stands for several messages, its tap
                        // opens the main activity with action "showNotification" rather than any
                        // single notification's action. The fixed request code 999 means every
                        // grouped notification shares this PendingIntent.
                        contentPI = PendingIntent.getActivity(context, 999, actionIntent, ActivityLauncher.UPDATE_CURRENT_FLAG);
                    }
                }
            }
        }

        // With no grouping, the tap runs the pending intent that the notification's ClickAction
        // builds for it.
        PendingIntent pi = contentPI;
        if (pi == null)
            pi = newNotification.action.createPendingIntent(context, newNotification);
        builder.setContentIntent(pi);

        // The inboxStyle check keeps a bigtext style from overwriting an inbox style already set
        // above.
        if (inboxStyle == null && newNotification.model == NotificationModel.bigtext) {
            NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
            s.setBigContentTitle(newNotification.title);
            s.bigText(newNotification.message);
            builder.setStyle(s);
        } else if (newNotification.model == NotificationModel.bigimage) {
            NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle();
            s.setBigContentTitle(newNotification.title);
            s.bigPicture(background);
            s.setSummaryText(newNotification.message);
            builder.setStyle(s);
        }
        Notification notification = null;
        // bigContentView replaces only the expanded layout; the collapsed view stays the standard
        // title and text. The JELLY_BEAN check and the literal 16 below are the same API level.
        if (newNotification.model == NotificationModel.custom && newNotification.remoteViews != null) {
            notification = builder.build();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                notification.bigContentView = newNotification.remoteViews;
        } else if (newNotification.model == NotificationModel.custom) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_custom);
            remoteViews.setTextViewText(R.id.tvTitle, newNotification.title);
            // titleColor and messageColor must be strings that Color.parseColor accepts, such as
            // "#RRGGBB". Otherwise it throws, and nothing is posted.
            remoteViews.setTextColor(R.id.tvTitle, Color.parseColor(newNotification.titleColor));
            remoteViews.setTextViewText(R.id.tvContent, newNotification.message);
            remoteViews.setTextColor(R.id.tvContent, Color.parseColor(newNotification.messageColor));
            remoteViews.setImageViewBitmap(R.id.ivIcon, icon);
            remoteViews.setImageViewBitmap(R.id.ivBackground, background);
            notification = builder.build();
            if (Build.VERSION.SDK_INT >= 16)
                notification.bigContentView = remoteViews;

        }
        if (notification == null)
            notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        nc.notify(newNotification.notificationId, notification);

        // schedule alarm
        int priority = newNotification.priority;
        // A positive priority is the delay in minutes passed to scheduleAlarm, which delivers the
        // id and store key to the broadcast receiver.
        if (priority > 0) {
            int notificationId = newNotification.notificationId;
            long docId = newNotification.storeKey;
            scheduleAlarm(context, priority, notificationId, docId);
        }
    }
}
