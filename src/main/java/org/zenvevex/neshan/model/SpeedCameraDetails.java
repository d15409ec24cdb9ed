/*
 * Data holder with public fields and matching getters, so its values can be read either directly
 * or as bean properties.
 */
package org.zenvevex.neshan.model;

/**
 * One speed camera of a car route step, read by Jackson from the step's "sp" array; x and y are
 * the camera position in the map's projection.
 */
public class SpeedCameraDetails {
    public double x;
    public double y;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
