package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.rallevia.core.MapPos;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenvevex.carto.map.android.view.MapView;

/**
 * The measure tool and the navigator take distances in metres from map positions, snap the
 * position to the route line and compare bearings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GeoUtilsTest {

    private static MapPos map(double lon, double lat) {
        return MapView.webMercatorProjection.fromWgs84(new MapPos(lon, lat));
    }

    @Test
    public void measuredDistanceIsInMetresOnTheGround() {
        // one hundredth of a degree of latitude is about 1112 m, whatever the map's stretching
        assertEquals(1112, GeoUtils.haversineDistance(map(59.6, 36.30), map(59.6, 36.31)), 2);
        // along the parallel it shrinks with the cosine of the latitude: about 896 m at 36.3°
        assertEquals(896, GeoUtils.haversineDistance(map(59.60, 36.3), map(59.61, 36.3)), 2);
    }

    @Test
    public void positionSnapsToTheLineOnlyWithinTheTolerance() {
        LineString line = new GeometryFactory().createLineString(new Coordinate[]{
                new Coordinate(0, 0), new Coordinate(100, 0)});
        GeoUtils.ValueHolder<Double> nearest = new GeoUtils.ValueHolder<>(Double.MAX_VALUE);

        MapPos snapped = GeoUtils.snapToLine(new MapPos(40, 8), line, 10, nearest);
        assertEquals(40, snapped.getX(), 1e-9);
        assertEquals(0, snapped.getY(), 1e-9);
        assertEquals(8, nearest.getValue(), 1e-9);

        assertNull(GeoUtils.snapToLine(new MapPos(40, 12), line, 10, nearest));
        assertEquals(8, nearest.getValue(), 1e-9);
    }

    @Test
    public void anglesAreComparedOnTheCircle() {
        assertEquals(20f, GeoUtils.angleDifference(10f, 350f - 360f), 1e-4);
        assertEquals(270f, GeoUtils.angleDifference(10f, 100f), 1e-4);
        assertEquals(350f, GeoUtils.normalizeAngle(-10f), 1e-4);
        assertEquals(10f, GeoUtils.normalizeAngle(370f), 1e-4);
    }
}
