// Stand-in for the map SDK's MapRange (the SDK is native and can't be had): a closed range of
// values such as zoom levels or tilt angles.
package com.rallevia.core;

public class MapRange {
    private final float min;
    private final float max;

    public MapRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }
}
