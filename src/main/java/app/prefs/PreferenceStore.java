/*
 * Stores the sync state as an int in private shared preferences.
 */
package app.prefs;

import android.content.Context;

/**
 * The pack sync state kept in the app's preferences; 0 means nothing is pending, which is
 * stored when a sync finishes and when a new login starts over.
 */
public class PreferenceStore {

    public static void setSyncState(Context context, int state) {
        // apply saves asynchronously, so the call returns before the value reaches disk. Readers
        // must use the same file name and key.
        context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putInt("sync_state", state).apply();
    }
}
