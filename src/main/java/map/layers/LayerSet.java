/*
 * Contract for a collection of layers addressed by Feature and Key, with listener registration,
 * lookup, swapping, removal and clearing.
 */
package map.layers;

import model.Feature;
import model.Key;

public interface LayerSet {

    void addListener(LayerListener listener);

    Layer2 getLayer(Feature feature);

    void clearLayers();

    Feature findLayer(Key key);

    void swapLayers(Feature oldKey, Feature newKey);

    void removeLayer(Key key);
}
