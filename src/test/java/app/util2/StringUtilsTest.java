package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallevia.core.MapPos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenvevex.carto.map.android.view.MapView;

import java.util.Arrays;

import android.app.Application;

/**
 * The texts the sheets show and copy: bus times, coordinates, distances and durations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringUtilsTest {

    /** A bus stop row shows a clock time without seconds, minutes to arrival, or the status text. */
    @Test
    public void busTimes() {
        assertEquals("07:45", StringUtils.formatTime("07:45:00"));
        assertEquals("5 دقیقه", StringUtils.formatTime("5"));
        assertEquals("5 دقیقه", StringUtils.formatTime("۵"));
        assertEquals("تاخیر دارد", StringUtils.formatTime("تاخیر دارد"));
    }

    /** The coordinate button shows Persian digits; copying it gives plain digits, latitude first. */
    @Test
    public void coordinatesShownAndCopied() {
        MapPos pos = MapView.webMercatorProjection.fromWgs84(new MapPos(59.6062, 36.2970));
        String shown = StringUtils.formatPos(pos);
        assertFalse(shown.matches(".*[0-9].*"));
        assertEquals("36.297000, 59.606200", StringUtils.normalizeDigits(shown));
    }

    @Test
    public void distancesAndDurations() {
        assertEquals("850 متر", StringUtils.formatDistance(850.4));
        assertEquals("2.4 کیلومتر", StringUtils.formatDistance(2420));
        assertEquals("کمتر از 1 دقیقه", StringUtils.formatDuration(20));
        assertEquals("1 ساعت و 20 دقیقه", StringUtils.formatDuration(80 * 60));
    }

    /** Routing options are stored under one key for a title, however its spaces are typed. */
    @Test
    public void preferenceKeysAndEmptiness() {
        assertEquals(StringUtils.toPrefKey("عوارض  آزادراه "), StringUtils.toPrefKey("عوارض آزادراه"));
        assertTrue(StringUtils.isEmpty("  "));
        assertEquals(0, StringUtils.toIntOrZero("12A"));
        assertEquals(Arrays.asList("https://example.org/a"), StringUtils.extractUrls("see https://example.org/a now"));
    }
}
