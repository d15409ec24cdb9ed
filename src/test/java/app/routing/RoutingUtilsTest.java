package app.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.instruction.RouteParserTest;

/**
 * How a routing reply's envelope ({"res": {"error", "data", ...}}) is read for each routing type.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serverErrorShowsItsMessageAndGivesNoRoute() throws Exception {
        JSONObject reply = new JSONObject().put("res", new JSONObject().put("error", 1)
                .put("message", new JSONArray().put(new JSONObject().put("text", "مبدا خارج از محدوده است"))));

        assertNull(RoutingUtils.parseRouteResponse(context, reply, RoutingUtils.RoutingType.ROUTING_TYPE_CAR));
        assertEquals("مبدا خارج از محدوده است", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineCarRouteIsReadFromTheResObjectItself() throws Exception {
        JSONObject res = RouteParserTest.carReply().put("error", 0).put("offline", true);

        RouteDetails offline = RoutingUtils.parseRouteResponse(context, new JSONObject().put("res", res),
                RoutingUtils.RoutingType.ROUTING_TYPE_CAR);
        assertEquals(RouteDetails.TravelMode.Car, offline.getRoutingType());
        assertEquals(2, offline.getRouteInstructions().size());

        // Online, the same fields are looked for under "data" and are not there.
        res.put("offline", false);
        assertNull(RoutingUtils.parseRouteResponse(context, new JSONObject().put("res", res),
                RoutingUtils.RoutingType.ROUTING_TYPE_CAR));
    }

    @Test
    public void walkingRouteIsReadAsCarReply() throws Exception {
        JSONObject reply = new JSONObject().put("res", new JSONObject().put("error", 0)
                .put("data", RouteParserTest.carReply()));

        RouteDetails walk = RoutingUtils.parseRouteResponse(context, reply, RoutingUtils.RoutingType.ROUTING_TYPE_WALK);
        assertEquals(RouteDetails.TravelMode.Car, walk.getRoutingType());
    }
}
