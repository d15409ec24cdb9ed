package org.zenvevex.neshan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.rallevia.core.MapPos;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.fragments.FloatFragment.RoutingFloatFragment;

import app.bottomsheet.PointSelectorFragment;

@RunWith(RobolectricTestRunner.class)
public class RoutingJobsTest {

    @BeforeClass
    public static void localServer() throws Exception {
        AppStart.useLocalServer();
    }

    static void waitFor(BooleanSupplier done, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Runs the intent services the app has started, as Android would. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            System.out.println("SERVICE " + type);
            if (IntentService.class.isAssignableFrom(type))
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
        }
    }

    static MapPos mercator(double lng, double lat) {
        return MapView.webMercatorProjection.fromWgs84(new MapPos(lng, lat));
    }

    @Test
    public void carRouteBetweenTwoPointsPickedOnTheMap() throws Exception {
        MainActivity2 main = AppStart.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        runStartedServices();
        waitFor(() -> app.util.AppUtils.isPingOnline(main), "ping");
        main.findViewById(R.id.vRouting).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fragment top = main.getTopFragment();
        System.out.println("TOP " + top);
        RoutingFloatFragment routing = (RoutingFloatFragment) top;
        routing.fromText.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        routing.searchFragment.getView().findViewById(R.id.btnChooseOnMap).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("TOP " + main.getTopFragment());
        PointSelectorFragment selector = (PointSelectorFragment) main.getTopFragment();
        main.getMapView().setFocusPos(mercator(59.6116, 36.2900), 0);
        waitFor(() -> selector.locationText.getText().length() > 0, "location name");
        System.out.println("NAME " + selector.locationText.getText());
        selector.selectButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("FROM " + routing.fromText.getText() + " TOP " + main.getTopFragment() + " active " + routing.activeEndpoint);
        routing.toText.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        routing.searchFragment.getView().findViewById(R.id.btnChooseOnMap).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PointSelectorFragment selector2 = (PointSelectorFragment) main.getTopFragment();
        main.getMapView().setFocusPos(mercator(59.5098, 36.3302), 0);
        waitFor(() -> selector2.locationText.getText().length() > 0, "location name 2");
        selector2.selectButton.performClick();
        waitFor(() -> routing.currentMode == RoutingFloatFragment.RoutingMode.RoutingResult
                || routing.currentMode == RoutingFloatFragment.RoutingMode.RoutingError, "route");
        System.out.println("MODE " + routing.currentMode + " status " + routing.statusText.getText() + " dist " + routing.distanceText.getText() + " rerouting " + routing.reRoutingText.getText());
    }
}
