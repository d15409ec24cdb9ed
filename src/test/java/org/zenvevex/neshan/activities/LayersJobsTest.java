/*
 * Robolectric tests that launch the app with AppStart and act as a user would. Each test turns a
 * layer on from the right drawer menu or from the layers screen, then polls with waitFor until
 * background work is done. It then checks the map's LayerManager against counts from the local
 * database or against the server's answers. Server-backed layers need comeOnline first; without it
 * the app refuses them with a toast. The helpers at the end find views by their text or by their
 * menu tag, tap map positions, search nested fragments, and wait for a layer's data source to
 * fill.
 */
package org.zenvevex.neshan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvevex.neshan.activities.ContribJobsTest.count;
import static org.zenvevex.neshan.activities.RoutingJobsTest.onMap;
import static org.zenvevex.neshan.activities.SearchJobsTest.comeOnline;
import static org.zenvevex.neshan.activities.UserSteps.waitFor;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.rallevia.core.MapPos;
import com.rallevia.datasources.BitmapOverlayRasterTileDataSource;
import com.rallevia.datasources.LocalVectorDataSource;
import com.rallevia.layers.Layer;
import com.rallevia.layers.RasterTileLayer;
import com.rallevia.layers.VectorLayer;
import com.rallevia.vectorelements.Line;
import com.rallevia.vectorelements.VectorElement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.model.core.RightMenuItem;
import org.zenvevex.neshan.services.PingService;

import app.data.LayerStyles;
import app.data.StyledVectorTileLayer;
import app.feature.MapFeature;
import app.layers.LayerManager;
import app.layers.MapLayerManager;
import app.layers.RealtimeLayer;
import app.layers.TrafficLayer;
import app.map.geo.Screen;
import app.model2.MetaDataEntry;
import app.session.UserProfile;
import app.util.AppUtils;
import app.util.FavoriteUtils;
import app.util2.Preferences;
import app.util2.StringUtils;
import database.DatabaseHelper;
import detail.CameraDetailFragment;
import detail.CultureEventSheet;
import detail.PoiDetailSheet;

