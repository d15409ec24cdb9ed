// Stand-in for the map SDK's MapBounds (the SDK is native and can't be had): an axis-aligned
// box of map positions.
package com.rallevia.core;

public class MapBounds {
    private final MapPos min;
    private final MapPos max;

    /** Empty bounds: min above max, so they contain nothing. */
    public MapBounds() {
        min = new MapPos(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        max = new MapPos(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    }

    /** The smaller and the larger coordinate of each axis make min and max. */
    public MapBounds(MapPos min, MapPos max) {
        this.min = new MapPos(Math.min(min.getX(), max.getX()), Math.min(min.getY(), max.getY()),
                Math.min(min.getZ(), max.getZ()));
        this.max = new MapPos(Math.max(min.getX(), max.getX()), Math.max(min.getY(), max.getY()),
                Math.max(min.getZ(), max.getZ()));
    }

    public MapPos getMin() {
        return min;
    }

    public MapPos getMax() {
        return max;
    }

    /** Compares x and y; the edges belong to the bounds. */
    public boolean contains(MapPos pos) {
        return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY();
    }
}
