// Stand-in for the map SDK's VectorElementClickInfo (the SDK is native and can't be had): a click
// on an element of a vector layer.
package com.rallevia.ui;

import com.rallevia.core.MapPos;
import com.rallevia.layers.Layer;
import com.rallevia.vectorelements.VectorElement;

public class VectorElementClickInfo {
    private final ClickType clickType;
    private final MapPos clickPos;
    private final VectorElement vectorElement;
    private final Layer layer;

    public VectorElementClickInfo(ClickType clickType, MapPos clickPos, VectorElement vectorElement, Layer layer) {
        this.clickType = clickType;
        this.clickPos = clickPos;
        this.vectorElement = vectorElement;
        this.layer = layer;
    }

    public ClickType getClickType() {
        return clickType;
    }

    /** In the map view's base projection. */
    public MapPos getClickPos() {
        return clickPos;
    }

    public VectorElement getVectorElement() {
        return vectorElement;
    }

    public Layer getLayer() {
        return layer;
    }
}
