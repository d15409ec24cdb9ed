/*
 * Drives the bus stop, bus line, live bus and metro sheets the way a user reaches them: by tapping
 * the map at set coordinates or by picking a search result. Helpers imported from SearchJobsTest
 * and UserSteps perform the taps and searches, list a view's texts and wait for sheets. waitFor
 * polls while the main looper and background threads run, so each check waits for the asynchronous
 * answers before it asserts. Activities that a sheet starts are not run automatically; the test
 * builds them from the captured intents. One test also switches the default time zone and restores
 * it afterwards.
 */
package org.zenvevex.neshan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvevex.neshan.activities.SearchJobsTest.backToMap;
import static org.zenvevex.neshan.activities.SearchJobsTest.comeOnline;
import static org.zenvevex.neshan.activities.SearchJobsTest.pickResult;
import static org.zenvevex.neshan.activities.SearchJobsTest.search;
import static org.zenvevex.neshan.activities.SearchJobsTest.sheetContent;
import static org.zenvevex.neshan.activities.SearchJobsTest.tap;
import static org.zenvevex.neshan.activities.SearchJobsTest.texts;
import static org.zenvevex.neshan.activities.SearchJobsTest.viewWithText;
import static org.zenvevex.neshan.activities.SearchJobsTest.waitForSheet;
import static org.zenvevex.neshan.activities.UserSteps.idle;
import static org.zenvevex.neshan.activities.UserSteps.mercator;
import static org.zenvevex.neshan.activities.UserSteps.waitFor;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.rallevia.core.MapPos;

import java.util.List;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.bottomSheet.MetroStationPriceActivity;
import org.zenvevex.neshan.activities.bottomSheet.MetroStationTimingActivity;

import detail.BusLineFragment;
import detail.BusLineSheet;
import detail.BusStationFragment;
import detail.MetroLineBottomSheet;
import detail.MetroStationBottomSheet;

/** Bus and metro sheets, opened from the map and from the search as a user does. */
@RunWith(RobolectricTestRunner.class)
public class TransitJobsTest {

    @BeforeClass
    public static void localServer() throws Exception {
        AppStart.useLocalServer();
    }

    /** The user moves the map to pos at the given zoom and taps it there. */
    static void tapAt(MapView map, MapPos pos, float zoom) {
        // Duration 0 moves and zooms the map at once, with no animation, so the tap below hits a
        // settled map.
        map.setFocusPos(pos, 0);
        map.setZoom(zoom, 0);
        tap(map, pos);
    }

