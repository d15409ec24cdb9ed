/*
 * Reads the traffic refresh time as an int from the SETTINGS preferences file and returns 2 when
 * the key is unset.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

@Deprecated
public class TrafficSettings {
    private final static String REFRESH_TIME = "TRAFFIC_REFRESH_TIME";

    @Deprecated
    public static int getTrafficRefreshTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        return sharedPreferences.getInt(REFRESH_TIME, 2);
    }
}
