/*
 * Lists the stored notifications and lets the user open, delete or clear them. BaseActivity's
 * hooks build the screen: initViews inflates the layout and finds the list and empty label,
 * initData opens the store, fills the list and then marks everything read, and initObservers wires
 * the buttons and the list taps. Every change to the store is followed by showNotifications, which
 * reloads the whole list. That keeps the notifications field equal to the adapter's data, which
 * the tap listeners index into by position.
 */
package org.zenvevex.neshan.activities.drawers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import app.notification.Notification2;
import app.notification.NotificationStore;
import app.ui.base.BaseActivity;

import org.zenvevex.map.traffic.mashhad.R;

/**
 * The messages kept in NotificationStore, newest first; started by
 * ActivityLauncher.startNotificationActivity. Unread ones show in bold and count as read once the
 * list has been shown. A tap runs the message's click action, a long tap deletes it.
 */
public class NotificationActivity extends BaseActivity {

    public ListView listView;
    public TextView emptyView;
    public NotificationStore store;
    public List<Notification2> notifications;

    @Override
    public void initViews() {
        setContentView(R.layout.activity_notification);
        listView = findViewById(R.id.lvMain);
        emptyView = findViewById(R.id.tvEmpty);
    }

    @Override
    public void initData() {
        store = new NotificationStore(this);
        // Loaded before markAllRead, so the list is read while the messages still carry their
        // state from before this visit.
        showNotifications();
        store.markAllRead();
    }

    @Override
    public void initObservers() {
        findViewById(R.id.ibBack).setOnClickListener(v -> finish());
        findViewById(R.id.tvClear).setOnClickListener(v -> {
            store.clearAll();
            showNotifications();
        });
        // position indexes the notifications field, which showNotifications always replaces
        // together with the adapter, so a tapped row and its message stay in step.
        listView.setOnItemClickListener((parent, view, position, id) -> openNotification(notifications.get(position)));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            confirmDelete(notifications.get(position));
            // Returning true consumes the long press, so it does not also fire as an ordinary
            // click.
            return true;
        });
    }

    public final void showNotifications() {
        // A fresh list on every call; the previous adapter is dropped and replaced rather than
        // notified of changes.
        notifications = store.getAll2();
        emptyView.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
        // Resource id 0 is never inflated, because getView always inflates row_notification
        // itself.
        listView.setAdapter(new ArrayAdapter<Notification2>(this, 0, notifications) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when the list hands one back and inflates only for new
                // rows.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.row_notification, parent, false);
                Notification2 notification = getItem(position);
                TextView title = row.findViewById(R.id.tvTitle);
                title.setText(notification.title);
                // The typeface is set both ways because a recycled row may still be bold from an
                // unread message.
                title.setTypeface(null, notification.read ? Typeface.NORMAL : Typeface.BOLD);
                ((TextView) row.findViewById(R.id.tvContent)).setText(notification.message);
                ((TextView) row.findViewById(R.id.tvDate)).setText(notification.date);
                return row;
            }
        });
    }

    /**
     * Does what a tap on the shown notification does: opens the app, a link, a store page ...;
     * nothing for a message without an action.
     */
    public final void openNotification(Notification2 notification) {
        // The message's action type builds the intent from its stored intent text and action URI.
        Intent intent = notification.action.buildIntent(this, notification.intent, notification.actionUri);
        if (intent == null)
            return;
        // No installed app may handle the link or store page; the exception is only logged, so the
        // tap then does nothing instead of crashing.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public final void confirmDelete(Notification2 notification) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.notification_delete_message)
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    // Delete first, then reload, so the positions the listeners use match the
                    // shortened list.
                    store.deleteNotification(notification);
                    showNotifications();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
