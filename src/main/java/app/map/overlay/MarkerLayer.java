/*
 * A local vector data source whose add, remove, lookup, count and notify methods are synchronized
 * on the layer instance. Calls to these from different threads therefore run one at a time. Item
 * methods unwrap or wrap MarkerItem around the underlying markers.
 */
package app.map.overlay;

import com.rallevia.datasources.LocalSpatialIndexType;
import com.rallevia.datasources.LocalVectorDataSource;
import com.rallevia.projections.Projection;
import com.rallevia.vectorelements.Marker;
import com.rallevia.vectorelements.VectorElement;

public class MarkerLayer extends LocalVectorDataSource {

    public MarkerLayer(Projection projection) { super(projection); }

    public MarkerLayer(Projection projection, LocalSpatialIndexType spatialIndexType) { super(projection, spatialIndexType); }

    @Override
    public synchronized void add(VectorElement element) {
        // Routes the base add through addElement, so either entry point takes the same lock and
        // path.
        addElement(element, true);
    }

    public synchronized void addElement(VectorElement element, boolean projected) {
        super.add(element);
    }

    public synchronized void addItem(MarkerItem marker) {
        addElement(marker.getMarker(), true);
    }

    public synchronized VectorElement getElementAt(int index) { return getAll().get(index); }

    /**
     * Builds a new wrapper on every call, so two calls for one index give different MarkerItem
     * objects around the same marker. Throws ClassCastException if the element is not a Marker.
     */
    public MarkerItem getItemAt(int index) { return new MarkerItem((Marker) getElementAt(index)); }

    public synchronized void notifyChanged() { notifyElementsChanged(); }

    public synchronized void removeElement(VectorElement element) {
        remove(element);
    }

    public synchronized void removeItem(MarkerItem marker) { remove(marker.getMarker()); }

    /**
     * The size of the element vector is narrowed to int.
     */
    public synchronized int getElementCount() { return (int) super.getAll().size(); }

}
