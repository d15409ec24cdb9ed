// Stand-in for the map SDK's MapTile (the SDK is native and can't be had): a tile address,
// x and y counted from the top-left tile of its zoom level.
package com.rallevia.core;

public class MapTile {
    private final int x;
    private final int y;
    private final int zoom;

    public MapTile(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }
}
