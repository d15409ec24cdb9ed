// Stand-in for the map SDK's MapPosVector (the SDK is native and can't be had): a list of map
// positions.
package com.rallevia.core;

import java.util.ArrayList;

public class MapPosVector {
    private final ArrayList<MapPos> poses = new ArrayList<MapPos>();

    public MapPosVector() {
    }

    public long size() {
        return poses.size();
    }

    public MapPos get(int i) {
        return poses.get(i);
    }

    public void add(MapPos pos) {
        poses.add(pos);
    }

    /** Frees the native copy in the real SDK; here the garbage collector does that. */
    public void delete() {
    }
}
