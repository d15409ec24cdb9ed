package org.zenvevex.neshan.activities.bottomSheet;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutMetroStationItem;

import app.util2.FileUtils;

/**
 * Metro fares: the fare list of a station of the shipped database, passed as the station sheet
 * passes it, lists a row per other station of its line with both fares.
 */
@RunWith(RobolectricTestRunner.class)
public class MetroStationPriceActivityTest {

    @Test
    public void listsTheFaresToTheOtherStationsOfTheLine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileUtils.unzipAsset(context, "zurich.zip", context.getApplicationInfo().dataDir + "/databases");
        // Shohada Square, the fourth of the five stations of line 1
        BottomSheetLayoutMetroStationItem station = new BottomSheetLayoutMetroStationItem(context, 104);
        Intent intent = new Intent(context, MetroStationPriceActivity.class)
                .putExtra("title", station.title)
                .putExtra("list", station.price);

        MetroStationPriceActivity activity = Robolectric.buildActivity(MetroStationPriceActivity.class, intent).setup().get();

        ListView list = activity.findViewById(R.id.lvMain);
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("قاسم سلیمانی", ((TextView) row.findViewById(R.id.tvDestination)).getText().toString());
        assertEquals("90000", ((TextView) row.findViewById(R.id.tvPrice1)).getText().toString());
        assertEquals("67500", ((TextView) row.findViewById(R.id.tvPrice2)).getText().toString());
        // no position of the user was given, so no distance is shown
        assertEquals(View.GONE, row.findViewById(R.id.tvDistance).getVisibility());
    }
}
