/*
 * Robolectric tests that start the main screen through AppStart against a local server and act on
 * it as a user would, with clicks, back presses and GPS fixes fed to the shadow LocationManager.
 * Each test then checks the map's focus, zoom and tilt, the drawers, the dialogs shown, or the
 * intents the screen started. fix builds the GPS fixes and assertAt compares map positions. settle
 * draws the screen frame by frame so drawer slides can run to their end. The location tracker
 * singleton and the "NESHAN" shared preferences carry state between launches, and some tests reset
 * or seed them before launching.
 */
package org.zenvevex.neshan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvevex.neshan.activities.ContribJobsTest.findText;
import static org.zenvevex.neshan.activities.ContribJobsTest.idle;
import static org.zenvevex.neshan.activities.UserSteps.mercator;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.rallevia.core.MapPos;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;

import app.bottomsheet.FloatBottomSheetFragment;
import app.map.geo.LocationTracker;

/**
 * The main screen's own jobs, driven from the start the way a user drives them: the map with my
 * location and its controls, the drawers, a shared geo link, what's new and sharing the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainScreenJobsTest {

    /**
     * Runs once before any test in the class, so the local server is in place before the first
     * launch.
     */
    @BeforeClass
    public static void localServer() throws Exception {
        AppStart.useLocalServer();
    }

    /**
     * Latitude comes first here, while mercator takes longitude first. The accuracy of 12 m, the
     * current wall-clock time and the elapsed-realtime stamp make each fix read as fresh.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(12);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Compares the two axes separately, allowing one unit of projected map coordinates on each. A
     * position can pass even when the other axis is the one that is off by less than one.
     */
    private static void assertAt(MapPos expected, MapPos actual) {
        assertEquals(expected.getX(), actual.getX(), 1);
        assertEquals(expected.getY(), actual.getY(), 1);
    }

    @Test
    public void gpsButtonCentersTheMapOnMyLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and the enabled provider must be in place before launch, so the screen
        // can begin tracking on its first start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the tracker is one for the process: drop the one an earlier test's screen left
        LocationTracker.destroyInstance();
        MainActivity2 main = AppStart.launch();
        MapView map = main.getMapView();

        // the first fix brings the map to me
        shadowOf(locationManager).simulateLocation(fix(36.2970, 59.6062));
        // Lets the main looper deliver the simulated fix and run the map's move to it.
        idle(300);
        assertAt(mercator(59.6062, 36.2970), map.getFocusPos());
        assertTrue(map.getZoom() >= 16);

        // later fixes leave the map where the user put it, until the GPS button is pressed
        MapPos elsewhere = mercator(59.5500, 36.3100);
        // A duration of 0 sets the focus at once, so the next check compares against the exact
        // position.
        map.setFocusPos(elsewhere, 0);
        shadowOf(locationManager).simulateLocation(fix(36.2980, 59.6070));
        idle(300);
        assertAt(elsewhere, map.getFocusPos());

        main.findViewById(R.id.ibGPS).performClick();
        // Until a new fix arrives, pressing the button only shows the searching toast.
        assertEquals(main.getString(R.string.location_searching), ShadowToast.getTextOfLatestToast());
        shadowOf(locationManager).simulateLocation(fix(36.2990, 59.6080));
        idle(300);
        assertAt(mercator(59.6080, 36.2990), map.getFocusPos());
        // the button centres the map once
        map.setFocusPos(elsewhere, 0);
        shadowOf(locationManager).simulateLocation(fix(36.3000, 59.6090));
        idle(300);
        assertAt(elsewhere, map.getFocusPos());
    }

    @Test
    public void zoomAndCompassButtonsMoveTheMap() throws Exception {
        MainActivity2 main = AppStart.launch();
        MapView map = main.getMapView();
        float zoom = map.getZoom();
        main.findViewById(R.id.ibZoomIn).performClick();
        // Each zoom button click changes the zoom by 1.5. For example, a zoom of 12 goes to 13.5
        // and back to 12.
        assertEquals(zoom + 1.5f, map.getZoom(), 0.01f);
        main.findViewById(R.id.ibZoomOut).performClick();
        assertEquals(zoom, map.getZoom(), 0.01f);

        // north up with nothing open: the compass tilts the map to the bird's view
        main.findViewById(R.id.ibCompass).performClick();
        // 50 is the tilt the compass sets when the map starts north up.
        assertEquals(50f, map.getTilt(), 0.01f);
    }

    @Test
    public void menuButtonsOpenTheDrawers() throws Exception {
        MainActivity2 main = AppStart.launch();
        DrawerLayout drawers = main.findViewById(R.id.drawer_layout);

        main.findViewById(R.id.ibLeftMenu).performClick();
        // The click only starts the drawer. The idle and the drawn frames move it to fully open.
        idle(500);
        settle(drawers);
        assertTrue(drawers.isDrawerOpen(Gravity.LEFT));
        assertTrue(main.findViewById(R.id.tvSetting).isShown());
        // Back closes the open drawer rather than leaving the screen.
        main.onBackPressed();
        settle(drawers);
        assertFalse(drawers.isDrawerOpen(Gravity.LEFT));

        // the right drawer lists the layers
        main.findViewById(R.id.vRightMenu).performClick();
        settle(drawers);
        assertTrue(drawers.isDrawerOpen(Gravity.RIGHT));
        // Looks for the entry by its text under the right drawer's list, because the entry has no
        // id of its own.
        TextView traffic = (TextView) findText(main.findViewById(R.id.llMenu), "ترافیک");
        assertNotNull(traffic);
        assertTrue(traffic.isShown());
        // A positive height shows the entry was laid out, not just marked as shown.
        assertTrue(traffic.getHeight() > 0);
    }

    /** Runs the drawers' slide: it moves as the screen is drawn, frame by frame. */
    private static void settle(DrawerLayout drawers) {
        // The root view must already be laid out, since a width or height of 0 would make
        // createBitmap throw.
        View screen = drawers.getRootView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // 40 frames of 16 ms advance the clock by 640 ms, drawing once per frame as a display
        // would.
        for (int frame = 0; frame < 40; frame++) {
            screen.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void sharedGeoLinkOpensThePlaceOnTheMap() throws Exception {
        // A geo URI gives latitude before longitude, so the check below passes them to mercator
        // swapped.
        MainActivity2 main = AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:36.2880,59.6157")));
        // A long idle leaves time for the link to be handled, the map to move and the place sheet
        // to open.
        idle(3000);
        assertAt(mercator(59.6157, 36.2880), main.getMapView().getFocusPos());
        assertTrue(main.getMapView().getZoom() >= 17);
        Fragment top = main.getTopFragment();
        assertTrue(top instanceof FloatBottomSheetFragment);
        assertTrue(top.getView().isShown());
        // The footer is hidden while the sheet covers the map.
        assertFalse(main.findViewById(R.id.vFooter).isShown());

        // back closes the sheet and gives the map its header and footer again
        main.onBackPressed();
        idle(500);
        assertNull(main.getTopFragment());
        assertTrue(main.findViewById(R.id.vFooter).isShown());
        assertTrue(main.findViewById(R.id.tvSearch).isShown());
    }

    @Test
    public void whatsNewShowsOnceOnTheFirstStartOfAVersion() throws Exception {
        MainActivity2 main = AppStart.launch();
        // Robolectric starts each test with empty preferences, so this launch counts as the
        // version's first start and the latest dialog is the what's-new one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        ListView list = dialog.findViewById(R.id.lvWhatsNew);
        assertTrue(list.getAdapter().getCount() > 0);
        dialog.findViewById(R.id.cancelTextView).performClick();
        idle(300);
        assertFalse(dialog.isShowing());
        // then the location permission is asked for
        assertNotNull(shadowOf(main).getLastRequestedPermission());

        // the next start of the same version shows it no more
        int shown = ShadowDialog.getShownDialogs().size();
        // The second launch in the same test shares the preferences written by the first, so no
        // new dialog is added to the shown list.
        AppStart.launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void shareEntrySharesTheAppLink() throws Exception {
        MainActivity2 main = AppStart.launch();
        main.findViewById(R.id.ibLeftMenu).performClick();
        // Waits for the left drawer to open far enough that its share entry can be clicked.
        idle(300);
        main.findViewById(R.id.tvShare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must carry the package name, as a store link for the app would.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(main.getPackageName()));
    }

    @Test
    public void everyTenthExitOffersTheShareScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the launch reads the seeded exit count of 10.
        app.getSharedPreferences("NESHAN", 0).edit().putInt("exitcount", 10).commit();
        MainActivity2 main = AppStart.launch();
        // Closes the what's-new dialog first, so the back presses reach the screen itself.
        ShadowDialog.getLatestDialog().dismiss();
        idle(300);
        // Two back presses are needed to leave the map screen.
        main.onBackPressed();
        main.onBackPressed();
        Intent next;
        // Drains the started activities until the share screen's intent turns up. next is null if
        // none was started, and the assertion below then fails.
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && !ShareAppActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull(next);
        assertTrue(main.isFinishing());

        // Builds the share screen from the very intent the main screen started, so it sees the
        // same extras.
        ShareAppActivity share = Robolectric.buildActivity(ShareAppActivity.class, next).setup().get();
        share.findViewById(R.id.tvShareApp).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // After a share, the flag is stored so the share screen is not offered again.
        assertTrue(app.getSharedPreferences("NESHAN", 0).getBoolean("shareActivity_dont_show", false));
    }
}
