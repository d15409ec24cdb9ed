/*
 * Builds a reply whose "res" has error 1 and a message array, and passes it to
 * RoutingUtils.parseRouteResponse as a car route. It checks that the result is null and that the
 * first message's text was shown as a toast, read back through ShadowToast.
 */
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

/**
 * How a routing reply's envelope ({"res": {"error", "data", ...}}) is read when the server refuses.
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
}
