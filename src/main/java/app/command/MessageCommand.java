/*
 * Wraps a notification parsed from message JSON and decides whether to show it. Messages without a
 * position are shown at once. A positioned message is shown only when the last stored device
 * position lies inside its radius. showNotification also checks the show flag and saves the
 * notification in NotificationStore when it keeps its source JSON.
 */
package app.command;

import android.content.Context;

import com.rallevia.core.MapPos;

import app.notification.Notification2;
import app.notification.NotificationStore;
import app.util.NotificationHelper;
import app.util2.GeoUtils;
import app.util2.Preferences;

import org.json.JSONObject;
import org.zenvevex.neshan.notification.WhereIsNotificationFactory;

public class MessageCommand extends CommandAction {
    public final Notification2 notification;

    public MessageCommand(Context context, JSONObject data) {
        super(context);
        this.notification = WhereIsNotificationFactory.createFromJson(context,data);
    }

    @Override
    public void execute() {
        if (notification == null) return;
        // Position-bound messages are shown only inside their radius
        if (notification.hasPosition) {
            MapPos myPos = Preferences.getInstance(context).getLastPosition();
            // With no known device position, a positioned message is dropped.
            if (myPos == null) return;

            MapPos mapPos = new MapPos(notification.x, notification.y);
            // Strictly greater, so a device exactly on the radius is not notified. Example: radius
            // 500 and distance 320 shows it.
            if (notification.radius > GeoUtils.haversineDistance(mapPos, myPos)) {
                showNotification();
            }

        } else {
            showNotification();
        }
    }

    public final void showNotification() {
        if(this.notification.show){
            if (this.notification.jsonObject != null) {
                NotificationStore store = new NotificationStore(context);
                store.saveNotification(this.notification);
            }
            NotificationHelper.notifyIfEnabled(context, this.notification);
        }
    }
}
