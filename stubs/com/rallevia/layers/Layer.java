// Stand-in for the map SDK's Layer (the SDK is native and can't be had): one layer of the map
// view's layer list, shown or hidden, in a range of zoom levels.
package com.rallevia.layers;

import com.rallevia.core.MapRange;

public abstract class Layer {
    private volatile boolean visible = true;
    private volatile MapRange visibleZoomRange = new MapRange(0, 24);

    Layer() {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public MapRange getVisibleZoomRange() {
        return visibleZoomRange;
    }

    public void setVisibleZoomRange(MapRange visibleZoomRange) {
        this.visibleZoomRange = visibleZoomRange;
    }

    /**
     * Reloads what the layer shows from its data source. The stand-in draws nothing and keeps no
     * loaded data apart from the source, so there is nothing to reload.
     */
    public void refresh() {
    }

    /** Frees the native object in the real SDK; here the garbage collector does that. */
    public void delete() {
    }
}
