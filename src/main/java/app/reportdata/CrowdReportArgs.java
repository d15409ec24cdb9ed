/*
 * Packs a crowd report's six values into a Bundle under the public key constants, which receivers
 * use to read them back.
 */
package app.reportdata;

import android.os.Bundle;

/**
 * Arguments of a crowd report: the navigator's snapped position, the last GPS position (both in
 * map coordinates), the speed in km/h and the heading in degrees.
 */
public class CrowdReportArgs {

    /**
     * Receivers must read each key with the matching type: the four positions as doubles, SPEED as
     * an int and DEGREE as a float. A mismatched getter returns its default instead.
     */
    public static final String X = "x";
    public static final String Y = "y";
    public static final String LAST_X = "lastX";
    public static final String LAST_Y = "lastY";
    public static final String SPEED = "speed";
    public static final String DEGREE = "degree";

    public static Bundle create(double x, double y, double lastX, double lastY, int speed, float degree) {
        Bundle bundle = new Bundle();
        bundle.putDouble(X, x);
        bundle.putDouble(Y, y);
        bundle.putDouble(LAST_X, lastX);
        bundle.putDouble(LAST_Y, lastY);
        bundle.putInt(SPEED, speed);
        bundle.putFloat(DEGREE, degree);
        return bundle;
    }
}
