/*
 * Checked exception whose message can carry coordinates, e.g. "msg : [1.0, 2.0]".
 */
package app.model3;

import java.util.Arrays;

public class FeatureException extends Exception {

    public FeatureException(String msg) {
        super(msg);
    }

    public FeatureException(String msg, double[] coordinates) {
        super(msg + " : " + Arrays.toString(coordinates));
    }
}
