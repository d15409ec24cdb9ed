// Stand-in for the map SDK's PointGeometry (the SDK is native and can't be had): one position.
package com.rallevia.geometry;

import com.rallevia.core.MapBounds;
import com.rallevia.core.MapPos;

public class PointGeometry extends Geometry {
    private final MapPos pos;

    public PointGeometry(MapPos pos) {
        this.pos = pos;
    }

    @Override
    public MapBounds getBounds() {
        return new MapBounds(pos, pos);
    }

    @Override
    public MapPos getCenterPos() {
        return pos;
    }
}
