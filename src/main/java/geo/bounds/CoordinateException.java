/*
 * Checked exception whose message names the out-of-range coordinate array and the area it missed.
 */
package geo.bounds;

import java.util.Arrays;

public class CoordinateException extends Exception {

    public CoordinateException(double[] latLon, Area worldBounds) {
        super("The coordinate " + Arrays.toString(latLon) + " is out of " + worldBounds.toString());
    }

}
