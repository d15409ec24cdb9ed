/*
 * Checks the StringUtils formatters for bus times, distances and durations, which use Persian unit
 * words.
 */
package app.util2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

/**
 * The texts the sheets show: bus times, distances and durations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringUtilsTest {

    /** A bus stop row shows a clock time without seconds, minutes to arrival, or the status text. */
    @Test
    public void busTimes() {
        assertEquals("07:45", StringUtils.formatTime("07:45:00"));
        assertEquals("5 دقیقه", StringUtils.formatTime("5"));
        // A Persian digit is read like its Latin digit, so both calls give the same minute text.
        assertEquals("5 دقیقه", StringUtils.formatTime("۵"));
        // A value that is neither a clock time nor a number passes through unchanged.
        assertEquals("تاخیر دارد", StringUtils.formatTime("تاخیر دارد"));
    }

    @Test
    public void distancesAndDurations() {
        // 850.4 meters rounds to whole meters, while 2420 meters is shown in kilometers with one
        // decimal, 2.4.
        assertEquals("850 متر", StringUtils.formatDistance(850.4));
        assertEquals("2.4 کیلومتر", StringUtils.formatDistance(2420));
        // The argument is in seconds: 20 seconds gives the under-a-minute text, and 80 * 60 = 4800
        // seconds splits into 1 hour and 20 minutes.
        assertEquals("کمتر از 1 دقیقه", StringUtils.formatDuration(20));
        assertEquals("1 ساعت و 20 دقیقه", StringUtils.formatDuration(80 * 60));
    }
}
