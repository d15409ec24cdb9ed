// Stand-in for the map SDK's ScreenBounds (the SDK is native and can't be had): a rectangle on
// the map view in pixels.
package com.rallevia.core;

public class ScreenBounds {
    private final ScreenPos min;
    private final ScreenPos max;

    public ScreenBounds(ScreenPos min, ScreenPos max) {
        this.min = min;
        this.max = max;
    }

    public ScreenPos getMin() {
        return min;
    }

    public ScreenPos getMax() {
        return max;
    }
}
