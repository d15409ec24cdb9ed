// Stand-in for the map SDK's PolygonGeometry (the SDK is native and can't be had): a polygon
// given by its outer ring. Holes are taken, as the SDK takes them, and not kept: nothing here draws
// or reads them.
package com.rallevia.geometry;

import com.rallevia.core.MapBounds;
import com.rallevia.core.MapPosVector;
import com.rallevia.core.MapPosVectorVector;

public class PolygonGeometry extends Geometry {
    private final MapPosVector poses;

    /** Keeps a copy of the ring's positions. */
    public PolygonGeometry(MapPosVector poses) {
        this.poses = copy(poses);
    }

    /** Keeps a copy of the outer ring's positions. */
    public PolygonGeometry(MapPosVector poses, MapPosVectorVector holes) {
        this(poses);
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
