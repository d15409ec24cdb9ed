package server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.rallevia.core.MapPos;
import com.rallevia.core.MapPosVector;
import com.rallevia.projections.EPSG3857;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import api.ApiClient;
import app.instruction.CarInstruction;
import app.instruction.RouteSection2;
import app.routing.RouteDetails;
import app.routing.RoutingUtils;

/**
 * The routing job's car route, asked through the app's HTTP helper from the stand-in server, runs
 * between the asked points and charges the traffic zones it crosses that the options don't avoid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiServerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private JSONObject answer;
    private Exception error;

    @After
    public void forgetServer() {
        System.clearProperty(ApiClient.BASE_URL_PROPERTY);
    }

    @Test
    public void carRouteRunsBetweenTheAskedPointsWithTheZonesNotAvoided() throws Exception {
        System.setProperty(ApiClient.BASE_URL_PROPERTY, ApiServer.start());
        // the request RoutingFloatFragment.buildRouteParams makes: Golestan restaurant to the shrine
        Map<String, String> params = new HashMap<>();
        params.put("p1[lng]", "59.5812");
        params.put("p1[lat]", "36.299");
        params.put("p2[lng]", "59.6118");
        params.put("p2[lat]", "36.2898");
        params.put("uuid", "test-device");
        params.put("resName", "res");
        params.put("method", "getCarRoute");
        params.put("avoidTrafficZone", "1");
        params.put("avoidOddEvenZone", "0");
        params.put("module", "NativeV5");

        ApiClient.requestRoute(context, params, json -> answer = json, e -> error = e);
        for (long end = System.currentTimeMillis() + 20000; answer == null && error == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(String.valueOf(error), answer);

        RouteDetails route = RoutingUtils.parseRouteResponse(context, answer, RoutingUtils.RoutingType.ROUTING_TYPE_CAR);
        EPSG3857 projection = new EPSG3857();
        MapPos from = projection.fromWgs84(new MapPos(59.5812, 36.299)), to = projection.fromWgs84(new MapPos(59.6118, 36.2898));
        List<RouteSection2> steps = route.getRouteInstructions().get(0);
        assertNear(from, steps.get(0).getMarkers().get(0).getGeometry().getCenterPos());
        assertNear(to, steps.get(steps.size() - 1).getMarkers().get(0).getGeometry().getCenterPos());
        MapPosVector line = ((CarInstruction) steps.get(0)).getLine().getPoses();
        assertNear(from, line.get(0));
        assertNear(to, line.get((int) line.size() - 1));
        assertTrue(route.isNavigator());
        // the traffic zone is avoided by the options; the odd-even zone it crosses is charged
        assertEquals(1, route.getPrices().get(0).size());
        assertArrayEquals(new String[]{"عوارض-طرح زوج و فرد", "25000"}, route.getPrices().get(0).get(0));
    }

    /** Within 2 m: the route's line carries five decimals of a degree. */
    private static void assertNear(MapPos expected, MapPos actual) {
        assertEquals(expected.getX(), actual.getX(), 2);
        assertEquals(expected.getY(), actual.getY(), 2);
    }
}
