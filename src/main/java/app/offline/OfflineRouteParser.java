/*
 * Turns an offline car-route reply into RouteDetails by handing it to the shared car route parser.
 */
package app.offline;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.instruction.RouteParser;
import app.routing.RouteDetails;

/**
 * Reads a car route that was found offline. Such a reply carries the route fields ("s", "r",
 * "p", "n") in the res object itself, next to its "offline" flag, instead of under "data".
 */
public class OfflineRouteParser {
    public RouteDetails parseOfflineRoute(Context context, JSONObject res) throws JSONException {
        // The reply itself, not a nested object, goes to parseCar, and any JSONException from it
        // propagates to the caller.
        return RouteParser.parseCar(context, res);
    }
}
