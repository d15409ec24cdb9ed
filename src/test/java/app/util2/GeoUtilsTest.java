/*
 * Checks GeoUtils' bearing helpers, which wrap angles into one turn.
 */
package app.util2;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The navigator compares bearings on the circle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GeoUtilsTest {

    @Test
    public void anglesAreComparedOnTheCircle() {
        // 350 - 360 is -10, the same bearing as 350, so the difference 10 - (-10) gives 20.
        assertEquals(20f, GeoUtils.angleDifference(10f, 350f - 360f), 1e-4);
        // 10 - 100 is -90, which wraps to 270, so the difference is signed and wrapped rather than
        // the shorter arc.
        assertEquals(270f, GeoUtils.angleDifference(10f, 100f), 1e-4);
        // normalizeAngle adds or removes whole turns: -10 + 360 gives 350, and 370 - 360 gives 10.
        assertEquals(350f, GeoUtils.normalizeAngle(-10f), 1e-4);
        assertEquals(10f, GeoUtils.normalizeAngle(370f), 1e-4);
    }
}
