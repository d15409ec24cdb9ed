/*
 * Geometry helpers for map positions: bearings between points, angle arithmetic, haversine
 * distance and snapping a point onto a line. MapPos values are treated as web-Mercator coordinates
 * and converted to WGS84 through MapView.webMercatorProjection before bearing or distance work.
 * snapToLine uses JTS distance in the input's own units and reports the closest snap through the
 * mutable ValueHolder.
 */
package app.util2;

import android.location.Location;

import com.rallevia.core.MapPos;
import com.rallevia.projections.Projection;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import org.zenvevex.carto.map.android.view.MapView;

public class GeoUtils {

    /**
     * Mutable box that lets a caller receive an extra result, such as the running minimum snap
     * distance in snapToLine.
     */
    public static class ValueHolder <T>
    {
        public T value;
        public ValueHolder(T val) { value = val; }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }
    }

    /**
     * Bearing from one location to another location,
     * @param begin The begin location
     * @param end The end location
     * @return bearing in degrees
     */
    public static double computeBearing(Location begin, Location end) {
        double lng1 = begin.getLongitude();
        double lat1 = Math.toRadians(begin.getLatitude());
        double lng2 = end.getLongitude();
        double lat2 = Math.toRadians(end.getLatitude());
        double dLng = Math.toRadians(lng2 - lng1);
        // atan2 returns a bearing in (-180, 180]; from (0,0) to (0,1) dLng is 0 so it gives 0
        // (north), and from (0,0) to (0,1E) it gives 90.
        double angle = Math.toDegrees(Math.atan2(
                Math.sin(dLng) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng)
        ));
        return angle;
    }

    /**
     * Small gaps under 30 return their absolute value; others are shifted by 360, e.g. a=10, b=350
     * gives -340 then 20, while a=100, b=10 gives 90.
     */
    public static float angleDifference(float a, float b) {
        float diff = a - b;
        if (Math.abs(diff) < 30){
            return Math.abs(diff);
        } else if (diff < 0) {
            diff = diff + 360;
        } else if (diff > 360) {
            diff -= 360;
        }
        return diff;
    }

    public static float getBearing(MapPos lastPos, MapPos currentPos) {
        if (lastPos != null && currentPos != null)
            return getBearingWithDirection(lastPos, currentPos, false);
        // A missing position on either side yields a bearing of 0.
        return 0;
    }

    public static float getBearingWithDirection(MapPos lastPos, MapPos currentPos, boolean direction) {
        Projection webMercatorProjection = MapView.webMercatorProjection;
        // Map coordinates are in web Mercator; Location needs WGS84 degrees, with X as longitude
        // and Y as latitude.
        MapPos lastPosLatLon = webMercatorProjection.toWgs84(lastPos);
        MapPos currentPosLatLon = webMercatorProjection.toWgs84(currentPos);
        Location lastLocation = new Location("prev");
        lastLocation.setLongitude(lastPosLatLon.getX());
        lastLocation.setLatitude(lastPosLatLon.getY());
        Location currentLocation = new Location("current");
        currentLocation.setLongitude(currentPosLatLon.getX());
        currentLocation.setLatitude(currentPosLatLon.getY());
        float mapBearing = lastLocation.bearingTo(currentLocation);
        // Only negative bearings are reconsidered when direction is requested; the reverse bearing
        // is then compared, and when either test matches, the result becomes the reverse bearing
        // minus 180.
        if(direction && mapBearing < 0){
            double gpsBearing = computeBearing(lastLocation, currentLocation);
            float returningBearing = currentLocation.bearingTo(lastLocation);
            if(mapBearing + 180 < returningBearing || mapBearing + 360 == gpsBearing){
                mapBearing = returningBearing - 180;
            }
        }
        return mapBearing;
    }

    public static double haversineDistance(MapPos lastPos, MapPos currentPos){

        Projection webMercatorProjection = MapView.webMercatorProjection;
        MapPos lastPosLatLon = webMercatorProjection.toWgs84(lastPos);
        MapPos currentPosLatLon = webMercatorProjection.toWgs84(currentPos);

        double lat1 = lastPosLatLon.getY();
        double lat2 = currentPosLatLon.getY();
        double lon1 = lastPosLatLon.getX();
        double lon2 = currentPosLatLon.getX();

        // Mean Earth radius in metres, so the result is in metres.
        double R = 6371 * 1000; // Radius of the earth in m
        double dLat = Math.toRadians(lat2-lat1);
        double dLon = Math.toRadians(lon2-lon1);
        double a =
                Math.sin(dLat/2) * Math.sin(dLat/2) +
                        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                                Math.sin(dLon/2) * Math.sin(dLon/2)
                ;
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        c = R * c; // Distance in m
        // The added term is zero, so this returns c unchanged.
        return Math.sqrt(Math.pow(c, 2) + Math.pow(0, 2));
    }


    /**
     * Returns null when the point is at or beyond maxSnapDistance; minDistance, if given, must
     * already hold a value because Math.min unboxes it.
     */
    public static MapPos snapToLine(MapPos pos, LineString lineString, double maxSnapDistance, ValueHolder<Double> minDistance) {
        GeometryFactory geometryFactory = new GeometryFactory();
        Point currentLocation = geometryFactory.createPoint(new Coordinate(pos.getX(), pos.getY()));
        DistanceOp distanceOp = new DistanceOp(currentLocation, lineString);
        if (distanceOp.distance() < maxSnapDistance) {
            if (minDistance != null)
                minDistance.setValue(Math.min(minDistance.getValue(), distanceOp.distance()));
            // Index 1 is the nearest point on the line, since the line is the second geometry
            // passed to DistanceOp.
            Coordinate coordinate = distanceOp.nearestPoints()[1];
            return new MapPos(coordinate.x, coordinate.y);
        }
        return null;
    }

    public static float normalizeAngle(float angle) {
        // Maps inputs from -360 up to [0, 360), e.g. -90 gives 270; Java's remainder keeps the
        // sign, so -450 gives -90.
        return (angle + 360) % 360;
    }
}
