// Stand-in for the map SDK's LocalVectorDataSource (the SDK is native and can't be had): keeps
// vector elements in memory, in the order they were added. The spatial index type is kept; the
// elements are searched in a list.
package com.rallevia.datasources;

import com.rallevia.core.MapBounds;
import com.rallevia.core.MapPos;
import com.rallevia.projections.Projection;
import com.rallevia.vectorelements.VectorElement;
import com.rallevia.vectorelements.VectorElementVector;

import java.util.ArrayList;

public class LocalVectorDataSource extends VectorDataSource {
    private final ArrayList<VectorElement> elements = new ArrayList<VectorElement>();
    private final LocalSpatialIndexType spatialIndexType;

    public LocalVectorDataSource(Projection projection) {
        this(projection, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_NULL);
    }

    public LocalVectorDataSource(Projection projection, LocalSpatialIndexType spatialIndexType) {
        super(projection);
        this.spatialIndexType = spatialIndexType;
    }

    public synchronized void add(VectorElement element) {
        elements.add(element);
    }

    public synchronized void addAll(VectorElementVector elements) {
        for (int i = 0; i < elements.size(); i++) {
            this.elements.add(elements.get(i));
        }
    }

    /** False when the element is not in this source. */
    public synchronized boolean remove(VectorElement element) {
        return elements.remove(element);
    }

    public synchronized void removeAll(VectorElementVector elements) {
        for (int i = 0; i < elements.size(); i++) {
            this.elements.remove(elements.get(i));
        }
    }

    /** A snapshot: later adds and removes do not change it. */
    public synchronized VectorElementVector getAll() {
        VectorElementVector all = new VectorElementVector();
        for (VectorElement element : elements) {
            all.add(element);
        }
        return all;
    }

    /** The bounds of all elements; empty bounds when there is none. */
    public synchronized MapBounds getDataExtent() {
        if (elements.isEmpty()) return new MapBounds();
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        for (VectorElement element : elements) {
            MapBounds bounds = element.getGeometry().getBounds();
            minX = Math.min(minX, bounds.getMin().getX());
            minY = Math.min(minY, bounds.getMin().getY());
            minZ = Math.min(minZ, bounds.getMin().getZ());
            maxX = Math.max(maxX, bounds.getMax().getX());
            maxY = Math.max(maxY, bounds.getMax().getY());
            maxZ = Math.max(maxZ, bounds.getMax().getZ());
        }
        return new MapBounds(new MapPos(minX, minY, minZ), new MapPos(maxX, maxY, maxZ));
    }

    /** Frees the native object in the real SDK; here the garbage collector does that. */
    public void delete() {
    }
}
