// Stand-in for the map SDK's Point (the SDK is native and can't be had): a dot on a position,
// lying flat on the map.
package com.rallevia.vectorelements;

import com.rallevia.core.MapPos;
import com.rallevia.geometry.PointGeometry;
import com.rallevia.styles.PointStyle;

public class Point extends VectorElement {
    private PointStyle style;

    public Point(MapPos pos, PointStyle style) {
        super(new PointGeometry(pos));
        this.style = style;
    }

    public void setPos(MapPos pos) {
        geometry = new PointGeometry(pos);
    }

    public void setStyle(PointStyle style) {
        this.style = style;
    }
}
