// Stand-in for the map SDK's LineGeometry (the SDK is native and can't be had): a polyline.
package com.rallevia.geometry;

import com.rallevia.core.MapBounds;
import com.rallevia.core.MapPosVector;

public class LineGeometry extends Geometry {
    private final MapPosVector poses;

    /** Keeps a copy of the positions. */
    public LineGeometry(MapPosVector poses) {
        this.poses = copy(poses);
    }

    /** A copy of the positions. */
    public MapPosVector getPoses() {
        return copy(poses);
    }

    @Override
    public MapBounds getBounds() {
        return boundsOf(poses);
    }
}
