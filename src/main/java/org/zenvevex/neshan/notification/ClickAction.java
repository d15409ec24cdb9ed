/*
 * Decides what a tap on a notification does: each constant builds the Intent for its target, and
 * createPendingIntent wraps it for a Notification2. Notifications that came from FCM, or whose
 * action is neither manual nor none, go through a click-handling service that receives the action
 * name, URI and an id as extras. The others get the Intent from buildIntent, launched through a
 * task stack. buildIntent returns null when no target can be built, and that null reaches the
 * caller.
 */
package org.zenvevex.neshan.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.notification.Notification2;
import app.util.ActivityLauncher;
import app.util.AppUtils;

import org.zenvevex.neshan.activities.SplashScreenActivity;
import org.zenvevex.neshan.services.FCMClickService;
import org.zenvevex.neshan.services.NeshanNotificationClickService;

import androidx.core.app.TaskStackBuilder;

public enum ClickAction {
	open,
	intent,
	web,
	instagram,
	telegram,
	market,
	allMarket,
	comment,
	none,
	manual;

	public PendingIntent createPendingIntent(Context context, Notification2 content)
	{
		// This condition reduces to: fcmMessageId is set, or content.action is neither manual nor
		// none. Each service Intent gets the current time as its action, so it does not match an
		// earlier PendingIntent that shares request code 0.
		if (content.fcmMessageId != null || ( (content.action != manual && content.action != none ) && content.fcmMessageId == null)) {
			if (content.fcmMessageId != null) {
				Intent intent = new Intent(context, FCMClickService.class);
				intent.putExtra("action", content.action.toString());
				intent.putExtra("uri", content.actionUri);
				intent.putExtra("notification_id", content.fcmMessageId);
				intent.setAction(Long.toString(System.currentTimeMillis()));
				// An FCM notification whose action is none uses ActivityLauncher.NO_CREATE_FLAG
				// instead of ONE_SHOT_FLAG.
				return PendingIntent.getService(context, 0, intent, content.action != none ? ActivityLauncher.ONE_SHOT_FLAG : ActivityLauncher.NO_CREATE_FLAG);
			}else {
				// Local notifications with an actionable type go to the local click service, which
				// receives notificationId instead of an FCM message id.
				Intent intent = new Intent(context, NeshanNotificationClickService.class);
				intent.putExtra("action", content.action.toString());
				intent.putExtra("uri", content.actionUri);
				intent.putExtra("notification_id", content.notificationId);
				intent.setAction(Long.toString(System.currentTimeMillis()));
				return PendingIntent.getService(context, 0, intent, content.action != none ? ActivityLauncher.ONE_SHOT_FLAG : ActivityLauncher.NO_CREATE_FLAG);
			}

		}else {
			// buildIntent switches on the constant this method was called on, not on
			// content.action, so the caller's choice of constant decides the target. The none
			// constant, or manual without content.intent, returns null here.
			Intent intent = buildIntent(context, content.intent, content.actionUri);

			if (intent == null) {
				return null;
			}
			intent.putExtra("notification_id", content.notificationId);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addNextIntent(intent);
			return stackBuilder.getPendingIntent(0, app.util.ActivityLauncher.ONE_SHOT_FLAG);
		}
	}

	public Intent buildUriIntent(Context context, String actionUri)
    {
        return buildIntent(context, null, actionUri);
    }
    /**
     * Maps the constant to an Intent. open starts the splash activity, manual passes the given
     * Intent through, and the URI-based cases wrap uriString in a view Intent, or an edit Intent
     * for comment. Cases bound to one app package return null when that package is not installed,
     * as does none.
     */
    public Intent buildIntent(Context context, Intent actionIntent, String uriString) {
        Intent intent = null;
        switch (this) {
			case open:
				intent = new Intent(context, SplashScreenActivity.class); // entry of the app
				break;
            case manual:
                if(actionIntent == null)
                {
                    return null;
                }
                intent = actionIntent;
                break;

            case intent:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                break;

            case web:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uriString));
                break;

            case market:
                intent = new Intent(Intent.ACTION_VIEW);
                // Here uriString is a package id appended to a details URI, and the Intent is
                // limited to one store package.
                intent.setData(Uri.parse("bazaar://details?id=" + uriString));
                intent.setPackage("com.farsitel.bazaar");
                if (!AppUtils.isPackageInstalled(context, "com.farsitel.bazaar"))
                {
					return null;
                }
                break;

			case allMarket:
				// allMarket uses the generic market scheme with no package set, so any app that
				// handles it may open it.
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + uriString));
				break;

            case comment:
				intent = new Intent(Intent.ACTION_EDIT);
				intent.setData(Uri.parse("bazaar://details?id=" + uriString));
				intent.setPackage("com.farsitel.bazaar");

				if (!AppUtils.isPackageInstalled(context, "com.farsitel.bazaar"))
				{
					return null;
				}
				break;

			case telegram:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uriString));
                intent.setPackage("org.telegram.messenger");
                if (!AppUtils.isPackageInstalled(context, "org.telegram.messenger"))
                {
                    return null;
                }
                break;

            case instagram:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uriString));
                intent.setPackage("com.instagram.android");
                if (!AppUtils.isPackageInstalled(context, "com.instagram.android"))
                {
                    return null;
                }
                break;

            case none:
                intent = null;
                break;

        }

        return intent;
    }
}
