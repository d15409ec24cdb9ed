/*
 * Holds the steps that routing and navigation tests take as the user, and as Android for services
 * the app starts. runStarted reads the shadow's list of started service intents and builds each
 * new matching one once; a static set of list positions remembers which ones already ran. waitFor
 * is the common polling loop: it advances the main looper in 100 ms steps and sleeps briefly so
 * background threads can progress. freshProcess must be called between tests to drop static
 * singletons and those remembered positions.
 */
package org.zenvevex.neshan.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.rallevia.core.MapPos;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.fragments.FloatFragment.RoutingFloatFragment;
import org.zenvevex.neshan.services.PingService;

import app.bottomsheet.PointSelectorFragment;
import app.map.geo.LocationTracker;
import app.util.AppUtils;
import app.util.RouteCache;

/** What the routing and navigation tests do as the user (and as Android, for started services). */
final class UserSteps {

    /** The started service intents (by their place in the list of starts) already run by {@link #runStarted}. */
    private static final Set<Integer> handled = new HashSet<>();

    private UserSteps() {
    }

    /** A new process: no app singletons of an earlier test. */
    static void freshProcess() {
        // Nulls static instances so the next test builds new ones instead of reusing state from
        // earlier runs.
        RouteCache.instance = null;
        LocationTracker.instance = null;
        // Positions refer to the started-services list, so stale entries would make a new test
        // skip starts that happen to land at the same positions.
        handled.clear();
    }

    static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs everything that becomes due
        // meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets posted work and background threads run until done, for at most 30 s. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The timeout uses the wall clock, while each idle step moves the looper clock forward 100
        // ms. One turn therefore costs about 20 ms of real time but 100 ms of app time.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle(100);
            // The short real sleep lets threads outside the looper, such as network calls, make
            // progress between polls.
            Thread.sleep(20);
        }
    }

    /**
     * Runs, as Android would, the services of the given class that the app has started and that
     * have not run yet; returns them, created and started.
     */
    static <T extends Service> List<T> runStarted(Class<T> type) {
        return runStarted(type, null);
    }

    /** As {@link #runStarted(Class)}, only the starts with the given action (any when null). */
    @SuppressWarnings("unchecked")
    static <T extends Service> List<T> runStarted(Class<T> type, String action) {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        List<T> services = new ArrayList<>();
        for (int i = 0; i < started.size(); i++) {
            Intent intent = started.get(i);
            if (!intent.getComponent().getClassName().equals(type.getName())
                    || (action != null && !action.equals(intent.getAction())) || !handled.add(i)) continue;
            if (IntentService.class.isAssignableFrom(type)) {
                // An IntentService is created and has its intent handled synchronously, the way
                // its worker thread would handle it.
                services.add((T) Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().get());
            } else {
                // Other services get startId i + 1, so ids count from 1 in order of starting. For
                // example, the third start in the list gets id 3.
                services.add(Robolectric.buildService(type, intent).create().startCommand(0, i + 1).get());
            }
        }
        return services;
    }

    /** The app's connection check at start (FloatMapFragment after 5 s) pings the server. */
    static void pingServer(MainActivity2 main) throws InterruptedException {
        // Six seconds of looper time is enough to pass the 5 s delay before the check and its
        // service start.
        idle(6000);
        runStarted(PingService.class);
        waitFor("the server's ping answer", () -> AppUtils.isPingOnline(main));
    }

    static MapPos mercator(double lng, double lat) {
        // Takes longitude before latitude and converts the WGS84 degrees to the map's Web Mercator
        // coordinates.
        return MapView.webMercatorProjection.fromWgs84(new MapPos(lng, lat));
    }

    /** A GPS fix at lng, lat, moving at the given speed (m/s). */
    /** A GPS position at the given longitude and latitude. */
    static Location location(double lng, double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lng);
        location.setLatitude(lat);
        return location;
    }

    static void gpsFix(double lng, double lat, float speed) {
        Location location = location(lng, lat);
        // Sets a 5 m accuracy and stamps both the wall-clock time and the elapsed-realtime clock
        // of the moment of the call.
        location.setAccuracy(5);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // The shadow location manager delivers the location to listeners registered in the app.
        shadowOf(manager).simulateLocation(location);
    }

    /** Opens the routing panel from the main screen's routing button. */
    static RoutingFloatFragment openRouting(MainActivity2 main) throws InterruptedException {
        main.findViewById(R.id.vRouting).performClick();
        waitFor("the routing panel", () -> main.getTopFragment() instanceof RoutingFloatFragment
                && main.getTopFragment().getView() != null);
        // Half a second of idling lets the panel finish setting itself up after its view exists.
        idle(500);
        return (RoutingFloatFragment) main.getTopFragment();
    }

    /**
     * Taps the start or end field, then "choose on the map", moves the map to lng, lat, waits for
     * the place name and confirms it.
     */
    static void pickOnMap(MainActivity2 main, RoutingFloatFragment routing, boolean start, double lng, double lat) throws InterruptedException {
        (start ? routing.fromText : routing.toText).performClick();
        idle(500);
        routing.searchFragment.getView().findViewById(R.id.btnChooseOnMap).performClick();
        waitFor("the point selector", () -> main.getTopFragment() instanceof PointSelectorFragment
                && main.getTopFragment().getView() != null);
        // Safe to cast because the wait above returned only once the top fragment was a
        // PointSelectorFragment.
        PointSelectorFragment selector = (PointSelectorFragment) main.getTopFragment();
        // Moves the map without animation, and the selector takes the map's center as the chosen
        // point.
        main.getMapView().setFocusPos(mercator(lng, lat), 0);
        // A non-empty place name shows that the point has been resolved, so selecting it confirms
        // a named place.
        waitFor("the place name", () -> selector.locationText.getText().length() > 0);
        selector.selectButton.performClick();
        // Compares by identity, so the same panel instance must come back, with its earlier state.
        waitFor("the routing panel again", () -> main.getTopFragment() == routing);
        idle(500);
    }

    /** Waits until the routing panel shows a result or an error. */
    static void awaitRoute(RoutingFloatFragment routing) throws InterruptedException {
        waitFor("a route", () -> routing.currentMode == RoutingFloatFragment.RoutingMode.RoutingResult
                || routing.currentMode == RoutingFloatFragment.RoutingMode.RoutingError);
        // The extra second lets the result or error finish drawing before the caller asserts on
        // it.
        idle(1000);
    }
}
