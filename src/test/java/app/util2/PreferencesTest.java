/*
 * Checks that Preferences stores the last known position under Screen.Main as a web-Mercator
 * MapPos and reads it back as the same MapPos. It also hands the position out as a Location whose
 * longitude and latitude are WGS84 degrees, stamped with the current time.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import com.rallevia.core.MapPos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.zenvevex.carto.map.android.view.MapView;

import app.map.geo.Screen;

/**
 * Where-is answers with the last position the location service stored (map coordinates), sent
 * as degrees.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferencesTest {

    @Test
    public void lastPositionIsSentInDegrees() {
        Preferences preferences = Preferences.getInstance(RuntimeEnvironment.getApplication());
        // Preferences is a shared instance, so clearing it removes any position stored earlier and
        // getLastLocation starts out null.
        preferences.clear();
        assertNull(preferences.getLastLocation());

        long before = System.currentTimeMillis();
        // fromWgs84 takes x as longitude and y as latitude, so the stored value is in projected
        // map units, not degrees.
        MapPos stored = MapView.webMercatorProjection.fromWgs84(new MapPos(59.6062, 36.2970, 0));
        preferences.put(Screen.Main, "lastKnownPosition", stored);

        MapPos read = preferences.getLastPosition();
        assertEquals(stored.getX(), read.getX(), 1e-6);
        assertEquals(stored.getY(), read.getY(), 1e-6);
        Location location = preferences.getLastLocation();
        assertEquals(59.6062, location.getLongitude(), 1e-6);
        assertEquals(36.2970, location.getLatitude(), 1e-6);
        // The time is stamped when the Location is built, so it is no earlier than the moment
        // before storing.
        assertTrue(location.getTime() >= before);
    }
}
