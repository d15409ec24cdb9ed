// Stand-in for the map SDK's MapPosVectorVector (the SDK is native and can't be had): a list of
// position lists, such as a polygon's holes.
package com.rallevia.core;

import java.util.ArrayList;

public class MapPosVectorVector {
    private final ArrayList<MapPosVector> vectors = new ArrayList<MapPosVector>();

    public void add(MapPosVector vector) {
        vectors.add(vector);
    }
}
