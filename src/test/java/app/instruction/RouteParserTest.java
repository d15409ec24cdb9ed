package app.instruction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.routing.RouteDetails;
import app.util2.StringUtils;

/**
 * The routing server's car and taxi replies as RouteParser reads them into RouteDetails.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteParserTest {

    private final Context context = RuntimeEnvironment.getApplication();

    static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject carStep(String name) throws JSONException {
        return new JSONObject().put("b", "N").put("ds", b64("200")).put("n", b64(name)).put("t", 1)
                .put("l", "[59.6048,36.2966]");
    }

    /** One car route: its route-wide totals, its first leg's summary and its steps. */
    static JSONObject carRoute(String summary, String seconds) throws JSONException {
        JSONObject leg = new JSONObject().put("ds", b64("5.4 km")).put("s", b64(summary)).put("du", b64(seconds))
                .put("st", new JSONArray().put(carStep("خیابان امام رضا")).put(carStep(summary)));
        return new JSONObject().put("du", b64(seconds)).put("ds", b64("5400")).put("lg", new JSONArray().put(leg));
    }

    public static JSONObject carReply() throws JSONException {
        return new JSONObject().put("s", "Ok")
                .put("r", new JSONArray().put(carRoute("بلوار وکیل آباد", "600")).put(carRoute("بلوار سجاد", "720")))
                .put("p", new JSONArray()
                        .put(new JSONArray().put(new JSONArray().put(b64("طرح-ترافیک")).put(b64("45000"))))
                        .put(new JSONArray()))
                .put("n", true);
    }

    @Test
    public void carReplyIsDecodedRouteByRoute() throws Exception {
        RouteDetails details = RouteParser.parseCar(context, carReply());

        assertEquals(RouteDetails.TravelMode.Car, details.getRoutingType());
        assertEquals(2, details.getRouteInstructions().size());
        assertArrayEquals(new String[]{"بلوار وکیل آباد", "بلوار سجاد"}, details.summery);
        assertEquals("5.4 km", details.distance[1]);
        assertTrue(details.isNavigator());

        // Route-wide totals go to the first step of each route only.
        List<RouteSection2> first = details.getRouteInstructions().get(0);
        assertEquals("600", ((CarInstruction) first.get(0)).getTotalDuration());
        assertEquals("5400", ((CarInstruction) first.get(0)).getTotalDistance());
        assertNull(((CarInstruction) first.get(1)).getTotalDuration());
        assertEquals("بلوار وکیل آباد", ((CarInstruction) first.get(1)).name);
        assertEquals(1, first.get(1).getMarkers().size());

        // Each route's price rows are decoded pairs.
        assertArrayEquals(new String[]{"طرح-ترافیک", "45000"}, details.getPrices().get(0).get(0));
        assertEquals(0, details.getPrices().get(1).size());
    }

    @Test
    public void carReplyWithoutOkStatusGivesNoRoute() throws Exception {
        assertNull(RouteParser.parseCar(context, carReply().put("s", "NoRoute")));
    }

    static JSONObject place(String name, double lat, double lng) throws JSONException {
        return new JSONObject().put("lat", lat).put("lng", lng).put("metadata", new JSONObject().put("name", name));
    }

    static JSONObject taxiReply() throws JSONException {
        JSONObject walk = new JSONObject().put("type", "walk").put("dist", 149.6)
                .put("end", place("ایستگاه تاکسی شهدا", 36.2968, 59.6040));
        JSONObject path = new JSONObject()
                .put("metadata", new JSONObject().put("name", "شهدا - احمدآباد").put("strokeColor", "#FFA200"))
                .put("path", new JSONArray().put(new JSONObject().put("lat", 36.2968).put("lng", 59.6040))
                        .put(new JSONObject().put("lat", 36.3040).put("lng", 59.5731)))
                .put("price", new JSONArray().put(new JSONArray().put("کرایه").put("15000")));
        JSONObject taxi = new JSONObject().put("type", "taxi").put("travel_time", 12)
                .put("path", new JSONObject().put("list", new JSONArray().put(path)))
                .put("start", place("میدان شهدا", 36.2968, 59.6040))
                .put("end", place("احمدآباد", 36.3040, 59.5731));
        return new JSONObject().put("data", new JSONArray().put(new JSONArray().put(walk).put(taxi)));
    }

    @Test
    public void taxiReplyGivesWalkAndTaxiSectionsWithFares() throws Exception {
        RouteDetails details = RouteParser.parseTaxi(context, taxiReply());

        assertEquals(RouteDetails.TravelMode.Taxi, details.getRoutingType());
        List<RouteSection2> route = details.getRouteInstructions().get(0);
        assertEquals(2, route.size());
        TaxiSection walk = (TaxiSection) route.get(0);
        assertEquals(TaxiSection.TaxiMode.WALK, walk.mode);
        assertEquals(150, walk.distance);
        TaxiSection taxi = (TaxiSection) route.get(1);
        assertEquals("شهدا - احمدآباد", taxi.routeName);
        assertEquals(12.0, taxi.getTravelTime(), 0);
        assertEquals("15000", taxi.getPrices().get(0).value);
        assertEquals(2, taxi.getMarkers().size());
        assertEquals(2, taxi.getLine().getPoses().size());
    }

    /** With the first taxi option (a private taxi) chosen, the reply's data is a car route. */
    @Test
    public void privateTaxiReplyIsReadAsCarRoute() throws Exception {
        String firstOption = context.getResources().getStringArray(org.zenvevex.map.traffic.mashhad.R.array.taxi_options_texts)[0];
        context.getSharedPreferences("ROUTING", Context.MODE_PRIVATE).edit()
                .putBoolean(StringUtils.toPrefKey(firstOption), true).apply();

        RouteDetails details = RouteParser.parseTaxi(context, new JSONObject().put("data", carReply()));

        assertEquals(RouteDetails.TravelMode.Car, details.getRoutingType());
        assertEquals(2, details.getRouteInstructions().size());
    }
}
