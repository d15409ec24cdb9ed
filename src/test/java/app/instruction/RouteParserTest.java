/*
 * Builds routing server replies by hand and feeds them to RouteParser. The text fields of a reply
 * (distances, names, durations, summaries) are Base64 of UTF-8, made with b64. The status "s",
 * bearing "b", type "t" and location "l" stay plain. carReply nests two carRoute objects, each
 * with one leg of two carStep entries. Its "p" array holds one name/price pair in its first entry
 * and nothing in its second.
 */
package app.instruction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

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
        // Uses java.util.Base64's standard alphabet with padding, over the text's UTF-8 bytes, so
        // Persian names survive the encoding.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject carStep(String name) throws JSONException {
        return new JSONObject().put("b", "N").put("ds", b64("200")).put("n", b64(name)).put("t", 1)
                .put("l", "[59.6048,36.2966]");
    }

    /** One car route: its route-wide totals, its first leg's summary and its steps. */
    static JSONObject carRoute(String summary, String seconds) throws JSONException {
        // The leg's summary is also the name of its second step, and the leg's duration equals the
        // route total.
        JSONObject leg = new JSONObject().put("ds", b64("5.4 km")).put("s", b64(summary)).put("du", b64(seconds))
                .put("st", new JSONArray().put(carStep("خیابان امام رضا")).put(carStep(summary)));
        // The route-wide "ds" is plain meters ("5400"), while the leg's "ds" is the display text
        // "5.4 km".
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
    public void carReplyWithoutOkStatusGivesNoRoute() throws Exception {
        // put replaces "s" on an otherwise complete reply, so the status is the only thing that
        // differs from a reply that parses.
        assertNull(RouteParser.parseCar(context, carReply().put("s", "NoRoute")));
    }

    /** With the first taxi option (a private taxi) chosen, the reply's data is a car route. */
    @Test
    public void privateTaxiReplyIsReadAsCarRoute() throws Exception {
        // The option text comes from resources and is turned into a key with
        // StringUtils.toPrefKey, the same way the chosen taxi option is keyed.
        String firstOption = context.getResources().getStringArray(org.zenvevex.map.traffic.mashhad.R.array.taxi_options_texts)[0];
        context.getSharedPreferences("ROUTING", Context.MODE_PRIVATE).edit()
                .putBoolean(StringUtils.toPrefKey(firstOption), true).apply();

        RouteDetails details = RouteParser.parseTaxi(context, new JSONObject().put("data", carReply()));

        assertEquals(RouteDetails.TravelMode.Car, details.getRoutingType());
        assertEquals(2, details.getRouteInstructions().size());
    }
}
