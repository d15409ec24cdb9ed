// Stand-in for the map SDK's Layers (the SDK is native and can't be had): the map view's ordered
// list of layers, the first drawn lowest. It holds the very layer objects it was given.
package com.rallevia.components;

import com.rallevia.layers.Layer;
import com.rallevia.layers.LayerVector;

import java.util.ArrayList;

public class Layers {
    private final ArrayList<Layer> layers = new ArrayList<Layer>();

    public Layers() {
    }

    public synchronized int count() {
        return layers.size();
    }

    public synchronized Layer get(int index) {
        return layers.get(index);
    }

    /** A snapshot of the list. */
    public synchronized LayerVector getAll() {
        LayerVector all = new LayerVector();
        for (Layer layer : layers) {
            all.add(layer);
        }
        return all;
    }

    public synchronized void add(Layer layer) {
        layers.add(layer);
    }

    /** Puts the layer at the index; the layers from there on move up one place. */
    public synchronized void insert(int index, Layer layer) {
        layers.add(index, layer);
    }

    /** False when the layer is not in the list. */
    public synchronized boolean remove(Layer layer) {
        return layers.remove(layer);
    }

    /** Frees the native object in the real SDK; here the garbage collector does that. */
    public void delete() {
    }
}
