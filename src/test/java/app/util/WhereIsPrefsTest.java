/*
 * Checks WhereIsPrefs, a shared instance over the "WhereIs" preferences. Payloads saved per player
 * id read back as JSON, and a later save for the same player replaces the earlier one. Send times
 * stored under "send_all" and "send_<id>" read back as written, with 0 for a player that has none.
 * setUp clears the static instance so each test builds it on a fresh context.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Where-is: the last position each followed player sent, and when this user last sent his own.
 */
@RunWith(RobolectricTestRunner.class)
public class WhereIsPrefsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // the shared instance keeps the first context it was given
        WhereIsPrefs.instance = null;
    }

    private static JSONObject position(int playerId, double lng, long time) throws Exception {
        // The latitude is fixed while lng and time vary, so the test can tell which save won.
        return new JSONObject().put("playerId", playerId).put("lng", lng).put("lat", 36.3).put("time", time);
    }

    /** A player's newer position replaces the older one; other players' entries and send times stay. */
    @Test
    public void keepsTheLatestPositionPerPlayer() throws Exception {
        WhereIsPrefs prefs = WhereIsPrefs.getInstance(context);
        // The send times are written straight into the preferences, so the test checks reading
        // them alone and that payload saves leave them untouched.
        context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE).edit().putLong("send_all", 1000L).putLong("send_7", 2000L).apply();

        prefs.savePayload(7, position(7, 59.1, 10L));
        prefs.savePayload(8, position(8, 59.2, 20L));
        prefs.savePayload(7, position(7, 59.5, 30L));

        assertEquals(59.5, prefs.loadPayload(7).getDouble("lng"), 0);
        assertEquals(30L, prefs.loadPayload(7).getLong("time"));
        // A second getInstance call gives the same data, since the instance is shared.
        assertEquals(59.2, WhereIsPrefs.getInstance(context).loadPayload(8).getDouble("lng"), 0);
        assertEquals(1000L, prefs.getSendAllTime());
        assertEquals(2000L, prefs.getSendTime(7));
        assertEquals(0L, prefs.getSendTime(8));
    }
}
