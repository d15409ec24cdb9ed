/*
 * Receives Firebase Cloud Messaging pushes and turns data payloads into Notification2 objects to
 * show. A notification with a position is shown only when the last stored position lies inside its
 * radius. The service also stores a refreshed FCM token and sends it to the server.
 */
package org.zenvevex.neshan.notification;

import android.content.Context;

import com.rallevia.core.MapPos;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.map.geo.Screen;
import app.notification.Notification2;
import app.notification.NotificationStore;
import app.util.AppUtils;
import app.util.NotificationHelper;
import app.util2.GeoUtils;
import app.util2.Preferences;

import java.util.List;

import org.json.JSONObject;

public class FCMReceiverService extends FirebaseMessagingService {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		super.onMessageReceived(remoteMessage);
		// Any failure, including malformed JSON in the payload, is printed and not rethrown.
		try {
			String messageId = remoteMessage.getMessageId();
			// Messages without a data payload are ignored. The FCM message id is attached so a
			// later tap is routed through the FCM click service.
			if (remoteMessage.getData().size() != 0) {
				Notification2 notification = WhereIsNotificationFactory.createFromJson(getBaseContext(), new JSONObject(remoteMessage.getData()));
				if (notification != null) {
					notification.fcmMessageId = messageId;
					if (notification.hasPosition) {
						handleNearbyNotification(notification);
					} else {
						saveAndShow(getBaseContext(), notification);
					}
				}
			}

		} catch (Throwable e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onNewToken(String token) {
		new StringBuilder().append("onNewToken: ").append(token);
		try{
			Preferences.getInstance(getApplicationContext()).putString(Screen.General, "FCM_TOKEN", token);
			AppUtils.sendTokenToServer(getApplicationContext(), token);
		}catch (Throwable t){
		}

	}

	public final void handleNearbyNotification(Notification2 notification) {
		Preferences pref = Preferences.getInstance(getApplicationContext());
		MapPos lastPos = pref.getLastPosition();
		// Without a stored last position, a positioned notification is dropped.
		if (lastPos != null) {
			showIfWithinRadius(notification, lastPos);
		}
	}

	public final void showIfWithinRadius(Notification2 notification, MapPos curPosition) {
		if (curPosition != null) {
			MapPos point = new MapPos(notification.x, notification.y);
			// Shown only when the haversine distance from point (x, y) to the current position is
			// strictly less than radius. For example, a radius of 500 with a distance of exactly
			// 500 shows nothing.
			if (notification.radius > GeoUtils.haversineDistance(point, curPosition)) {
				saveAndShow(getBaseContext(), notification);
			}
		}
	}


	public final void saveAndShow(Context context, Notification2 notification) {
		// Notifications carrying JSON are checked against the stored ones for equal message, title
		// and date. Only new ones are saved, receiving their store key, and then shown.
		// Notifications without JSON are shown without being stored.
		if (notification.jsonObject != null) {
			List<Notification2> notif = new NotificationStore(context).getAll2();
				boolean sendNotification = true;
			for (Notification2 oldNote : notif) {
				if (oldNote.message.equals(notification.message) &&
						oldNote.title.equals(notification.title) &&
						oldNote.date.equals(notification.date)) {
					sendNotification = false;
					break;
				}
			}
			if (sendNotification) {
				notification.storeKey = new NotificationStore(context).saveNotification(notification);
				NotificationHelper.notifyIfEnabled(context, notification);
			}
		} else {
			NotificationHelper.notifyIfEnabled(context, notification);
		}
	}
}
