// Stand-in for the map SDK's VectorDataSource (the SDK is native and can't be had): the source
// of a vector layer's elements, in its projection.
package com.rallevia.datasources;

import com.rallevia.projections.Projection;

public abstract class VectorDataSource {
    private final Projection projection;

    VectorDataSource(Projection projection) {
        this.projection = projection;
    }

    /**
     * Tells the layers showing this source to redraw it. The stand-in draws no elements, so no
     * layer has anything to redraw.
     */
    public void notifyElementsChanged() {
    }
}
