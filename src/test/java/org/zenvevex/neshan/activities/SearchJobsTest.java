/*
 * Robolectric tests for the main screen's search-area jobs: text and voice search, the nearby
 * lists, place and location sheets, measuring, the grave search and the panorama viewer. Each test
 * launches through AppStart against the local server and drives the screen with clicks, typed text
 * and synthetic touch events. It waits with waitFor until the asynchronous answers arrive, then
 * checks the top fragment, the sheet's inner fragment, the map's markers and focus, or the intents
 * started. The static helpers locate the sheet content, find views by their visible text, run a
 * search and pick a result, and feed touches to the map. They are package-visible so other test
 * classes can call them.
 */
package org.zenvevex.neshan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvevex.neshan.activities.UserSteps.idle;
import static org.zenvevex.neshan.activities.UserSteps.waitFor;
import static org.zenvevex.neshan.activities.UserSteps.mercator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.rallevia.core.MapPos;
import com.rallevia.core.ScreenPos;
import com.rallevia.vectorelements.VectorElementVector;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.fragments.FloatFragment.SearchFragment;
import org.zenvevex.neshan.services.PingService;

import app.bottomsheet.FloatBottomSheetFragment;
import app.bottomsheet.GraveSearchFragment;
import app.bottomsheet.NearbyFragment;
import app.bottomsheet.NearbyFragment2;
import app.util.AppUtils;
import app.util.FavoriteUtils;
import detail.BusLineFragment;
import detail.GraveSheet;
import detail.LocationInfoFragment;
import detail.MeasureFragment;
import detail.PoiDetailFragment;

