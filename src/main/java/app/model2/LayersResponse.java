/*
 * Holds a layer listing in two parts: a flat list of MapLayer and a list of LayerCategory groups
 * under dynamic_layers. The getter and setter keep that underscore name.
 */
package app.model2;

import java.util.List;

public class LayersResponse {
    private List<MapLayer> layers;
    private List<LayerCategory> dynamic_layers;

    public List<LayerCategory> getDynamic_layers() {
        return dynamic_layers;
    }

    public List<MapLayer> getLayers() {
        return layers;
    }

    public void setDynamic_layers(List<LayerCategory> dynamic_layers) {
        this.dynamic_layers = dynamic_layers;
    }

    public void setLayers(List<MapLayer> layers) {
        this.layers = layers;
    }
}
