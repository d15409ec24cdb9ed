// Stand-in for the map SDK's LayerVector (the SDK is native and can't be had): a list of layers.
package com.rallevia.layers;

import java.util.ArrayList;

public class LayerVector {
    private final ArrayList<Layer> layers = new ArrayList<Layer>();

    public LayerVector() {
    }

    public long size() {
        return layers.size();
    }

    public Layer get(int i) {
        return layers.get(i);
    }

    public void add(Layer layer) {
        layers.add(layer);
    }
}
