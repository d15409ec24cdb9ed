// Stand-in for the map SDK's PolygonStyle (the SDK is native and can't be had).
package com.rallevia.styles;

public class PolygonStyle extends Style {
    private final LineStyle lineStyle;

    PolygonStyle(PolygonStyleBuilder builder) {
        super(builder);
        lineStyle = builder.lineStyle;
    }
}
