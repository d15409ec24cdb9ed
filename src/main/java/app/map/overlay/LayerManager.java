/*
 * Adds layers to the map view's layer list, either appended or at a given index, and notifies the
 * listener after each one.
 */
package app.map.overlay;

import android.content.Context;

import com.rallevia.layers.Layer;

import org.zenvevex.carto.map.android.view.MapView;

public class LayerManager {

    public MapView mapView;
    public LayerAddedListener listener;

    public LayerManager(Context context, MapView controller, LayerAddedListener listener) {
        mapView = controller;
        this.listener = listener;
    }

    public void addLayer(Layer layer) {
        mapView.getLayers().add(layer);
        // Fires after the add, so the listener sees a layer already on the map. The listener must
        // not be null.
        listener.onLayerAdded(layer);
    }

    public void insertLayer(int position, Layer layer) {
        mapView.getLayers().insert(position, layer);
        listener.onLayerAdded(layer);
    }

}
