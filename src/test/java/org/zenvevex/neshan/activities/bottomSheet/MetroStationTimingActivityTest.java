package org.zenvevex.neshan.activities.bottomSheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutMetroStationItem;

import app.util2.FileUtils;

/**
 * Metro timetable: a station's timetable of the shipped database, passed as the station sheet
 * passes it, shows a tab per direction opening on the last, its day kinds and departures in local
 * time; a timetable that can't be read closes the screen with a message.
 */
@RunWith(RobolectricTestRunner.class)
public class MetroStationTimingActivityTest {

    private TimeZone zone;

    @Before
    public void inMashhad() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
    }

    @After
    public void back() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void showsTheDeparturesTowardsEachEndOfTheLine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileUtils.unzipAsset(context, "zurich.zip", context.getApplicationInfo().dataDir + "/databases");
        // Shohada Square on line 1
        BottomSheetLayoutMetroStationItem station = new BottomSheetLayoutMetroStationItem(context, 104);
        Intent intent = new Intent(context, MetroStationTimingActivity.class)
                .putExtra("title", station.title)
                .putExtra("list", station.timing);

        MetroStationTimingActivity activity = Robolectric.buildActivity(MetroStationTimingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pages = activity.findViewById(R.id.vpMain);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals("به\u200cطرف فرودگاه", pages.getAdapter().getPageTitle(0).toString());
        assertEquals(1, pages.getCurrentItem());
        assertTrue(((TextView) activity.findViewById(R.id.tvBack)).getText().toString().endsWith("میدان شهدا"));

        Fragment towardsAirport = (Fragment) pages.getAdapter().instantiateItem(pages, 0);
        ListView departures = towardsAirport.getView().findViewById(R.id.lvMain);
        // weekdays are chosen first: seven trains from 06:00, ten minutes apart
        assertEquals(7, departures.getAdapter().getCount());
        View first = departures.getAdapter().getView(0, null, departures);
        assertEquals("06:00", ((TextView) first.findViewById(R.id.tvTime)).getText().toString());
    }

    @Test
    public void aTimetableThatIsNoListClosesTheScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, MetroStationTimingActivity.class)
                .putExtra("title", "میدان شهدا")
                .putExtra("list", "{}");

        MetroStationTimingActivity activity = Robolectric.buildActivity(MetroStationTimingActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals("اطلاعاتی در دسترس نیست", ShadowToast.getTextOfLatestToast());
    }
}
