package org.zenvevex.neshan.model.BottomSheetLayout.MetroStation;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutMetroStationItem;

import app.util2.FileUtils;

/**
 * Metro timetable: a station's timetable of the shipped database becomes one page per direction,
 * each with its day kinds and their departure times.
 */
@RunWith(RobolectricTestRunner.class)
public class TimingPageItemTest {

    @Test
    public void timetableHasAPagePerDirection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileUtils.unzipAsset(context, "zurich.zip", context.getApplicationInfo().dataDir + "/databases");
        BottomSheetLayoutMetroStationItem station = new BottomSheetLayoutMetroStationItem(context, 104);

        List<TimingPageItem> pages = TimingPageItem.parseJson(new JSONArray(station.timing));

        assertEquals(2, pages.size());
        assertEquals("فرودگاه", pages.get(0).to);
        assertEquals("قاسم سلیمانی", pages.get(1).to);
        TimingItem weekdays = pages.get(0).detail.get(0);
        assertEquals("روزهای عادی", weekdays.title);
        assertEquals(7, weekdays.timing.size());
        // 06:00 Tehran time, in seconds of the day in UTC
        assertEquals(Long.valueOf(9000), weekdays.timing.get(0));
    }

    @Test(expected = JSONException.class)
    public void aDepartureThatIsNoNumberFailsThePage() throws Exception {
        TimingPageItem.parseJson(new JSONArray("[{\"to\":\"فرودگاه\",\"detail\":[{\"title\":\"روزهای عادی\",\"timing\":[9000,\"-\"]}]}]"));
    }
}
