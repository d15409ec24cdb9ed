/*
 * Stores one JSON payload per integer profile in the private "WhereIs" shared preferences, keyed
 * by the profile number as text. It also reads send times stored under "send_<profile>" and
 * "send_all". One instance is cached lazily in a static field and keeps the first context it was
 * given.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.StringUtils;

public class WhereIsPrefs {

    public static WhereIsPrefs instance = null;

    public final Context context;

    public WhereIsPrefs(Context context) {
        this.context = context;
    }

    public static WhereIsPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new WhereIsPrefs(context);
        }
        return instance;
    }

    public void savePayload(int profile, JSONObject data) {
        // Every key is scanned. Keys that are not integers, such as "send_all", make
        // Integer.valueOf throw, which is printed and skipped. A matching profile key is removed
        // before the new value is written.
        for (Map.Entry<String, ?> e : context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE).getAll().entrySet()) {
            try {
                if (Integer.valueOf(e.getKey()) == profile)
                    removePayload(profile);
            } catch (Exception eE) {
                eE.printStackTrace();
            }
        }
        SharedPreferences prefs = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(String.valueOf(profile), data.toString());
        editor.apply();
    }

    public long getSendTime(int profile) {
        SharedPreferences prefs = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
        // Returns 0 when no time has been stored for the profile.
        return prefs.getLong("send_" + profile, 0);
    }

    public long getSendAllTime() {
        SharedPreferences prefs = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
        return prefs.getLong("send_all", 0);
    }

    public JSONObject loadPayload(int profile) throws JSONException {
        SharedPreferences prefs = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
        String s = prefs.getString(String.valueOf(profile), null);
        // An absent or empty string gives null; text that is not valid JSON throws JSONException.
        return StringUtils.isNotEmpty(s) ? new JSONObject(s) : null;
    }

    public final void removePayload(int profile) {
        SharedPreferences prefs = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(String.valueOf(profile));
        editor.apply();
    }
}
