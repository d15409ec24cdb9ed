// Stand-in for the map SDK's PolygonStyleBuilder (the SDK is native and can't be had).
package com.rallevia.styles;

public class PolygonStyleBuilder extends StyleBuilder {
    LineStyle lineStyle;

    public PolygonStyleBuilder() {
    }

    /** The style of the outline; null draws none. */
    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    public PolygonStyle buildStyle() {
        return new PolygonStyle(this);
    }
}
