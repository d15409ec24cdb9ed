/*
 * Drives the navigator service with a real routing answer and simulated GPS fixes. A car route is
 * fetched from the local server before each test and passed in the start intent together with the
 * projected destination. The service is then built and started under Robolectric, and fixes are
 * fed straight into its first location listener. Reroutes are counted from the
 * "navigatorBroadcast" intents the application has sent, so the count covers every such broadcast
 * since the test began.
 */
package navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.rallevia.core.MapPos;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.services.navigator.MashhadNavigatorService;

import api.ApiClient;
import server.ApiServer;

/**
 * How the navigator follows the driver along a car route of the routing server: a fix far off
 * the route asks for a new one (at most once in 5 s), reaching the destination ends navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigatorServiceTest {

    /** Along Khayaban-e Imam Reza, some 1.8 km. */
    static final double FROM_LNG = 59.5960, FROM_LAT = 36.2800, TO_LNG = 59.6140, TO_LAT = 36.2878;

    private final Context context = RuntimeEnvironment.getApplication();
    private NavigatorService navigator;

    @BeforeClass
    public static void localServer() throws Exception {
        ApiServer.pointAppHere();
    }

    /** The server's car route between the two ends, as the routing panel hands it to the navigator. */
    private static String carRoute() throws InterruptedException {
        Map<String, String> params = new HashMap<>();
        params.put("p1[lng]", String.valueOf(FROM_LNG));
        params.put("p1[lat]", String.valueOf(FROM_LAT));
        params.put("p2[lng]", String.valueOf(TO_LNG));
        params.put("p2[lat]", String.valueOf(TO_LAT));
        params.put("resName", "res");
        params.put("method", "getCarRoute");
        params.put("module", "NativeV5");
        // The callback may run on another thread or on the main looper, so the answer goes into a
        // one-slot array that the lambda can write and the loop below polls.
        JSONObject[] answer = new JSONObject[1];
        ApiClient.fetchRoute(params, json -> answer[0] = json, Throwable::printStackTrace);
        // Polls for up to 20 s of real time, idling the main looper every 10 ms so an answer
        // posted to it gets delivered; a missing answer fails at assertNotNull.
        for (long end = System.currentTimeMillis() + 20000; answer[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(answer[0]);
        return answer[0].toString();
    }

    @Before
    public void startNavigator() throws Exception {
        // toX and toY carry the destination in Web Mercator coordinates, not in longitude and
        // latitude.
        MapPos to = MapView.webMercatorProjection.fromWgs84(new MapPos(TO_LNG, TO_LAT));
        Intent start = new Intent(context, MashhadNavigatorService.class)
                .putExtra("toX", to.getX()).putExtra("toY", to.getY()).putExtra("to", "خیابان امام رضا")
                .putExtra("index", 0).putExtra("route", carRoute())
                .putExtra("zone", new String[]{"traffic_zone", "odd_even"}).putExtra("zoneName", new String[]{"طرح ترافیک", "طرح زوج و فرد"});
        navigator = Robolectric.buildService(MashhadNavigatorService.class, start).create().startCommand(0, 1).get();
        // The route answer must give exactly one drawn line.
        assertEquals(1, navigator.lines.size());
    }

    /** A GPS fix at a fraction of the way along the route, moved north by the given degrees, at 12 m/s. */
    private void fix(double along, double north) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // along = 0 is the start and 1 is the destination, interpolated linearly in degrees; north
        // adds latitude, and 0.003° is roughly 330 m.
        location.setLongitude(FROM_LNG + along * (TO_LNG - FROM_LNG));
        location.setLatitude(FROM_LAT + along * (TO_LAT - FROM_LAT) + north);
        location.setAccuracy(5);
        location.setSpeed(12);
        // The fix is handed to the first listener directly, so no location provider is involved.
        navigator.locationListeners[0].onLocationChanged(location);
    }

    /** How often the navigator has shown "rerouting" (it does when it asks for a new route). */
    private int reroutes() {
        int count = 0;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("navigatorBroadcast".equals(sent.getAction()) && "location".equals(sent.getStringExtra("action"))
                    && "مسیریابی مجدد.".equals(sent.getStringExtra("location")))
                count++;
        return count;
    }

    @Test
    public void fixFarFromTheRouteAsksForANewOneAtMostOnceInFiveSeconds() {
        // Fixes on the route itself, at 10% and 12% of the way, give no reroute.
        fix(0.1, 0);
        fix(0.12, 0);
        assertEquals(0, reroutes());

        // Two fixes about 330 m north of the route follow each other with no time between them, so
        // only the first may ask for a new route.
        fix(0.14, 0.003);
        assertEquals(1, reroutes());
        fix(0.16, 0.003);
        assertEquals(1, reroutes());
    }

    @Test
    public void reachingTheDestinationEndsNavigation() {
        // Fixes every 2.5% of the way up to 95%, about 90 m short of the end, keep the service
        // running.
        for (int i = 1; i <= 38; i++)
            fix(i / 40.0, 0);
        assertFalse(shadowOf(navigator).isStoppedBySelf());

        // At 99.5%, some 9 m from the end, the service stops itself; having never left the route,
        // it has not rerouted.
        fix(0.995, 0);
        assertTrue(shadowOf(navigator).isStoppedBySelf());
        assertEquals(0, reroutes());
    }
}
