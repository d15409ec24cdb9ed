// Stand-in for the map SDK's VectorLayer (the SDK is native and can't be had): a layer of vector
// elements from a vector data source; the map view reports clicks on them to its listener.
package com.rallevia.layers;

import com.rallevia.datasources.VectorDataSource;

public class VectorLayer extends Layer {
    private final VectorDataSource dataSource;
    private volatile VectorElementEventListener vectorElementEventListener;

    public VectorLayer(VectorDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** The very source the layer was made with. */
    public VectorDataSource getDataSource() {
        return dataSource;
    }

    public VectorElementEventListener getVectorElementEventListener() {
        return vectorElementEventListener;
    }

    public void setVectorElementEventListener(VectorElementEventListener vectorElementEventListener) {
        this.vectorElementEventListener = vectorElementEventListener;
    }
}
