/*
 * Robolectric tests that drive the main activity through routing jobs against a local server. The
 * server is chosen once per class, and process state is reset before each test. Helpers stack on
 * UserSteps: routeOnMap opens the routing panel and picks both ends on the map, chooseType
 * switches the means of travel, and awaitNewRoute polls until the panel holds a different
 * RouteDetails object and has settled on a result or an error. Every test launches the app and
 * pings the server before asking for a route. The offline test swaps the api.base.url system
 * property and restores it in finally, so later tests still reach the local server.
 */
package org.zenvevex.neshan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvevex.neshan.activities.UserSteps.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rallevia.core.MapPos;
import com.rallevia.layers.Layer;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.fragments.FloatFragment.RoutingFloatFragment;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.services.PluginDownloadService;
import org.zenvevex.neshan.tools.plugins.data.PluginItem;

import app.instruction.CarInstruction;
import app.instruction.RouteSection;
import app.instruction.RouteSection2;
import app.routing.RouteDetails;
import app.routing.RoutingOption;
import app.routing.RoutingUtils.RoutingType;
import app.util.AppUtils;
import app.util.PluginManager;
import app.util2.GeoUtils;

/**
 * Routing from the app's start: by car between two points picked on the map, by the other means
 * of travel, a saved route opened from the search panel, and offline bus routing over the routing
 * plugin.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingJobsTest {

    /** On Khayaban-e Imam Reza and on Boulevard-e Vakil Abad (zurich.sql roads 4 and 2). */
    static final double IMAM_REZA_LNG = 59.6100, IMAM_REZA_LAT = 36.2866, VAKIL_ABAD_LNG = 59.5100, VAKIL_ABAD_LAT = 36.3302;

    /**
     * Runs once, before any test launches the app, so every launch in the class talks to the local
     * server.
     */
    @BeforeClass
    public static void localServer() throws Exception {
        AppStart.useLocalServer();
    }

    /**
     * Each test starts from a fresh process state, so saved routes, installed plugins and ping
     * results of one test cannot reach the next; the saved-route test's count of exactly one
     * relies on this.
     */
    @Before
    public void device() {
        freshProcess();
    }

    /**
     * Compares by reference, not equals, so it is true only when the very layer object the panel
     * holds is among the map's layers; an empty layer list gives false.
     */
    static boolean onMap(MainActivity2 main, Layer layer) {
        for (int i = 0; i < main.getMapView().getLayers().count(); i++)
            if (main.getMapView().getLayers().get(i) == layer) return true;
        return false;
    }

    /** The routing panel with a route between the two points, picked on the map. */
    static RoutingFloatFragment routeOnMap(MainActivity2 main, double fromLng, double fromLat, double toLng, double toLat) throws InterruptedException {
        RoutingFloatFragment routing = openRouting(main);
        // The start is picked first (true) and the end second (false); the route is awaited only
        // once both are set.
        pickOnMap(main, routing, true, fromLng, fromLat);
        pickOnMap(main, routing, false, toLng, toLat);
        awaitRoute(routing);
        return routing;
    }

    /** Taps the means-of-travel button, then the row of the given type, and waits for its route. */
    static void chooseType(RoutingFloatFragment routing, RoutingType type) throws InterruptedException {
        // The button opens the list of means of travel, and the half-second idle lets its rows be
        // laid out before they are searched.
        routing.routingTypeButton.performClick();
        idle(500);
        // Each row's tag is a RoutingOption, and the last row whose type matches is kept; if no
        // row matches, row stays null.
        View row = null;
        for (int i = 0; i < routing.routingTypeLayout.getChildCount(); i++)
            if (((RoutingOption) routing.routingTypeLayout.getChildAt(i).getTag()).getType() == type)
                row = routing.routingTypeLayout.getChildAt(i);
        // The route on screen is captured before the click, so awaitNewRoute can tell the answer
        // to this request from the route already shown.
        RouteDetails before = routing.routeDetails;
        row.performClick();
        awaitNewRoute(routing, before);
    }

    /** Waits for the answer to a new request: a route other than the one shown before, or an error. */
    static void awaitNewRoute(RoutingFloatFragment routing, RouteDetails before) throws InterruptedException {
        // The reference test makes a freshly built RouteDetails count as new even if it equals the
        // old one. Requiring RoutingResult or RoutingError keeps the wait from ending while the
        // request is still loading. The second of idle afterwards lets the list and map layers
        // catch up.
        waitFor("a new route", () -> routing.routeDetails != before
                && (routing.currentMode == RoutingFloatFragment.RoutingMode.RoutingResult
                || routing.currentMode == RoutingFloatFragment.RoutingMode.RoutingError));
        idle(1000);
    }

    @Test
    public void carRouteBetweenPointsPickedOnTheMap() throws Exception {
        MainActivity2 main = AppStart.launch();
        pingServer(main);
        RoutingFloatFragment routing = routeOnMap(main, IMAM_REZA_LNG, IMAM_REZA_LAT, VAKIL_ABAD_LNG, VAKIL_ABAD_LAT);

        // the places are named after their roads
        assertEquals("خیابان امام رضا", routing.fromText.getText().toString());
        assertEquals("بلوار وکیل آباد", routing.toText.getText().toString());
        assertEquals(RoutingFloatFragment.RoutingMode.RoutingResult, routing.currentMode);
        assertEquals(RouteDetails.TravelMode.Car, routing.routeDetails.getRoutingType());
        assertEquals("مسیر پیشنهادی", routing.statusText.getText().toString());
        // the server's car route allows the voice navigator
        assertEquals(View.VISIBLE, routing.navigateText.getVisibility());

        // The route line runs between the two points, on the map.
        assertTrue(onMap(main, routing.routeLayer));
        // The first section of the first alternative is a CarInstruction; the first and last poses
        // of its line are compared with the picked points, both in Mercator, within a tolerance of
        // 2.
        CarInstruction first = (CarInstruction) routing.routeDetails.getRouteInstructions().get(0).get(0);
        MapPos start = first.getLine().getPoses().get(0), end = first.getLine().getPoses().get((int) first.getLine().getPoses().size() - 1);
        assertEquals(0, GeoUtils.haversineDistance(start, mercator(IMAM_REZA_LNG, IMAM_REZA_LAT)), 2);
        assertEquals(0, GeoUtils.haversineDistance(end, mercator(VAKIL_ABAD_LNG, VAKIL_ABAD_LAT)), 2);
        assertTrue(routing.routingResultList.getChildCount() > 0);

        // With "avoid the traffic zone" chosen in the settings, the route is asked again and the
        // start, inside the zone, is pointed out.
        routing.settingButton.performClick();
        idle(500);
        // The latest dialog is the settings dialog opened by the click just above.
        Dialog settings = ShadowDialog.getLatestDialog();
        ViewGroup options = settings.findViewById(R.id.llSetting);
        String avoidZone = main.getString(R.string.car_options_texts_with_traffic_area_restriction);
        // Option rows are matched by their localized text rather than by position; a matching row
        // is clicked once, which chooses the option before Accept.
        for (int i = 0; i < options.getChildCount(); i++)
            if (((TextView) options.getChildAt(i).findViewById(R.id.tv)).getText().toString().equals(avoidZone))
                options.getChildAt(i).performClick();
        // Captured before Accept, because accepting the settings sends the route request again.
        RouteDetails before = routing.routeDetails;
        settings.findViewById(R.id.tvAccept).performClick();
        awaitNewRoute(routing, before);
        assertEquals(View.VISIBLE, routing.warningView.getVisibility());
        assertEquals("مبدا درون محدوده ترافیکی است", routing.warningText.getText().toString());
    }

    @Test
    public void routesByTaxiBusMixedWalkingAndBicycle() throws Exception {
        MainActivity2 main = AppStart.launch();
        pingServer(main);
        RoutingFloatFragment routing = routeOnMap(main, IMAM_REZA_LNG, IMAM_REZA_LAT, VAKIL_ABAD_LNG, VAKIL_ABAD_LAT);

        // types and modes are parallel arrays, so each index pairs a choice with the travel mode
        // expected back; walking is expected to report TravelMode.Car. Each assertion message
        // carries the type's name, so a failure shows which one.
        RoutingType[] types = {RoutingType.ROUTING_TYPE_TAXI, RoutingType.ROUTING_TYPE_BUS, RoutingType.ROUTING_TYPE_HYBRID,
                RoutingType.ROUTING_TYPE_WALK, RoutingType.ROUTING_TYPE_BIKE};
        RouteDetails.TravelMode[] modes = {RouteDetails.TravelMode.Taxi, RouteDetails.TravelMode.Bus, RouteDetails.TravelMode.Hybrid,
                RouteDetails.TravelMode.Car, RouteDetails.TravelMode.Bicycle};
        for (int i = 0; i < types.length; i++) {
            chooseType(routing, types[i]);
            assertEquals(types[i].name(), RoutingFloatFragment.RoutingMode.RoutingResult, routing.currentMode);
            assertEquals(modes[i], routing.routeDetails.getRoutingType());
            assertTrue(types[i].name(), routing.routingResultList.getChildCount() > 0);
        }
    }

    @Test
    public void savedRouteOpensFromTheSearchPanel() throws Exception {
        MainActivity2 main = AppStart.launch();
        pingServer(main);
        RoutingFloatFragment routing = routeOnMap(main, IMAM_REZA_LNG, IMAM_REZA_LAT, VAKIL_ABAD_LNG, VAKIL_ABAD_LAT);
        // The route menu's first item saves the route shown (this version gives the menu no items
        // and hides it once a route is drawn, so the item is called as the menu would).
        routing.onPopupSelected(0);
        idle(500);
        main.onBackPressed();
        idle(1000);

        // After the back press the panel is opened again, and routing now refers to the new
        // fragment.
        routing = openRouting(main);
        // nothing shows the saved routes button in this version either; its click is called
        View load = routing.searchFragment.getView().findViewById(R.id.btnLoadStoreRouting);
        assertFalse(load.isShown());
        load.performClick();
        // The saved-routes screen is started for result. The test builds that activity from the
        // same intent, clicks its single row and hands the result back with receiveResult, because
        // Robolectric does not carry results between activities by itself.
        Intent list = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity saved = Robolectric.buildActivity(SavedRouteActivity.class, list).setup().get();
        ListView rows = saved.findViewById(R.id.lvMain);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        row.performClick();
        // Clicking the row sets the result and finishes the list screen.
        assertTrue(saved.isFinishing());
        shadowOf(main).receiveResult(list, shadowOf(saved).getResultCode(), shadowOf(saved).getResultIntent());
        idle(1000);

        assertEquals(RoutingFloatFragment.RoutingMode.RoutingResult, routing.currentMode);
        assertEquals("خیابان امام رضا", routing.fromText.getText().toString());
        assertEquals("بلوار وکیل آباد", routing.toText.getText().toString());
        assertEquals(RouteDetails.TravelMode.Car, routing.routeDetails.getRoutingType());
        assertTrue(onMap(main, routing.routeLayer));
    }

    @Test
    public void offlineBusRouteOverTheRoutingPlugin() throws Exception {
        MainActivity2 main = AppStart.launch();
        pingServer(main);
        // The plugin manager's install button: the bus plugin of the server's list is downloaded
        // and unpacked into <dataDir>/plugins.
        PluginItem bus = PluginManager.findPlugin(main, PluginManager.BUS);
        assertNotNull(bus);
        // The extras url, tag and version are copied from the plugin item, as the install button
        // would send them; runStarted then runs the started service.
        main.startService(new Intent(main, PluginDownloadService.class)
                .putExtra("url", bus.fileName).putExtra("tag", bus.tag).putExtra("version", bus.version));
        runStarted(PluginDownloadService.class);
        assertTrue(PluginManager.isPluginEnabled(main, PluginManager.BUS));
        // The database file under the data directory shows that the download was unpacked, not
        // just fetched.
        assertTrue(new File(main.getApplicationInfo().dataDir, "plugins/routing.mv.db").exists());

        // Saved so the finally block can put the real server back whatever the outcome of the
        // offline steps.
        String server = System.getProperty("api.base.url");
        try {
            // The server can no longer be reached: the car route fails and the app's ping marks
            // it offline.
            System.setProperty("api.base.url", "http://127.0.0.1:9/");
            RoutingFloatFragment routing = routeOnMap(main, 59.6116, 36.2900, 59.5098, 36.3302);
            assertEquals(RoutingFloatFragment.RoutingMode.RoutingError, routing.currentMode);
            // PingService is run explicitly, and the wait ends only once the app records the ping
            // as failed, which is the state the bus routing below depends on.
            runStarted(PingService.class);
            waitFor("the failed ping", () -> !AppUtils.isPingOnline(main));

            // By bus it is routed on the device, over the plugin's database.
            chooseType(routing, RoutingType.ROUTING_TYPE_BUS);
            assertEquals(RoutingFloatFragment.RoutingMode.RoutingResult, routing.currentMode);
            // Sections of the first alternative; the one at index 1 is expected to be the bus
            // ride, and its startId and endId hold the stop names.
            List<RouteSection2> route = routing.routeDetails.getRouteInstructions().get(0);
            RouteSection ride = (RouteSection) route.get(1);
            assertEquals(RouteSection.Mode.BUS, ride.mode);
            assertEquals("میدان شهدا", ride.startId);
            assertEquals("هاشمیه", ride.endId);
            assertTrue(onMap(main, routing.routeLayer));
        } finally {
            System.setProperty("api.base.url", server);
        }
    }
}