/** The layers menu (right drawer), the layers screen and the traffic cameras, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LayersJobsTest {

    /**
     * Runs once before any test in the class, so every launch here talks to the local server.
     */
    @BeforeClass
    public static void localServer() throws Exception {
        AppStart.useLocalServer();
    }

    /** A new process for each test: the app's singletons of an earlier test are gone. */
    @Before
    public void freshProcess() {
        // Clears the static layer manager that getInstance hands out, so layers turned on in an
        // earlier test do not show up in this one. The profile is dropped by nulling its public
        // static field.
        MapLayerManager.reset();
        UserProfile.instance = null;
    }

    @Test
    public void poiLayerDrawsTheCategorysPointsFromTheDatabase() throws Exception {
        MainActivity2 main = AppStart.launch();
        // With an expander given, openMenuRow clicks the expander row first, then finds the child
        // row inside it.
        View row = openMenuRow(main, "مکان‌ها", "بیمارستان‌ها");
        row.performClick();

        // The hospital layer is registered under its table name. awaitElements returns only once
        // that layer holds at least one element.
        LocalVectorDataSource points = awaitElements(main, "hospital");
        // Points flagged is_trap are not expected on the map, so the expected count leaves them
        // out.
        assertEquals(count("SELECT COUNT(*) FROM points JOIN layers ON points.layer_id = layers.id"
                + " WHERE layers.`table` = 'hospital' AND points.is_trap = 0"), points.getAll().size());
    }

    @Test
    public void trafficLayerColoursTheRoadsWithTheServersAnswer() throws Exception {
        MainActivity2 main = AppStart.launch();
        // The traffic layer needs the server: without this step the click only shows the server
        // error toast.
        comeOnline(main);
        openMenuRow(main, null, "ترافیک").performClick();

        LayerManager layers = MapLayerManager.getInstance(main).getLayers();
        // Both conditions are needed before the cast and loop below: the layer must be a
        // TrafficLayer, and its per-level list must not be empty.
        waitFor("traffic lines", () -> layers.getLayer("__traffic") instanceof TrafficLayer
                && !((TrafficLayer) layers.getLayer("__traffic")).trafficLayers.isEmpty());
        TrafficLayer traffic = (TrafficLayer) layers.getLayer("__traffic");
        int lines = 0;
        // The roads are spread over several vector layers. Each one must be on the map, and their
        // element counts together must equal the rows of the traffic table.
        for (VectorLayer level : traffic.trafficLayers) {
            assertTrue(onMap(main, level));
            lines += ((LocalVectorDataSource) level.getDataSource()).getAll().size();
        }
        assertEquals(count("SELECT COUNT(*) FROM traffic"), lines);
        // the line colours are those of the server stand-in's palette (green, amber, red)
        for (int i = 0; i < traffic.lineStyleCache.size(); i++)
            assertTrue(Integer.toHexString(traffic.lineStyleCache.keyAt(i)),
                    java.util.Arrays.asList(0x4CAF50, 0xFFC107, 0xF44336).contains(traffic.lineStyleCache.keyAt(i)));
    }

    @Test
    public void metroLayerDrawsTheLinesStationsAndRoute() throws Exception {
        MainActivity2 main = AppStart.launch();
        openMenuRow(main, null, "خط ۱ مترو").performClick();

        LocalVectorDataSource metro = awaitElements(main, "__metro");
        int stations = count("SELECT COUNT(*) FROM metro_stations WHERE linenumber = 1");
        // Waits for the count of stations plus one. With 20 stations, for example, the size must
        // reach 21, and the element at index 20 must be the route Line.
        waitFor("stations and route of line 1", () -> metro.getAll().size() == stations + 1);
        assertTrue(metro.getAll().get(stations) instanceof Line);
    }

    @Test
    public void satelliteBaseMapReplacesTheCityMap() throws Exception {
        MainActivity2 main = AppStart.launch();
        comeOnline(main);
        LayerManager layers = MapLayerManager.getInstance(main).getLayers();
        // The city layer is captured before the switch. This keeps the reference that is later
        // checked to be off the map, even if the manager no longer lists it.
        Layer city = layers.getLayer("mapDataDefault");
        openMenuRow(main, "نقشه پایه", "نقشه ماهواره‌ای").performClick();

        waitFor("satellite layer", () -> layers.getLayer("mapDataSatellite") != null);
        // The satellite base map is selected under the key "hybrid".
        assertEquals("hybrid", main.getCurrentLayer().key);
        assertTrue(layers.getLayer("mapDataSatellite") instanceof RasterTileLayer);
        assertTrue(onMap(main, layers.getLayer("mapDataSatellite")));
        assertFalse(onMap(main, city));
    }

    @Test
    public void nightStyleSetsTheCityMapsStyleParameter() throws Exception {
        MainActivity2 main = AppStart.launch();
        // The cast assumes the default base map is a StyledVectorTileLayer; its style parameters
        // hold string values, "1" for on and "0" for off.
        StyledVectorTileLayer city = (StyledVectorTileLayer) MapLayerManager.getInstance(main).getLayers().getLayer("mapDataDefault");
        View row = openMenuRow(main, "نقشه پایه", "نقشه شب");
        row.performClick();
        waitFor("night style on", () -> "1".equals(city.styleParameters.get("nightMode")));
        // a tap reads the row's kept state, which the switch stores once it is done
        waitFor("night style kept on", () -> Preferences.getInstance(main).getBoolean(Screen.RightMenu5, StringUtils.toPrefKey("نقشه شب"), false));

        // The second tap turns the style off only because the wait above let the stored state
        // reach true. Otherwise this tap could read the old false value and turn the style on
        // again.
        row.performClick();
        waitFor("night style off", () -> "0".equals(city.styleParameters.get("nightMode")));
    }

    @Test
    public void imageOverlayLaysTheServersPictureOnTheMap() throws Exception {
        MainActivity2 main = AppStart.launch();
        comeOnline(main);
        openMenuRow(main, null, "نقشهٔ صحن‌های حرم").performClick();

        LayerManager layers = MapLayerManager.getInstance(main).getLayers();
        // The overlay layer appears only after the server's picture arrives, so the wait is for
        // its registration.
        waitFor("overlay layer", () -> layers.getLayer("haramPlan") != null);
        RasterTileLayer overlay = (RasterTileLayer) layers.getLayer("haramPlan");
        assertTrue(overlay.getDataSource() instanceof BitmapOverlayRasterTileDataSource);
        assertTrue(onMap(main, overlay));
        // The overlay is visible only from zoom 14; the delta of 0 asks for an exact float match.
        assertEquals(14, overlay.getVisibleZoomRange().getMin(), 0);
    }

    @Test
    public void dynamicLayerFromTheServersMenuShowsItsPoints() throws Exception {
        MainActivity2 main = AppStart.launch();
        comeOnline(main);
        // the server's dynamic menu marks its category active: the row starts on, so off and on again
        View parking = openMenuRow(main, "برخط", "پارکینگ‌های عمومی");
        parking.performClick();
        // The default of true means this wait passes only once false is actually stored, not
        // merely because the key is missing.
        waitFor("row off", () -> !Preferences.getInstance(main).getBoolean(Screen.RightMenu5, StringUtils.toPrefKey("پارکینگ‌های عمومی"), true));
        parking.performClick();

        // The layer name ends in the server's layer id 2, the same id the point carries as its
        // layer_id metadata.
        LocalVectorDataSource points = awaitElements(main, "__online_realtime_2");
        waitFor("the layer's two points", () -> points.getAll().size() == 2);
        VectorElement point = points.getAll().get(0);
        assertEquals("ONLINE_REALTIME_LAYER", point.getMetaDataElement("__class_name").getString());
        assertEquals(2, point.getMetaDataElement("layer_id").getLong());
        // layerCache maps a point's id string to its metadata entries. The value of the first
        // entry is what the detail sheet must show.
        MetaDataEntry capacity = RealtimeLayer.layerCache.get(point.getMetaDataElement("id").getString()).get(0);
        assertEquals("ظرفیت", capacity.getName());

        // The tap helper first centres the map on the point, then taps there.
        tap(main, point.getGeometry().getCenterPos());
        // hasText matches on containment, so the value may sit inside a longer label.
        waitFor("the point's sheet", () -> findFragment(main.getSupportFragmentManager(), PoiDetailSheet.class) != null
                && hasText(findFragment(main.getSupportFragmentManager(), PoiDetailSheet.class).getView(), capacity.getValue()));
    }

    @Test
    public void cultureEventsLayerOpensTheEventSheetOnTap() throws Exception {
        MainActivity2 main = AppStart.launch();
        openMenuRow(main, null, "رویدادهای فرهنگی").performClick();

        LocalVectorDataSource events = awaitElements(main, "__culture_events");
        VectorElement event = events.getAll().get(0);
        tap(main, event.getGeometry().getCenterPos());

        String name = event.getMetaDataElement("name").getString();
        waitFor("event sheet", () -> findFragment(main.getSupportFragmentManager(), CultureEventSheet.class) != null
                && hasText(findFragment(main.getSupportFragmentManager(), CultureEventSheet.class).getView(), name));
        // the event has no link: its link row opens nothing (the main screen's permission request
        // is left aside)
        while (shadowOf(main).getNextStartedActivity() != null)
            continue;
        // The started-activity queue was drained just above, so any intent found after this click
        // would have come from the link row.
        findFragment(main.getSupportFragmentManager(), CultureEventSheet.class).getView().findViewById(R.id.tvLink).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void cameraLayerOpensTheCamerasImage() throws Exception {
        MainActivity2 main = AppStart.launch();
        openMenuRow(main, null, "دوربین‌های ترافیکی").performClick();

        // Camera points are loaded without comeOnline, unlike the traffic and overlay layers.
        LocalVectorDataSource cameras = awaitElements(main, "__camera");
        VectorElement camera = cameras.getAll().get(0);
        tap(main, camera.getGeometry().getCenterPos());

        waitFor("camera detail", () -> findFragment(main.getSupportFragmentManager(), CameraDetailFragment.class) != null);
        CameraDetailFragment detail = findFragment(main.getSupportFragmentManager(), CameraDetailFragment.class);
        assertEquals(camera.getMetaDataElement("title").getString(), detail.tvTitle.getText().toString());
        // The camera id is kept in metadata as a string and is parsed to compare it with the
        // fragment's int id.
        assertEquals(Integer.parseInt(camera.getMetaDataElement("id").getString()), detail.getCamId());
        // The image arrives asynchronously, so the drawable is polled instead of being read once.
        waitFor("camera image", () -> detail.iv.getDrawable() != null);
    }

    @Test
    public void favouritesLayerShowsTheFavouredPlace() throws Exception {
        MainActivity2 main = AppStart.launch();
        // Uses database point 1. The fresh Button is only the view that addFavorite takes.
        MapFeature place = LayerStyles.getPointById(main, 1);
        FavoriteUtils.addFavorite(main, place, new Button(main));
        openMenuRow(main, null, "مکان‌های منتخب من").performClick();

        LocalVectorDataSource favourites = awaitElements(main, "__favorite");
        assertEquals(1, favourites.getAll().size());
        // Only the x coordinate is compared, with a tolerance of 0.01.
        assertEquals(place.getPosition().getX(), favourites.getAll().get(0).getGeometry().getCenterPos().getX(), 0.01);
    }

    @Test
    public void layersScreenListsTheLayersAndTurnsOneOn() throws Exception {
        MainActivity2 main = AppStart.launch();
        // openLayersScreen builds the LayersActivity from the intent that the drawer link started.
        LayersActivity screen = openLayersScreen(main);
        clickLayer(screen, "تفریحی و فضای سبز", "پارک");

        LocalVectorDataSource parks = awaitElements(main, "park");
        // Park points are layer 101; points flagged as traps or as transparent are not expected on
        // the map.
        assertEquals(count("SELECT COUNT(*) FROM points WHERE layer_id = 101 AND is_trap = 0 AND is_transparent = 0"), parks.getAll().size());
    }

    @Test
    public void personalLayerShowsThePersonalPlacesWithTheirIcons() throws Exception {
        MainActivity2 main = AppStart.launch();
        LayersActivity screen = openLayersScreen(main);
        clickLayer(screen, "شخصی", "مکان‌های شخصی");

        LocalVectorDataSource personal = awaitElements(main, "__personal");
        // Counts the points of layer 20000 that carry an icontype metadata entry, matching a layer
        // where each point has its icon.
        assertEquals(count("SELECT COUNT(*) FROM points p JOIN metadata m ON m.point_id = p.id JOIN metadata_dic d ON d.id = m.dic_id"
                + " WHERE p.layer_id = 20000 AND d.fieldname = 'icontype'"), personal.getAll().size());
        assertEquals("personalLayer", personal.getAll().get(0).getMetaDataElement("__class_name").getString());
        // Turning on the personal layer also leaves the favourites layer registered.
        assertNotNull(MapLayerManager.getInstance(main).getLayers().getLayer("__favorite"));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void onlineLayerIsRefusedWhileTheServerIsUnreachable() throws Exception {
        MainActivity2 main = AppStart.launch();
        // No comeOnline here, so the server counts as unreachable.
        openMenuRow(main, null, "ترافیک").performClick();

        // The toast is checked right after the click, with no wait, so the refusal happens within
        // the click itself.
        assertEquals(main.getString(R.string.server_access_error), ShadowToast.getTextOfLatestToast());
        // Lets one second of main-looper time pass, so any delayed work has run before the check
        // that the layer stayed absent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(MapLayerManager.getInstance(main).getLayers().hasLayer("__traffic"));
    }

    @Test
    public void cityThreeDViewIsOnlyForTheCityBaseMap() throws Exception {
        MainActivity2 main = AppStart.launch();
        comeOnline(main);
        LayerManager layers = MapLayerManager.getInstance(main).getLayers();
        openMenuRow(main, "نقشه پایه", "نقشه ماهواره‌ای").performClick();
        waitFor("satellite layer", () -> layers.getLayer("mapDataSatellite") != null);

        View threeD = openMenuRow(main, null, "نمای سه‌بعدی شهر");
        threeD.performClick();
        // String.valueOf turns a missing toast into "null", so the poll keeps waiting instead of
        // throwing.
        waitFor("the warning", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("نمای سه بعدی شهر"));
        assertFalse(layers.hasLayer("mapData3D"));

        openMenuRow(main, "نقشه پایه", "نقشه شهری").performClick();
        waitFor("city map", () -> "default".equals(main.getCurrentLayer().key));
        // The same row view is tapped again once the city map is back, and this time the 3D layer
        // must be added.
        threeD.performClick();
        waitFor("3D layer", () -> layers.getLayer("mapData3D") != null && onMap(main, layers.getLayer("mapData3D")));
    }

    @Test
    public void clearMapButtonTurnsTheLayersOffButKeepsTheBaseMap() throws Exception {
        MainActivity2 main = AppStart.launch();
        LayerManager layers = MapLayerManager.getInstance(main).getLayers();
        openMenuRow(main, "مکان‌ها", "بیمارستان‌ها").performClick();
        openMenuRow(main, null, "خط ۱ مترو").performClick();
        awaitElements(main, "hospital");
        awaitElements(main, "__metro");
        // References are taken before the clear, because afterwards the manager may no longer list
        // them.
        Layer hospitals = layers.getLayer("hospital"), metro = layers.getLayer("__metro");

        main.findViewById(R.id.ibClearMap).performClick();
        waitFor("layers off", () -> !onMap(main, hospitals) && !onMap(main, metro));
        // The hospital layer is removed from the manager, not merely hidden, while the base map
        // stays both on the map and visible.
        assertFalse(layers.hasLayer("hospital"));
        assertTrue(onMap(main, layers.getLayer("mapDataDefault")));
        assertTrue(layers.isLayerVisible("mapDataDefault"));
        // With a default of true, only a stored false passes, so the clear must have reset the
        // row's kept state.
        assertFalse(Preferences.getInstance(main).getBoolean(Screen.RightMenu5, StringUtils.toPrefKey("بیمارستان‌ها"), true));
    }

    @Test
    public void layersScreenFindsALayerByItsOtherName() throws Exception {
        MainActivity2 main = AppStart.launch();
        LayersActivity screen = openLayersScreen(main);
        ViewGroup list = screen.findViewById(R.id.llCategory);
        // Waits until the list is filled. The category checked here is the one the search must
        // then hide.
        waitFor("all categories", () -> withText(list, "خرید") != null);

        ((EditText) screen.findViewById(R.id.etSearchWord)).setText("بوستان");
        waitFor("the park layer alone", () -> withText(list, "پارک") != null && withText(list, "خرید") == null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ibClearSearchWord).getVisibility());
    }

    // ---- helpers: what a user does, and waiting for the app's background work ----

    /** The layer-count link of the right drawer opens the layers screen. */
    private static LayersActivity openLayersScreen(MainActivity2 main) throws InterruptedException {
        // Opens the right drawer; the layer count link lives there.
        main.findViewById(R.id.vRightMenu).performClick();
        TextView count = main.findViewById(R.id.tvLayerCount);
        // The count is filled and made clickable asynchronously, so the click waits until both are
        // true.
        waitFor("layer count", () -> count.getVisibility() == View.VISIBLE && count.hasOnClickListeners());
        count.performClick();
        // getNextStartedActivity removes the intent from the queue, so a later call will not
        // return it again.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LayersActivity.class.getName(), next.getComponent().getClassName());
        // setup takes the activity through create, start and resume before the test uses its
        // views.
        return Robolectric.buildActivity(LayersActivity.class, next).setup().get();
    }

    /** Opens a category of the layers screen and taps one layer's row, which flips its switch. */
    private static void clickLayer(LayersActivity screen, String category, String layer) throws InterruptedException {
        ViewGroup list = screen.findViewById(R.id.llCategory);
        // A one-element array lets the lambda store the found view, since a captured local must be
        // effectively final.
        View[] found = new View[1];
        waitFor("category " + category, () -> (found[0] = withText(list, category)) != null);
        found[0].performClick();
        waitFor("layer " + layer, () -> (found[0] = withText(list, layer)) != null);
        // Walks up from the title's view to the first ancestor that contains the switch, which is
        // the whole row.
        View row = (View) found[0].getParent();
        while (row.findViewById(R.id.swcStatus) == null)
            row = (View) row.getParent();
        row.performClick();
        // The switch must already be checked right after the click, with no wait.
        assertTrue(((SwitchCompat) row.findViewById(R.id.swcStatus)).isChecked());
    }

    /**
     * Depth-first; returns the first TextView whose whole text equals text, or null if none
     * matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Whether a text view under view shows text (within its line). */
    private static boolean hasText(View view, String text) {
        // Uses contains rather than equals, unlike withText.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** The user moves the map to pos and taps it there. */
    private static void tap(MainActivity2 main, MapPos pos) {
        // Moves the map at once (duration 0), then lets 100 ms of main-looper time pass before the
        // tap at pos.
        main.getMapView().setFocusPos(pos, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        SearchJobsTest.tap(main.getMapView(), pos);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T findFragment(FragmentManager manager, Class<T> type) {
        // Depth-first over each manager's fragments. A match at one level wins before its children
        // are searched.
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f))
                return (T) f;
            // Child managers are searched only for added fragments; getChildFragmentManager throws
            // for a fragment not attached to a host.
            T inner = f.isAdded() ? findFragment(f.getChildFragmentManager(), type) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }

    /** Opens the right drawer and finds the menu row titled title (inside the expander first when given). */
    private static View openMenuRow(MainActivity2 main, String expander, String title) throws InterruptedException {
        main.findViewById(R.id.vRightMenu).performClick();
        ViewGroup menu = main.findViewById(R.id.llMenu);
        View[] found = new View[1];
        // Looks for the expander's title when one is given, otherwise for the row's own title.
        waitFor("menu row " + title, () -> (found[0] = rowTitled(menu, expander == null ? title : expander)) != null);
        if (expander != null) {
            // Clicking the expander shows its child rows, which may appear later, hence the second
            // wait.
            found[0].performClick();
            waitFor("menu row " + title, () -> (found[0] = rowTitled(menu, title)) != null);
        }
        return found[0];
    }

    /** A menu row carries its item as tag; an expander row carries its child layout. */
    private static View rowTitled(ViewGroup group, String title) {
        // A child's tag decides the match. A RightMenuItem tag is matched by the item's name, and
        // a View tag by the tvTitle text. With no tag, a ViewGroup is searched recursively. Any
        // other tag is skipped without looking inside.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            Object tag = child.getTag();
            if (tag instanceof RightMenuItem && title.equals(((RightMenuItem) tag).name))
                return child;
            // The cast assumes every row tagged with a View has a tvTitle TextView.
            if (tag instanceof View && title.equals(((TextView) child.findViewById(R.id.tvTitle)).getText().toString()))
                return child;
            if (tag == null && child instanceof ViewGroup) {
                View inner = rowTitled((ViewGroup) child, title);
                if (inner != null)
                    return inner;
            }
        }
        return null;
    }

    /** The data source of the map layer registered under name, once it holds elements. */
    private static LocalVectorDataSource awaitElements(MainActivity2 main, String name) throws InterruptedException {
        LayerManager layers = MapLayerManager.getInstance(main).getLayers();
        // Both the layer and its elements load in the background, so the wait covers both. The
        // cast assumes a VectorLayer here always has a LocalVectorDataSource.
        waitFor("elements of layer " + name, () -> layers.getLayer(name) instanceof VectorLayer
                && ((LocalVectorDataSource) ((VectorLayer) layers.getLayer(name)).getDataSource()).getAll().size() > 0);
        Layer layer = layers.getLayer(name);
        // Checks the layer's own visible flag and its presence on the map view separately; either
        // can fail alone.
        assertTrue(layer.isVisible());
        assertTrue("layer " + name + " is on the map view", onMap(main, layer));
        return (LocalVectorDataSource) ((VectorLayer) layer).getDataSource();
    }

}
