/*
 * Starts the metro timetable screen through Robolectric with a title and a "list" extra that holds
 * the JSON object "{}" where a list is expected. It then checks that the screen is finishing and
 * that the latest toast shows the no-data message.
 */
package org.zenvevex.neshan.activities.bottomSheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Metro timetable: a timetable that can't be read closes the screen with a message (the station
 * sheet's timetable, opened from the map, is in TransitJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MetroStationTimingActivityTest {

    @Test
    public void aTimetableThatIsNoListClosesTheScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, MetroStationTimingActivity.class)
                .putExtra("title", "میدان شهدا")
                .putExtra("list", "{}");

        // setup() runs create, start and resume before it returns, so by the time isFinishing() is
        // checked the activity has already read its extras and reacted to the bad list.
        MetroStationTimingActivity activity = Robolectric.buildActivity(MetroStationTimingActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals("اطلاعاتی در دسترس نیست", ShadowToast.getTextOfLatestToast());
    }
}
