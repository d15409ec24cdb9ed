// Stand-in for the map SDK's MapClickInfo (the SDK is native and can't be had): a click on the
// map where no vector element took it.
package com.rallevia.ui;

import com.rallevia.core.MapPos;

public class MapClickInfo {
    private final ClickType clickType;
    private final MapPos clickPos;

    public MapClickInfo(ClickType clickType, MapPos clickPos) {
        this.clickType = clickType;
        this.clickPos = clickPos;
    }

    public ClickType getClickType() {
        return clickType;
    }

    /** In the map view's base projection. */
    public MapPos getClickPos() {
        return clickPos;
    }
}
