// Stand-in for the map SDK's VectorElement (the SDK is native and can't be had): an element of
// a vector data source, with its geometry, its metadata and whether it is shown.
package com.rallevia.vectorelements;

import com.rallevia.core.StringVariantMap;
import com.rallevia.core.Variant;
import com.rallevia.geometry.Geometry;

public abstract class VectorElement {
    private final StringVariantMap metaData = new StringVariantMap();
    private volatile boolean visible = true;
    volatile Geometry geometry;

    VectorElement(Geometry geometry) {
        this.geometry = geometry;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    /** A copy of the metadata. */
    public synchronized StringVariantMap getMetaData() {
        return new StringVariantMap(metaData);
    }

    /** An empty Variant when the key is missing. */
    public synchronized Variant getMetaDataElement(String key) {
        Variant element = metaData.get(key);
        return element != null ? element : new Variant();
    }

    public synchronized void setMetaDataElement(String key, Variant element) {
        metaData.set(key, element);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
