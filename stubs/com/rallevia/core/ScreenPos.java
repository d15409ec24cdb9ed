// Stand-in for the map SDK's ScreenPos (the SDK is native and can't be had): a position on the
// map view in pixels, y growing downwards.
package com.rallevia.core;

public class ScreenPos {
    private final float x;
    private final float y;

    public ScreenPos(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
