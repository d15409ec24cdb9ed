/*
 * Rectangular latitude/longitude area that handles ranges crossing the antimeridian by storing an
 * unwrapped longitude upper bound. contains shifts the queried longitude by the same span, then
 * tests both axes inclusively.
 */
package geo.bounds;

public class GeoBounds implements Area {

    public static final GeoBounds WORLD = new GeoBounds("World", -90, 90, -180, 180);

    public String name;
    public double minLat;
    public double maxLat;
    public double minLon;
    public double maxLon;
    /**
     * Period used to wrap longitudes: 360 by default, also used by contains.
     */
    public double lonSpan;

    public GeoBounds(String n, double minLat, double maxLat, double minLon, double maxLon) {
        this(n, minLat, maxLat, minLon, maxLon, 360d);
    }

    public GeoBounds(String n, double minLat, double maxLat, double minLon, double maxLon, double conversion) {
        this.name = n;
        this.minLat = minLat;
        this.maxLat = maxLat;
        this.minLon = minLon;
        // a range crossing the antimeridian is stored with an unwrapped upper bound
        if (maxLon < minLon)
            maxLon += conversion;
        this.maxLon = maxLon;
        this.lonSpan = conversion;
    }

    @Override
    public boolean contains(double lat, double lon) {
        // Example: bounds 170 to -170 are stored as 170 to 190, so lon -175 becomes 185 and is
        // inside.
        if (lon < minLon)
            lon += lonSpan;
        if (lat < minLat || lat > maxLat)
            return false;
        if (lon < minLon || lon > maxLon)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return name + " lat[" + minLat + " to " + maxLat + "] lon[" + minLon + " to " + maxLon + "]";
    }

}
