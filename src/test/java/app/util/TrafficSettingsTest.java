package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The traffic layer refreshes every TRAFFIC_REFRESH_TIME minutes of the "SETTINGS" preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficSettingsTest {

    @Test
    public void refreshTimeDefaultsToTwoMinutes() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(2, TrafficSettings.getTrafficRefreshTime(context));

        context.getSharedPreferences("SETTINGS", 0).edit().putInt("TRAFFIC_REFRESH_TIME", 10).commit();
        assertEquals(10, TrafficSettings.getTrafficRefreshTime(context));
    }
}
