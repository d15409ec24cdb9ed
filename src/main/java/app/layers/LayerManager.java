/*
 * Name-keyed registry of the layers shown on a MapView, remembering per name whether the layer
 * counts as visible by default. Adding a name that is already registered only shows the existing
 * layer, so callers can re-show a layer by name with a null layer. A non-forced removal of a
 * default-visible layer merely hides it; otherwise the layer leaves the map and the registry.
 * Visibility can be snapshotted and restored, and every method is synchronized on the instance.
 */
package app.layers;

import android.content.Context;
import android.util.SparseArray;

import com.rallevia.datasources.LocalVectorDataSource;
import com.rallevia.layers.Layer;
import com.rallevia.layers.VectorLayer;

import java.util.HashMap;
import java.util.Map;

import org.zenvevex.carto.map.android.view.MapView;

public class LayerManager {
    public final Map<String, Layer> layers = new HashMap<>();
    /**
     * Written together with layers on each first add, so every registered name has an entry here
     * and the unboxing in removeLayer and hideLayers does not meet null.
     */
    public final Map<String, Boolean> defaultVisibility = new HashMap<>();
    public final Map<String, Boolean> savedVisibility = new HashMap<>();
    public MapView mapView;

    public LayerManager(Context context, MapView mapView) {
        new SparseArray<>();
        this.mapView = mapView;
    }

    /**
     * Wraps the data source in a new VectorLayer before adding; defaultVisible is recorded only on
     * the first add of a name.
     */
    public synchronized void addVectorLayer(LocalVectorDataSource vectorDataSource, String layerName, boolean defaultVisible) {
        if (layers.get(layerName) == null) {
            defaultVisibility.put(layerName, defaultVisible);
            VectorLayer overlay = new VectorLayer(vectorDataSource);
            mapView.getHelper().addLayer(overlay);
            layers.put(layerName, overlay);
        } else {
            // With the name taken, the data source and flag are ignored and the existing layer is
            // just shown.
            layers.get(layerName).setVisible(true);
        }
    }

    public synchronized void addLayer(Layer layer, String layerName, boolean defaultVisible) {
        if (layers.get(layerName) == null) {
            defaultVisibility.put(layerName, defaultVisible);
            mapView.getHelper().addLayer(layer);
            layers.put(layerName, layer);
        } else {
            layers.get(layerName).setVisible(true);
        }
    }

    public synchronized void addLayerAt(int index, Layer layer, String layerName, boolean defaultVisible) {
        if (layers.get(layerName) == null) {
            defaultVisibility.put(layerName, defaultVisible);
            // Inserts at the given position in the map's layer list instead of appending.
            mapView.getHelper().insertLayer(index, layer);
            layers.put(layerName, layer);
        } else {
            layers.get(layerName).setVisible(true);
        }
    }

    public synchronized void removeLayer(String layerName, boolean force) {
        Layer layer = layers.get(layerName);
        if (layer != null) {
            // E.g. removeLayer(name, false) on a layer added with defaultVisible true only hides
            // it, and it stays registered.
            if (defaultVisibility.get(layerName) && !force) {
                layer.setVisible(false);
            } else {
                // Refreshable layers get to detach their own child layers before the layer itself
                // leaves the map.
                if (layer instanceof Refreshable) {
                    ((Refreshable) layer).refresh();
                }
                mapView.getLayers().remove(layer);
                layers.remove(layerName);
            }
        }
    }

    /**
     * Synchronized like the other accessors; iterates the live map of layers.
     */
    public synchronized void refreshDynamicLayers() {
        for (Map.Entry<String, Layer> entry : layers.entrySet()) {
            // Calls onFailure on every registered layer that is a LayerLoadListener, whatever its
            // visibility.
            if (entry.getValue() instanceof LayerLoadListener) {
                ((LayerLoadListener) entry.getValue()).onFailure();
            }
        }
    }

    public synchronized void stopDynamicLayers() {
        for (Map.Entry<String, Layer> entry : layers.entrySet()) {
            // Unlike refreshDynamicLayers, hidden listeners are skipped and onSuccess is called.
            if (entry.getValue() instanceof LayerLoadListener) {
                if (entry.getValue().isVisible()) {
                    ((LayerLoadListener) entry.getValue()).onSuccess();
                }
            }
        }
    }

    public synchronized Layer getLayer(String layerName) {
        return layers.get(layerName);
    }

    public synchronized boolean hasLayer(String layerName) {
        return layers.get(layerName) != null;
    }

    public synchronized void hideLayers(boolean force) {
        for (Map.Entry<String, Layer> entry : layers.entrySet()) {
            if (defaultVisibility.get(entry.getKey()) && !force) {
                continue;
            }
            entry.getValue().setVisible(false);
        }

    }

    public synchronized boolean isLayerVisible(String layerName) {
        Layer layer = layers.get(layerName);
        return layer != null && layer.isVisible();
    }

    /**
     * Shows or hides a registered layer by name; an unknown name changes nothing.
     */
    public synchronized void setVisible(String layerName, boolean visible) {
        Layer layer = layers.get(layerName);
        if (layer != null) {
            layer.setVisible(visible);
        }
    }

    public synchronized boolean hasSavedVisibility() {
        return !savedVisibility.isEmpty();
    }

    public synchronized void restoreVisibility() {
        // Names saved but since removed are skipped; layers added after the save keep their
        // current visibility.
        for (Map.Entry<String, Boolean> entry : savedVisibility.entrySet()) {
            Layer layer = layers.get(entry.getKey());
            if (layer != null) {
                layer.setVisible(entry.getValue());
            }
        }
    }

    public synchronized void saveVisibility() {
        savedVisibility.clear();
        for (Map.Entry<String, Layer> entry : layers.entrySet()) {
            savedVisibility.put(entry.getKey(), entry.getValue().isVisible());
        }
    }

    /**
     * Only later adds and removals use the new view; layers already added stay on the old one.
     */
    public synchronized void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

}
