// Stand-in for the map SDK's PolygonGeometry (the SDK is native and can't be had): a polygon
// given by its outer ring, without holes.
package com.rallevia.geometry;

import com.rallevia.core.MapBounds;
import com.rallevia.core.MapPosVector;

public class PolygonGeometry extends Geometry {
    private final MapPosVector poses;

    /** Keeps a copy of the ring's positions. */
    public PolygonGeometry(MapPosVector poses) {
        this.poses = copy(poses);
    }

    /** A copy of the ring's positions. */
    public MapPosVector getPoses() {
        return copy(poses);
    }

    @Override
    public MapBounds getBounds() {
        return boundsOf(poses);
    }
}
