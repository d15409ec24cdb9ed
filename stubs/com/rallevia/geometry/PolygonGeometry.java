// Stand-in for the map SDK's PolygonGeometry (the SDK is native and can't be had): a polygon
// given by its outer ring and its holes.
package com.rallevia.geometry;

import com.rallevia.core.MapBounds;
import com.rallevia.core.MapPosVector;
import com.rallevia.core.MapPosVectorVector;

public class PolygonGeometry extends Geometry {
    private final MapPosVector poses;
    private final MapPosVectorVector holes;

    /** Keeps a copy of the ring's positions. */
    public PolygonGeometry(MapPosVector poses) {
        this(poses, new MapPosVectorVector());
    }

    /** Keeps a copy of the outer ring's positions and the holes inside it. */
    public PolygonGeometry(MapPosVector poses, MapPosVectorVector holes) {
        this.poses = copy(poses);
        this.holes = holes;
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
