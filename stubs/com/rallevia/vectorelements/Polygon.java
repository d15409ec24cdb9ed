// Stand-in for the map SDK's Polygon (the SDK is native and can't be had).
package com.rallevia.vectorelements;

import com.rallevia.geometry.PolygonGeometry;
import com.rallevia.styles.PolygonStyle;

public class Polygon extends VectorElement {
    private PolygonStyle style;

    public Polygon(PolygonGeometry geometry, PolygonStyle style) {
        super(geometry);
        this.style = style;
    }

    public void setStyle(PolygonStyle style) {
        this.style = style;
    }
}
