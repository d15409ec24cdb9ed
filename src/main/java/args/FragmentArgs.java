/*
 * Each method builds a fresh Bundle under fixed key names that the receiving panel reads; nothing
 * is shared or kept between calls. Positions go in as separate X and Y doubles. The routing and
 * navigator bundles use the same FROM/TO keys, so both panels read the ends the same way. Optional
 * values are left out rather than stored as null; titles are the exception and are always put.
 */
package args;

import android.content.Context;
import android.os.Bundle;

import com.rallevia.core.MapPos;

import org.json.JSONObject;
import org.zenvevex.map.traffic.mashhad.R;

/**
 * The argument bundles the main screen's panels are opened with, under the keys each panel reads
 * (search, nearby, routing, the point chooser and the navigator). Positions are map (web
 * mercator) coordinates.
 */
public class FragmentArgs {

    /**
     * The search panel; the flags are read in this order by SearchFragment.
     */
    public static Bundle searchArgs(boolean showSearchBar, boolean showChooseOnMap, boolean showMyLocation, boolean showStoreRoute,
                                    boolean showAdditionalOption, boolean loadPersonalPoint, boolean loadHistory, boolean openSpeechCommand) {
        // Each flag goes under its parameter's name; a key that is missing reads as false from a
        // Bundle.
        Bundle bundle = new Bundle();
        bundle.putBoolean("showSearchBar", showSearchBar);
        bundle.putBoolean("showChooseOnMap", showChooseOnMap);
        bundle.putBoolean("showMyLocation", showMyLocation);
        bundle.putBoolean("showStoreRoute", showStoreRoute);
        bundle.putBoolean("showAdditionalOption", showAdditionalOption);
        bundle.putBoolean("loadPersonalPoint", loadPersonalPoint);
        bundle.putBoolean("loadHistory", loadHistory);
        bundle.putBoolean("openSpeechCommand", openSpeechCommand);
        return bundle;
    }

    /**
     * The main search: its bar, the result filters, personal places and history.
     */
    public static Bundle searchArgs() {
        return voiceSearchArgs(false);
    }

    /**
     * The main search, listening for speech at once when asked to.
     */
    public static Bundle voiceSearchArgs(boolean openSpeechCommand) {
        // The search bar, extra options, personal places and history are on; choose-on-map, my
        // location and store route are off.
        return searchArgs(true, false, false, false, true, true, true, openSpeechCommand);
    }

    /**
     * Places around a position, optionally only those matching a word, or public transport
     * first.
     */
    public static Bundle nearbyArgs(MapPos center, String key, boolean publicTransport) {
        Bundle bundle = new Bundle();
        // Without a center no x or y key is written, so the panel must check for those keys rather
        // than read 0.
        if (center != null) {
            bundle.putDouble("x", center.getX());
            bundle.putDouble("y", center.getY());
        }
        if (key != null) {
            bundle.putString("key", key);
        }
        bundle.putBoolean("publicTransport", publicTransport);
        return bundle;
    }

    /**
     * The grave search takes no arguments.
     */
    public static Bundle forGraveSearch() {
        return new Bundle();
    }

    /**
     * Routing between two points; when the route starts at the user's location (and it is known)
     * the origin is that location, titled as such.
     */
    public static Bundle routingArgs(Context context, MapPos myLocation, MapPos from, String fromTitle, MapPos to, String toTitle, boolean fromMyLocation) {
        // With fromMyLocation set but no known location, the given origin and title are kept.
        if (fromMyLocation && myLocation != null) {
            from = myLocation;
            fromTitle = context.getString(R.string.your_location);
        }
        Bundle bundle = new Bundle();
        // A missing end leaves its coordinate keys out, while its title, even when null, is still
        // put.
        if (from != null) {
            bundle.putDouble("FROM_X", from.getX());
            bundle.putDouble("FROM_Y", from.getY());
        }
        bundle.putString("FROM", fromTitle);
        if (to != null) {
            bundle.putDouble("TO_X", to.getX());
            bundle.putDouble("TO_Y", to.getY());
        }
        bundle.putString("TO", toTitle);
        return bundle;
    }

    /**
     * The point chooser: its title and the marker it shows (0 keeps the default).
     */
    public static Bundle chooserArgs(String title, int marker) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        // Always put, so 0 reaches the chooser as an explicit value.
        bundle.putInt("marker", marker);
        return bundle;
    }

    /**
     * The navigator on a chosen route (its JSON and the index of the chosen alternative).
     */
    public static Bundle navigatorRouteArgs(MapPos from, String fromTitle, MapPos to, String toTitle, JSONObject route, int index) {
        Bundle bundle = new Bundle();
        // Unlike routingArgs, both ends and the route must be non-null; a null throws
        // NullPointerException.
        bundle.putDouble("FROM_X", from.getX());
        bundle.putDouble("FROM_Y", from.getY());
        bundle.putString("FROM", fromTitle);
        bundle.putDouble("TO_X", to.getX());
        bundle.putDouble("TO_Y", to.getY());
        bundle.putString("TO", toTitle);
        // The route travels as JSON text, so the panel has to parse it again.
        bundle.putString("ROUTE", route.toString());
        bundle.putInt("INDEX", index);
        return bundle;
    }

    /**
     * The navigator that is already running, restored from its saved state.
     */
    public static Bundle navigatorArgs() {
        Bundle bundle = new Bundle();
        // Only this flag is set; no route and no ends are passed.
        bundle.putBoolean("LOAD_OLD", true);
        return bundle;
    }
}