/** The search area's jobs, each driven from the main screen as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /**
     * Runs once for the class, so every launch below talks to the local server.
     */
    @BeforeClass
    public static void localServer() throws Exception {
        AppStart.useLocalServer();
    }

    /** The fragment shown in the bottom sheet on top of the main screen, or null. */
    static Fragment sheetContent(MainActivity2 main) {
        // Returns null both when the top fragment is some other panel and when the floating sheet
        // exists but has not yet created its bottom sheet.
        Fragment top = main.getTopFragment();
        if (!(top instanceof FloatBottomSheetFragment) || ((FloatBottomSheetFragment) top).getBottomSheet() == null)
            return null;
        return ((FloatBottomSheetFragment) top).getBottomSheet().getInnerFragment();
    }

    static <T extends Fragment> T waitForSheet(MainActivity2 main, Class<T> type) throws InterruptedException {
        // Waits for both the type and a created view, since a fragment can be attached before its
        // view exists. Once the wait ends, the cast below matches the checked type.
        waitFor(type.getSimpleName(), () -> type.isInstance(sheetContent(main)) && sheetContent(main).getView() != null);
        return type.cast(sheetContent(main));
    }

    private static void touch(MapView map, int action, long downTime, ScreenPos at) {
        // Every event of one gesture shares the down time, while the event time is the current
        // uptime. The meta state is 0.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at.getX(), at.getY(), 0);
        map.dispatchTouchEvent(event);
        // recycle returns the event to Android's pool once the map has consumed it.
        event.recycle();
    }

    /** A finger on the map at pos, lifted at once: a tap once the double-tap time has passed. */
    static void tap(MapView map, MapPos pos) {
        ScreenPos at = map.mapToScreen(pos);
        long down = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, down, at);
        idle(50);
        touch(map, MotionEvent.ACTION_UP, down, at);
        // Idling past the double-tap timeout keeps the next tap from pairing with this one into a
        // double tap.
        idle(ViewConfiguration.getDoubleTapTimeout() + 50);
    }

    /** A finger held on the map at pos past the long-press time. */
    static void longPress(MapView map, MapPos pos) {
        ScreenPos at = map.mapToScreen(pos);
        long down = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, down, at);
        // Holding 100 ms past the long-press timeout lets the map's gesture detector fire the long
        // press before the finger lifts.
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        touch(map, MotionEvent.ACTION_UP, down, at);
        idle(100);
    }

    /** The map screen checks the connection a few seconds after start by starting PingService: run it as Android does. */
    static void comeOnline(MainActivity2 main) throws InterruptedException {
        // Waits past the screen's delayed connection check so the ping service has been asked for.
        idle(6000);
        Intent ping = null;
        // Drains every started service and keeps the last PingService intent, because other
        // services may have been started in between.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (PingService.class.getName().equals(started.getComponent().getClassName()))
                ping = started;
        assertNotNull("the app asks for a ping", ping);
        // Robolectric does not run started services by itself, so the service is built and given
        // one start command with flags 0 and start id 1.
        Robolectric.buildService(PingService.class, ping).create().startCommand(0, 1);
        waitFor("the server's answer to the ping", () -> AppUtils.isPingOnline(main));
    }

    /** Back, as often as the open panels need, to the bare map. */
    static void backToMap(MainActivity2 main) {
        // Presses back at most four times, idling 500 ms after each. If a panel is still open
        // after that, the assertion fails instead of looping on.
        for (int i = 0; i < 4 && main.getTopFragment() != null; i++) {
            main.onBackPressed();
            idle(500);
        }
        assertNull(main.getTopFragment());
    }

    /** Draws the screen frame by frame, as the display does while the drawers slide. */
    static void drawFrames(MainActivity2 main, int frames) {
        // Uses the window's decor view, so the drawers and every sheet are drawn. The screen must
        // already be laid out for createBitmap to accept its size.
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < frames; i++) {
            screen.draw(new Canvas(bitmap));
            idle(16);
        }
    }

    /** The texts of the visible text views under a view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view cuts off its whole subtree, so visible children inside a hidden
        // group are left out too.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are skipped, so blank labels don't appear in the list used in assertion
        // messages.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        // Walks depth-first with the parent first, which gives the layout order of the children.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    /** The first visible view under root whose text is the given one. */
    static View viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        // contentEquals compares the characters of any CharSequence, so spanned text in a TextView
        // still matches a plain String.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        // Returns the first match in depth-first order, so a text that appears twice resolves to
        // the upper or earlier view.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static SearchFragment search(MainActivity2 main, String word) throws InterruptedException {
        main.findViewById(R.id.tvSearch).performClick();
        waitFor("the search panel", () -> main.getTopFragment() instanceof SearchFragment && main.getTopFragment().getView() != null);
        SearchFragment search = (SearchFragment) main.getTopFragment();
        ((EditText) search.getView().findViewById(R.id.etSearchWord)).setText(word);
        LinearLayout results = search.getView().findViewById(R.id.llSearch);
        // Both conditions are needed: rows can already exist while a search is still running, and
        // the assertions must see the finished list.
        waitFor("search results", () -> results.getChildCount() > 0 && !search.searchInProgress);
        return search;
    }

    static void pickResult(SearchFragment search, String title) {
        LinearLayout results = search.getView().findViewById(R.id.llSearch);
        View row = viewWithText(results, title);
        assertNotNull("no result " + title + " in " + texts(results), row);
        // Climbs from the matching text view to the direct child of the results list, so the whole
        // result row is clicked. This assumes the text was found under results, which viewWithText
        // guarantees here.
        while (row.getParent() != results)
            row = (View) row.getParent();
        row.performClick();
    }

    @Test
    public void searchFindsAPlaceAndShowsItOnTheMap() throws Exception {
        MainActivity2 main = AppStart.launch();
        SearchFragment search = search(main, "کوهسنگی");
        List<String> found = texts(search.getView().findViewById(R.id.llSearch));
        // The search must return the matching place as well as the matching street.
        assertTrue(found.toString(), found.contains("مجتمع تجاری کوهسنگی"));
        assertTrue(found.toString(), found.contains("خیابان کوهسنگی"));

        pickResult(search, "مجتمع تجاری کوهسنگی");
        PoiDetailFragment sheet = waitForSheet(main, PoiDetailFragment.class);
        waitFor("the place's title", () -> "مجتمع تجاری کوهسنگی".equals(sheet.getHeader1Text()));
        // its marker on the map, at POINT(59.5765 36.2800)
        VectorElementVector markers = main.getMapFragment().getPoiLayer().getAll();
        assertEquals(1, markers.size());
        // The marker's centre is in projected coordinates. toWgs84 gives longitude as x and
        // latitude as y.
        MapPos marker = MapView.webMercatorProjection.toWgs84(markers.get(0).getGeometry().getCenterPos());
        assertEquals(59.5765, marker.getX(), 1e-6);
        assertEquals(36.2800, marker.getY(), 1e-6);
        // a tap on the sheet's header raises it and brings the place into view above it
        sheet.getView().findViewById(R.id.rlHeader).performClick();
        // Leaves time for the sheet to rise and the map to move.
        idle(1000);
        MapPos focus = MapView.webMercatorProjection.toWgs84(main.getMapView().getFocusPos());
        assertEquals(59.5765, focus.getX(), 1e-4);
        assertTrue(main.getMapView().getZoom() >= 16);
    }

    static NearbyFragment2 nearbyTab(NearbyFragment nearby, int tab) throws InterruptedException {
        // Takes the page straight from the pager adapter, then waits until its list and the list's
        // adapter exist.
        NearbyFragment2 page = (NearbyFragment2) nearby.pagerAdapter.getItem(tab);
        waitFor("the list of tab " + tab, () -> page.lvMain != null && page.lvMain.getAdapter() != null);
        return page;
    }

    /** The rows' titles of a list of the nearby screen. */
    static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvTitle)).getText().toString());
        return titles;
    }

    @Test
    public void nearbyListsThePlacesAndTheTransportAroundTheMapCentre() throws Exception {
        MainActivity2 main = AppStart.launch();
        // the map centred by the shrine
        main.getMapView().setFocusPos(mercator(59.6140, 36.2880), 0);
        main.findViewById(R.id.vNearby).performClick();
        waitFor("the nearby panel", () -> main.getTopFragment() instanceof NearbyFragment && main.getTopFragment().getView() != null);
        NearbyFragment nearby = (NearbyFragment) main.getTopFragment();
        // places in the 500 m square around it, nearest first
        ListView byDistance = nearbyTab(nearby, nearby.pagerAdapter.secondaryTab).lvMain;
        // The order is checked exactly, because this tab sorts by distance from the centre.
        assertEquals(List.of("حرم مطهر امام رضا (ع)", "مسجد گوهرشاد", "هتل زیارت", "کبابی حاج حسن"), rowTitles(byDistance));
        // transport near it, by kind
        ListView transport = nearbyTab(nearby, nearby.pagerAdapter.primaryTab).lvMain;
        assertEquals(List.of("تاکسی", "خطوط اتوبوس"), rowTitles(transport));

        // a row opens the place's sheet
        byDistance.getAdapter().getView(0, null, byDistance).performClick();
        PoiDetailFragment sheet = waitForSheet(main, PoiDetailFragment.class);
        waitFor("the place's title", () -> "حرم مطهر امام رضا (ع)".equals(sheet.getHeader1Text()));

        // public transport opens on its own tab, by Ahmadabad
        backToMap(main);
        main.getMapView().setFocusPos(mercator(59.5728, 36.3040), 0);
        main.findViewById(R.id.vPublicTransport).performClick();
        waitFor("the nearby panel", () -> main.getTopFragment() instanceof NearbyFragment && main.getTopFragment().getView() != null);
        NearbyFragment transit = (NearbyFragment) main.getTopFragment();
        // The transport entry point opens the panel on the transport tab rather than on the
        // default tab.
        assertEquals(transit.pagerAdapter.primaryTab, transit.viewPager.getCurrentItem());
        // a bus line's row opens the line's sheet, and it stays
        ListView lines = nearbyTab(transit, transit.pagerAdapter.primaryTab).lvMain;
        assertEquals(List.of("خطوط اتوبوس", "مترو"), rowTitles(lines));
        ((View) viewWithText(lines, "خطوط اتوبوس").getParent()).performClick();
        idle(500);
        View row = viewWithText(lines, "خط 11 : میدان شهدا - هاشمیه");
        // Climbs from the line's text to the nearest ancestor with a click handler, because the
        // label itself has none.
        while (!row.hasOnClickListeners())
            row = (View) row.getParent();
        row.performClick();
        BusLineFragment line = waitForSheet(main, BusLineFragment.class);
        waitFor("the line's stops", () -> texts(line.getView()).contains("هاشمیه"));
        assertEquals("خط 11", line.getHeader1Text());
        // Waits a second and checks again, so a sheet that closed or was replaced right after
        // opening would fail the test.
        idle(1000);
        assertEquals(line, sheetContent(main));
        assertTrue(line.isAdded());
    }

    @Test
    public void aPlaceSheetCallsSharesKeepsAFavouriteAndOpensItsPhotos() throws Exception {
        MainActivity2 main = AppStart.launch();
        pickResult(search(main, "گلستان"), "رستوران سنتی گلستان");
        PoiDetailFragment sheet = waitForSheet(main, PoiDetailFragment.class);
        waitFor("the place's title", () -> "رستوران سنتی گلستان".equals(sheet.getHeader1Text()));
        View view = sheet.getView();
        List<String> shown = texts(view);
        assertTrue(shown.toString(), shown.contains("خیابان احمدآباد، بین عدالت ۱۰ و ۱۲"));
        assertTrue(shown.toString(), shown.contains("05138441234"));

        // Buttons are found by their label, because the sheet's action row is checked as the user
        // sees it.
        viewWithText(view, "تماس").performClick();
        idle(100);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial intent carries the phone number shown on the sheet as a tel: URI.
        assertEquals("tel:05138441234", call.getDataString());

        viewWithText(view, "اشتراک‌گذاری").performClick();
        idle(100);
        Intent share = shadowOf(main).getNextStartedActivity();
        // Sharing starts a chooser whose wrapped intent holds the text. That text begins with the
        // place's title and a line break.
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("رستوران سنتی گلستان\n"));

        viewWithText(view, "مورد علاقه").performClick();
        idle(100);
        // The place found in this search has id 1 in the server's data.
        assertTrue(FavoriteUtils.isFavorite(main, 1));

        // the place's two photos on the server
        View photos = sheet.getView().findViewById(R.id.tvImageCount);
        // The photo count is shown only after the photos have been loaded from the server.
        waitFor("the photos", () -> photos.isShown());
        assertEquals("2 عکس", ((TextView) photos).getText().toString());
        ((View) photos.getParent()).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        GalleryActivity pages = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
        // The gallery shows one page per photo, two here.
        assertEquals(2, ((ViewPager) pages.findViewById(R.id.vpMain)).getAdapter().getCount());
    }

    @Test
    public void aLongPressShowsWhatIsThereAndMeasuresFromIt() throws Exception {
        MainActivity2 main = AppStart.launch();
        MapView map = main.getMapView();
        // on Ahmadabad street
        MapPos here = mercator(59.5700, 36.30625);
        // The map is centred and zoomed first, so mapToScreen puts the press on the street.
        map.setFocusPos(here, 0);
        map.setZoom(16, 0);
        longPress(map, here);
        LocationInfoFragment sheet = waitForSheet(main, LocationInfoFragment.class);
        waitFor("the road's name", () -> "خیابان احمدآباد".equals(sheet.getHeader1Text()));
        List<String> shown = texts(sheet.getView());
        // its neighbourhood and coordinates
        assertTrue(shown.toString(), shown.contains("احمدآباد"));
        // The coordinates are shown latitude first, with six decimals and Persian digits. For
        // example, 36.30625 reads as ۳۶.۳۰۶۲۵۰.
        assertTrue(shown.toString(), shown.contains("۳۶.۳۰۶۲۵۰, ۵۹.۵۷۰۰۰۰"));
        viewWithText(sheet.getView(), "اشتراک‌گذاری").performClick();
        idle(100);
        Intent sent = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("خیابان احمدآباد\n"));

        // measuring from there: a second point 0.01 degrees east
        viewWithText(sheet.getView(), "اندازه‌گیری").performClick();
        MeasureFragment measure = waitForSheet(main, MeasureFragment.class);
        // The measure tool adds the map's current centre as a point, so the centre is moved before
        // each add.
        map.setFocusPos(mercator(59.5800, 36.30625), 0);
        measure.getView().findViewById(R.id.ibAdd).performClick();
        // 0.01° of longitude at latitude 36.306° is about 896 m on a 6371 km sphere: 111195 m per
        // degree × 0.01 × cos 36.306° (0.806) ≈ 896.
        assertEquals("طول خط: 896 متر", ((TextView) measure.getView().findViewById(R.id.tvTitle)).getText().toString());
        // a third point north of it makes a triangle, whose area reads in square metres
        map.setFocusPos(mercator(59.5800, 36.3100), 0);
        measure.getView().findViewById(R.id.ibAdd).performClick();
        // Switches the reading from the line's length to the enclosed area.
        measure.getView().findViewById(R.id.ibMode).performClick();
        // The points form a right triangle with legs of about 896 m east and 0.00375° × 111195 ≈
        // 417 m north, so the area is about 896 × 417 / 2 ≈ 186800 m².
        assertEquals("مساحت: 186824 مترمربع", ((TextView) measure.getView().findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void graveSearchFromTheLayersMenuShowsTheGraveOnTheMap() throws Exception {
        MainActivity2 main = AppStart.launch();
        main.findViewById(R.id.vRightMenu).performClick();
        // Forty drawn frames let the right drawer slide fully open before its menu is searched.
        drawFrames(main, 40);
        View menu = main.getRightDrawerFragment().getView();
        waitFor("the menu", () -> viewWithText(menu, "جست‌وجوی متوفیان") != null);
        ((View) viewWithText(menu, "جست‌وجوی متوفیان").getParent()).performClick();
        waitFor("the grave search", () -> main.getTopFragment() instanceof GraveSearchFragment && main.getTopFragment().getView() != null);
        GraveSearchFragment graves = (GraveSearchFragment) main.getTopFragment();
        View form = graves.getView();
        // at least one name is needed
        form.findViewById(R.id.grave_search_do_search).performClick();
        assertEquals("وارد کردن حداقل یکی از ۳ فیلد الزامی است",
                ((TextInputLayout) form.findViewById(R.id.grave_search_last_name_ti)).getError().toString());
        // Submitting with all three fields empty sets an error on the last-name field and sends no
        // request.
        assertFalse(graves.hasPendingSearch);

        // the one Maryam has no known burial place: not found
        EditText firstName = form.findViewById(R.id.grave_search_first_name);
        firstName.setText("مریم");
        form.findViewById(R.id.grave_search_do_search).performClick();
        waitFor("the search's answer", () -> !graves.hasPendingSearch);
        assertTrue(form.findViewById(R.id.grave_search_result_not_found).isShown());
        main.onBackPressed();
        // Clears the first name so the next search uses the last name alone.
        firstName.setText("");

        ((EditText) form.findViewById(R.id.grave_search_last_name)).setText("کریمی");
        form.findViewById(R.id.grave_search_do_search).performClick();
        RecyclerView found = form.findViewById(R.id.grave_search_list);
        // Waits for the request to end and for rows to be laid out, because the adapter can be
        // filled before its children exist.
        waitFor("the graves found", () -> !graves.hasPendingSearch && found.getChildCount() > 0);
        // the two Karimis buried with a known place
        assertEquals(2, found.getAdapter().getItemCount());

        found.getChildAt(0).performClick();
        GraveSheet sheet = waitForSheet(main, GraveSheet.class);
        assertEquals("آرامگاه محمد کریمی", sheet.getHeader1Text());
        // the map on the grave, in the Behesht-e Reza cemetery
        idle(1000);
        MapPos focus = MapView.webMercatorProjection.toWgs84(main.getMapView().getFocusPos());
        assertEquals(59.7122, focus.getX(), 1e-4);
        assertEquals(36.2361, focus.getY(), 1e-4);
        // The grave is the only marker on the place layer.
        assertEquals(1, main.getMapFragment().getPoiLayer().getAll().size());
    }

    @Test
    public void aPanoramaTakenNearALongPressOpensInItsViewer() throws Exception {
        MainActivity2 main = AppStart.launch();
        MapView map = main.getMapView();
        // on Imam Reza street, where a panorama was taken
        MapPos here = mercator(59.6040, 36.2835);
        map.setFocusPos(here, 0);
        map.setZoom(16, 0);
        longPress(map, here);
        waitForSheet(main, LocationInfoFragment.class);
        // The panorama preview sits in the location sheet. It becomes shown and clickable only
        // once a nearby panorama has been found.
        View panorama = main.getTopFragment().getView().findViewById(R.id.rlStreetView);
        waitFor("the panorama's picture", () -> panorama.isShown() && panorama.isClickable());
        panorama.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PanoramaActivity.class.getName(), open.getComponent().getClassName());
        // The viewer is opened with the pressed longitude as a double extra.
        assertEquals(59.6040, open.getDoubleExtra("lng", 0), 1e-9);

        ActivityController<PanoramaActivity> screen = Robolectric.buildActivity(PanoramaActivity.class, open).setup();
        PanoramaActivity viewer = screen.get();
        // The viewer hides its progress bar once the panorama is drawn.
        waitFor("the panorama", () -> viewer.pbLoad.getVisibility() == View.GONE);
        // The high-quality button's tag holds the id of the panorama on screen.
        assertEquals("pano-imam-reza-1", viewer.ibHQ.getTag());

        // back from the background, the hotspot moves on to the next panorama, also when its
        // picture is no longer cached
        waitFor("the neighbour's picture", () -> viewer.bitmaps.get(viewer.panoProvider + "PanoSphereProvider.ashx?cd=pano-imam-reza-2&z=1") != null);
        // Takes the viewer through the background and back before the cache is emptied. Moving on
        // must then work after a restart and with nothing cached.
        screen.pause().stop().restart().resume();
        viewer.bitmaps.evictAll();
        // Keeps the current image so the wait below can tell by identity when a new one replaces
        // it.
        Object first = viewer.panoramaView.getImage();
        // Moves on through the first hotspot to the neighbouring panorama.
        viewer.changepano(1);
        waitFor("the next panorama", () -> viewer.panoramaView.getImage() != first && viewer.pbLoad.getVisibility() == View.GONE);
        assertEquals("pano-imam-reza-2", viewer.ibHQ.getTag());
        assertEquals(2, viewer.current_pic_hq);
    }

    @Test
    public void searchWaitsForThreeLettersAndLeavesOutTheKindsFilteredOff() throws Exception {
        MainActivity2 main = AppStart.launch();
        main.findViewById(R.id.tvSearch).performClick();
        waitFor("the search panel", () -> main.getTopFragment() instanceof SearchFragment && main.getTopFragment().getView() != null);
        SearchFragment search = (SearchFragment) main.getTopFragment();
        View panel = search.getView();
        EditText word = panel.findViewById(R.id.etSearchWord);
        // Two letters are fewer than a search needs, so only the help text shows and no result
        // rows are added.
        word.setText("کو");
        waitFor("the search help", () -> panel.findViewById(R.id.tvSearchHelp).isShown());
        assertEquals(0, ((LinearLayout) panel.findViewById(R.id.llSearch)).getChildCount());

        // roads filtered off: Kuhsangi street is no longer found, its places are
        panel.findViewById(R.id.tvRoad).performClick();
        word.setText("کوهسنگی");
        LinearLayout results = panel.findViewById(R.id.llSearch);
        waitFor("search results", () -> results.getChildCount() > 0 && !search.searchInProgress);
        List<String> found = texts(results);
        assertTrue(found.toString(), found.contains("مجتمع تجاری کوهسنگی"));
        // With roads filtered off, the street is missing while the commercial complex of the same
        // name is still found.
        assertFalse(found.toString(), found.contains("خیابان کوهسنگی"));
    }

    @Test
    public void voiceSearchSearchesTheSpokenWords() throws Exception {
        MainActivity2 main = AppStart.launch();
        main.findViewById(R.id.ibVoiceSearch).performClick();
        waitFor("the search panel", () -> main.getTopFragment() instanceof SearchFragment && main.getTopFragment().getView() != null);
        SearchFragment search = (SearchFragment) main.getTopFragment();
        // the speech recognizer is asked for Persian
        Intent listen = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());
        assertEquals("fa-IR", listen.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        ArrayList<String> heard = new ArrayList<>(List.of("بازار رضا", "بازار"));
        // The recognizer's result is fed back as an ordered list of candidates, and the first one
        // fills the search field.
        shadowOf(main).receiveResult(listen, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("بازار رضا", ((EditText) search.getView().findViewById(R.id.etSearchWord)).getText().toString());
        LinearLayout results = search.getView().findViewById(R.id.llSearch);
        waitFor("search results", () -> results.getChildCount() > 0 && !search.searchInProgress);
        // The spoken words run the same search as typed ones, and the results include the bazaar.
        assertTrue(texts(results).toString(), texts(results).contains("بازار رضا"));
    }
}
