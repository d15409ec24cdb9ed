// Stand-in for the map SDK's MapVec (the SDK is native and can't be had): a 3D vector in map
// units, used here as the light direction.
package com.rallevia.core;

public class MapVec {
    private final double x;
    private final double y;
    private final double z;

    public MapVec(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