    @Test
    public void aTapOnABusStopShowsItsLinesWithTheirNextBusAndALineItsStops() throws Exception {
        MainActivity2 main = AppStart.launch();
        comeOnline(main);
        MapView map = main.getMapView();
        // Shohada Square's bus stop, zoomed in to street level
        MapPos stop = mercator(59.6045, 36.2966);
        // Zoom 16 is the lowest level at which stops answer; the last test shows that zoom 15
        // opens nothing.
        tapAt(map, stop, 16);
        BusStationFragment sheet = waitForSheet(main, BusStationFragment.class);
        // The header is filled in after the sheet appears, so the test waits for it before reading
        // the texts.
        waitFor("the stop's lines", () -> "ایستگاه میدان شهدا".equals(sheet.getHeader1Text()));
        List<String> shown = texts(sheet.getView());
        assertTrue(shown.toString(), shown.contains("خط 11") && shown.contains("خط 1"));
        // the server's times: minutes to the next bus, or the first bus's departure out of hours
        waitFor("the stop's code", () -> texts(sheet.getView()).contains("کد: 1"));
        View lineOne = viewWithText(sheet.getView(), "خط 1");
        // Climbs from the label to the nearest ancestor with a click listener, which is the whole
        // row of that line.
        while (!lineOne.hasOnClickListeners())
            lineOne = (View) lineOne.getParent();
        TextView next = lineOne.findViewById(R.id.tvDetail);
        // Only the prefix is checked, because the remaining text depends on the hour, as the
        // comment above says.
        assertTrue(next.getText().toString(), next.getText().toString().startsWith("زمان"));

        // a line's row opens the line with its stops
        View row = viewWithText(sheet.getView(), "خط 11");
        while (!row.hasOnClickListeners())
            row = (View) row.getParent();
        // Clicking the row replaces the stop sheet with the line sheet, which waitForSheet then
        // returns.
        row.performClick();
        BusLineFragment line = waitForSheet(main, BusLineFragment.class);
        waitFor("the line's stops", () -> texts(line.getView()).contains("هاشمیه"));
        List<String> stops = texts(line.getView());
        // The relative indices check that the stops are listed in travel order along the line.
        assertTrue(stops.toString(), stops.indexOf("میدان شهدا") < stops.indexOf("بیمارستان قائم")
                && stops.indexOf("بیمارستان قائم") < stops.indexOf("هاشمیه"));
        // and the line on the map
        assertTrue(main.getMapFragment().getPoiLayer().getAll().size() > 0);

        // its way back opens with the same stops the other way round
        TextView wayBack = main.findViewById(R.id.tvAction);
        // The action button is shared by the main screen, so the test waits until it carries the
        // way-back label before clicking.
        waitFor("the way back", () -> wayBack.isShown() && "مسیر برگشت".equals(wayBack.getText().toString()));
        wayBack.performClick();
        waitFor("the way back's stops", () -> {
            // While the sheet is being swapped, its content may be another fragment or have no
            // view yet. The empty list makes the check fail until the new line sheet is in place.
            List<String> back = sheetContent(main) instanceof BusLineFragment && sheetContent(main).getView() != null
                    ? texts(sheetContent(main).getView()) : List.of();
            // Checks the reversed order: on the way back, the last stop of the first sheet now
            // comes before the first.
            return back.contains("هاشمیه") && back.indexOf("هاشمیه") < back.indexOf("میدان شهدا");
        });
        // One more second of idling makes sure the new sheet stays in place and is not replaced by
        // a late callback.
        idle(1000);
        assertTrue(sheetContent(main) instanceof BusLineFragment && sheetContent(main).isAdded());
        // measured from the stop it was opened at, as the first sheet is
        List<String> back = texts(sheetContent(main).getView());
        // The distances are measured from the stop the first sheet was opened at, so that stop
        // reads 0 and a later one reads 3.1 km.
        assertTrue(back.toString(), back.contains("0 متر") && back.contains("3.1 کیلومتر"));

        // a bus running on it opens its own sheet, and that shows its line again
        waitFor("the line's buses", () -> main.getMapFragment().clickablePinLayer != null
                && main.getMapFragment().clickablePinLayer.getAll().size() > 0);
        // Takes the first bus pin's center and taps exactly there after centering the map on it.
        MapPos bus = main.getMapFragment().clickablePinLayer.getAll().get(0).getGeometry().getCenterPos();
        map.setFocusPos(bus, 0);
        tap(map, bus);
        BusLineSheet live = waitForSheet(main, BusLineSheet.class);
        View showLine = live.getView().findViewById(R.id.ibAction);
        // The button that opens the bus's line shows only once the bus's data has loaded.
        waitFor("the bus's line", showLine::isShown);
        assertTrue(live.getHeader1Text(), live.getHeader1Text().startsWith("کد اتوبوس: 11"));
        showLine.performClick();
        BusLineFragment again = waitForSheet(main, BusLineFragment.class);
        waitFor("its stops", () -> texts(again.getView()).contains("پارک ملت"));
    }

    @Test
    public void aTapOnAMetroStationShowsTheNextTrainsAndTheSearchFindsItsLine() throws Exception {
        MainActivity2 main = AppStart.launch();
        MapView map = main.getMapView();
        // Ghasem Soleimani, the first station of line 1
        MapPos station = mercator(59.4900, 36.3350);
        // Zoom 17 brings the map close enough for the metro station to answer the tap.
        tapAt(map, station, 17);
        MetroStationBottomSheet sheet = waitForSheet(main, MetroStationBottomSheet.class);
        assertEquals("ایستگاه قاسم سلیمانی", sheet.getHeader1Text());
        // a row a direction: the minutes to the next train towards the airport (none out of
        // hours), and no train towards this end of the line
        waitFor("the next trains", () -> texts(sheet.getView()).contains("فرودگاه/وکیل‌آباد"));
        List<String> shown = texts(sheet.getView());
        // Relies on texts listing each direction's label directly before its time, so the element
        // after the label is that direction's value.
        String toAirport = shown.get(shown.indexOf("وکیل‌آباد/فرودگاه") + 1);
        // Accepts the three forms the time can take: a number of minutes, an arriving-soon text,
        // or the unknown text when there is no train.
        assertTrue(toAirport, toAirport.endsWith(" دقیقه") || toAirport.equals("تا لحظاتی دیگر") || toAirport.equals("نامشخص"));
        // The first station of the line gets no train towards its own end, so that direction
        // always reads as unknown.
        assertEquals("نامشخص", shown.get(shown.indexOf("فرودگاه/وکیل‌آباد") + 1));

        backToMap(main);
        // The search result is chosen by its exact displayed title, which names the line and its
        // two end stations.
        pickResult(search(main, "فرودگاه"), "خط ۱ قاسم سلیمانی-فرودگاه");
        MetroLineBottomSheet line = waitForSheet(main, MetroLineBottomSheet.class);
        waitFor("the line's stations", () -> texts(line.getView()).contains("احمدآباد"));
        List<String> stations = texts(line.getView());
        // Again, the order of the indices checks that the stations are listed from one end of the
        // line to the other.
        assertTrue(stations.toString(), stations.indexOf("قاسم سلیمانی") < stations.indexOf("احمدآباد")
                && stations.indexOf("احمدآباد") < stations.indexOf("فرودگاه"));
    }

