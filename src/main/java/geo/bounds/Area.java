/*
 * Interface for regions that answer whether a latitude and longitude lie inside them.
 */
package geo.bounds;

/**
 * A region of the earth that can tell whether a coordinate lies inside it.
 */
public interface Area {

    boolean contains(double lat, double lon);
}
