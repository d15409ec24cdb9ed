// Stand-in for the map SDK's LineStyleBuilder (the SDK is native and can't be had). Join and
// end types left unset (null) are the renderer's default.
package com.rallevia.styles;

public class LineStyleBuilder extends StyleBuilder {
    float width = 12;
    float stretchFactor = 1;
    LineJoinType lineJoinType;
    LineEndType lineEndType;

    public LineStyleBuilder() {
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setStretchFactor(float stretchFactor) {
        this.stretchFactor = stretchFactor;
    }

    public void setLineJoinType(LineJoinType lineJoinType) {
        this.lineJoinType = lineJoinType;
    }

    public void setLineEndType(LineEndType lineEndType) {
        this.lineEndType = lineEndType;
    }

    public LineStyle buildStyle() {
        return new LineStyle(this);
    }
}
