// Stand-in for the map SDK's LineStyle (the SDK is native and can't be had).
package com.rallevia.styles;

public class LineStyle extends Style {
    private final float width;
    private final float stretchFactor;
    private final LineJoinType lineJoinType;
    private final LineEndType lineEndType;

    LineStyle(LineStyleBuilder builder) {
        super(builder);
        width = builder.width;
        stretchFactor = builder.stretchFactor;
        lineJoinType = builder.lineJoinType;
        lineEndType = builder.lineEndType;
    }
}