    @Test
    public void aStationSheetOpensTheStationsTimetableAndFares() throws Exception {
        MainActivity2 main = AppStart.launch();
        MapView map = main.getMapView();
        // Daneshgah, the third of the four stations of line 2
        MapPos station = mercator(59.5880, 36.2900);
        tapAt(map, station, 17);
        MetroStationBottomSheet sheet = waitForSheet(main, MetroStationBottomSheet.class);
        assertEquals("ایستگاه دانشگاه", sheet.getHeader1Text());

        // its timetable, in Mashhad's time: a tab a direction, opening on the last
        viewWithText(sheet.getView(), "جدول زمان\u200cبندی").performClick();
        idle(100);
        // Robolectric only records the started intent. The timetable activity is built from that
        // intent below, so the next started activity must be the one this click produced.
        Intent timing = shadowOf(main).getNextStartedActivity();
        TimeZone zone = TimeZone.getDefault();
        // The timetable renders times in the default zone, so it is set to Asia/Tehran for the
        // build. The finally block puts back the saved zone so later tests are not affected.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        try {
            MetroStationTimingActivity timetable = Robolectric.buildActivity(MetroStationTimingActivity.class, timing).setup().get();
            idle(100);
            ViewPager pages = timetable.findViewById(R.id.vpMain);
            // One page for each direction of travel. The current item being 1 means the pager
            // opens on the last tab.
            assertEquals(2, pages.getAdapter().getCount());
            assertEquals("به\u200cطرف کوهسنگی", pages.getAdapter().getPageTitle(0).toString());
            assertEquals(1, pages.getCurrentItem());
            assertTrue(((TextView) timetable.findViewById(R.id.tvBack)).getText().toString().endsWith("دانشگاه"));
            // weekdays are chosen first: six trains from 06:00
            Fragment towardsKuhsangi = (Fragment) pages.getAdapter().instantiateItem(pages, 0);
            ListView departures = towardsKuhsangi.getView().findViewById(R.id.lvMain);
            assertEquals(6, departures.getAdapter().getCount());
            // Passing null as the convert view makes the adapter build a new row view, which is
            // read directly without attaching it.
            View first = departures.getAdapter().getView(0, null, departures);
            assertEquals("06:00", ((TextView) first.findViewById(R.id.tvTime)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }

        // its fares: a row, with both fares, for each other station of the line
        viewWithText(sheet.getView(), "جدول هزینه سفر").performClick();
        idle(100);
        Intent price = shadowOf(main).getNextStartedActivity();
        MetroStationPriceActivity fares = Robolectric.buildActivity(MetroStationPriceActivity.class, price).setup().get();
        ListView list = fares.findViewById(R.id.lvMain);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("طبرسی شمالی", ((TextView) row.findViewById(R.id.tvDestination)).getText().toString());
        // The two price columns hold two different fares for the same destination.
        assertEquals("80000", ((TextView) row.findViewById(R.id.tvPrice1)).getText().toString());
        assertEquals("60000", ((TextView) row.findViewById(R.id.tvPrice2)).getText().toString());
        // no position of the user was given, so no distance is shown
        assertEquals(View.GONE, row.findViewById(R.id.tvDistance).getVisibility());
    }

    @Test
    public void aTapOpensAStopOnlyAtStreetLevelAndOnTheStop() throws Exception {
        MainActivity2 main = AppStart.launch();
        MapView map = main.getMapView();
        MapPos stop = mercator(59.6045, 36.2966);
        // at zoom 15 the map is too far out for stops
        tapAt(map, stop, 15);
        // at zoom 16 a stop answers within 12 m only: this is 30 m beside it
        map.setZoom(16, 0);
        // The stop's longitude is shifted eastward by the offset while the map stays at zoom 16.
        tap(map, mercator(59.6045 + 30 / 111319.5, 36.2966));
        // Half a second of idling gives a sheet time to appear before the test asserts that none
        // did.
        idle(500);
        assertNull(main.getTopFragment());

        tap(map, stop);
        // The same zoom with a tap on the stop itself does open the stop sheet, so the miss above
        // came from the distance alone.
        waitForSheet(main, BusStationFragment.class);
    }
}
