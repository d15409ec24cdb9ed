// Stand-in for the map SDK's Geometry (the SDK is native and can't be had): the shape of a
// vector element, in the projection of its data source.
package com.rallevia.geometry;

import com.rallevia.core.MapBounds;
import com.rallevia.core.MapPos;
import com.rallevia.core.MapPosVector;

public abstract class Geometry {

    public abstract MapBounds getBounds();

    /** The centre of the bounds. */
    public MapPos getCenterPos() {
        MapBounds bounds = getBounds();
        return new MapPos((bounds.getMin().getX() + bounds.getMax().getX()) / 2,
                (bounds.getMin().getY() + bounds.getMax().getY()) / 2,
                (bounds.getMin().getZ() + bounds.getMax().getZ()) / 2);
    }

    static MapPosVector copy(MapPosVector poses) {
        MapPosVector copy = new MapPosVector();
        for (int i = 0; i < poses.size(); i++) {
            copy.add(poses.get(i));
        }
        return copy;
    }

    static MapBounds boundsOf(MapPosVector poses) {
        if (poses.size() == 0) return new MapBounds();
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        for (int i = 0; i < poses.size(); i++) {
            MapPos pos = poses.get(i);
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        return new MapBounds(new MapPos(minX, minY, minZ), new MapPos(maxX, maxY, maxZ));
    }
}
