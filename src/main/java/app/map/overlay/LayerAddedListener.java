/*
 * Callback that LayerManager calls after each layer it adds to the map.
 */
package app.map.overlay;

import com.rallevia.layers.Layer;

public interface LayerAddedListener {

    void onLayerAdded(Layer layer);
}
