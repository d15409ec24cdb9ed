/*
 * Saves notifications as JSON strings in the private SharedPreferences file MESSAGE2, keyed by
 * their save time in milliseconds. Read methods parse every entry, attach its key as storeKey and
 * sort the list newest first. The mark-read methods load every entry, set read on those that match
 * and write each changed one back under its original key. Writes use apply, so they reach disk
 * asynchronously.
 */
package app.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class NotificationStore {

    public Context context;

    public NotificationStore(Context context) {
        this.context = context;
    }

    public long saveNotification(Notification2 notification) {
        // Two saves in the same millisecond produce the same key, and the second replaces the
        // first.
        long rootKey = Calendar.getInstance().getTimeInMillis();
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("MESSAGE2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(String.valueOf(rootKey), notification.toJson());
        editor.apply();
        return rootKey;
    }

    public List<Notification2> getAll2() {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("MESSAGE2", Context.MODE_PRIVATE);
        List<Notification2> notList = parseEntries(sharedPreferences.getAll(), false);
        // Sorts by descending storeKey. The comparator never returns 0, which is acceptable
        // because preference keys are unique.
        Collections.sort(notList, (n1, n2) -> {
            if (n1.storeKey > n2.storeKey) {
                return -1;
            } else {
                return 1;
            }
        });
        return notList;
    }

    public List<Notification2> getUnread() {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("MESSAGE2", Context.MODE_PRIVATE);
        List<Notification2> notList = parseEntries(sharedPreferences.getAll(), true);
        Collections.sort(notList, (n1, n2) -> {
            if (n1.storeKey > n2.storeKey) {
                return -1;
            } else {
                return 1;
            }
        });
        return notList;
    }

    public void clearAll() {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("MESSAGE2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    public void deleteByKey(Long key) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("MESSAGE2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(String.valueOf(key));
        editor.apply();
    }

    public final List<Notification2> parseEntries(Map<String, ?> allEntries, boolean unreadOnly) {
        List<Notification2> notList = new ArrayList<>();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            try {
                // An entry whose JSON fails to parse makes fromJson return null and is skipped. A
                // non-numeric key makes parseLong throw, which is caught, so that entry is skipped
                // too.
                Notification2 notification2 = new Notification2().fromJson(entry.getValue().toString());
                if (notification2 != null) {
                    // When unreadOnly is false, every parsed entry is kept; when it is true, only
                    // entries with read false are kept.
                    if (!unreadOnly || !notification2.read) {
                        notification2.storeKey = Long.parseLong(entry.getKey());
                        notList.add(notification2);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return notList;
    }

    public void markReadByNotificationId(int id) {
        List<Notification2> notList = getAll2();
        for (Notification2 notification2 : notList) {
            // Ids can repeat, so every unread entry with this id is marked, not only the first
            // one.
            if (!notification2.read && notification2.notificationId == id) {
                notification2.read = true;
                updateNotification(notification2);
            }
        }
    }

    public void markReadByFcmId(String fcmMessageId) {
        List<Notification2> notList = getAll2();
        for (Notification2 notification2 : notList) {
            // Matching ignores case. A null argument matches nothing, because
            // equalsIgnoreCase(null) returns false.
            if (!notification2.read && notification2.fcmMessageId != null && notification2.fcmMessageId.equalsIgnoreCase(fcmMessageId)) {
                notification2.read = true;
                updateNotification(notification2);
            }
        }
    }

    public void markAllRead() {
        List<Notification2> notList = getAll2();
        for (Notification2 notification2 : notList) {
            if (!notification2.read) {
                notification2.read = true;
                updateNotification(notification2);
            }
        }
    }

    public void deleteNotification(Notification2 n) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("MESSAGE2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(String.valueOf(n.storeKey));
        editor.apply();
    }

    public int countUnread() {
        int count = 0;
        // Parses and sorts the whole store just to count, so its cost grows with the number of
        // saved notifications.
        List<Notification2> notList = getAll2();
        for (Notification2 notification2 : notList) {
            if (!notification2.read) {
                count++;
            }
        }
        return count;
    }

    public final void updateNotification(Notification2 n) {
        // A storeKey of 0 means the notification was never loaded from the store, so nothing is
        // written. This avoids creating an entry under the key "0".
        if (n.storeKey != 0) {
            SharedPreferences sharedPreferences = this.context.getSharedPreferences("MESSAGE2", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(String.valueOf(n.storeKey), n.toJson());
            editor.apply();
        }
    }
}
