package app.busroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.RunScript;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.instruction.RouteSection;
import app.instruction.RouteSection2;
import app.routing.RouteDetails;
import app.routing.RoutingUtils;

/**
 * Offline bus and metro routing over the routing plugin's database, built from routing.sql at
 * <dataDir>/plugins/routing where the plugin is unpacked, and read back the way
 * RoutingFloatFragment does it.
 */
@RunWith(RobolectricTestRunner.class)
public class BusRouterTest {

    @Test
    public void walksToShohadaSquareAndRidesBus11() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = "jdbc:h2:" + context.getApplicationInfo().dataDir + "/plugins/routing";
        RunScript.execute(url, "db_user", "DB_PASSWORD_PLACEHOLDER", "src/main/sql/routing.sql",
                StandardCharsets.UTF_8, false);

        // From the Haram to Hashemiyeh on Vakil Abad: a walk to Shohada square, then bus 11.
        ArrayList<Object> paths = new BusRouter(context).findRoute(36.2900, 59.6116, 36.3302, 59.5098);
        String json = "{\"res\":{\"data\":" + new ObjectMapper().writeValueAsString(paths) + " , \"error\":0}}";
        RouteDetails details = RoutingUtils.parseRouteResponse(context, new JSONObject(json),
                RoutingUtils.RoutingType.ROUTING_TYPE_BUS);

        assertNotNull(details);
        List<RouteSection2> route = details.getRouteInstructions().get(0);
        assertEquals(2, route.size());
        RouteSection walk = (RouteSection) route.get(0);
        assertEquals(RouteSection.Mode.WALK, walk.mode);
        assertEquals("میدان شهدا", walk.endId);
        RouteSection bus = (RouteSection) route.get(1);
        assertEquals(RouteSection.Mode.BUS, bus.mode);
        assertTrue(bus.lineName.startsWith("11 "));
        assertEquals("میدان شهدا", bus.startId);
        assertEquals("هاشمیه", bus.endId);
        assertEquals(4, bus.stationsBetween);
        assertEquals(5, bus.getMarkers().size());
        assertNotNull(bus.getLine());
    }
}
