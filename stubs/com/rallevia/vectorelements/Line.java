// Stand-in for the map SDK's Line (the SDK is native and can't be had): a polyline.
package com.rallevia.vectorelements;

import com.rallevia.core.MapPosVector;
import com.rallevia.geometry.LineGeometry;
import com.rallevia.styles.LineStyle;

public class Line extends VectorElement {
    private LineStyle style;

    public Line(LineGeometry geometry, LineStyle style) {
        super(geometry);
        this.style = style;
    }

    public Line(MapPosVector poses, LineStyle style) {
        this(new LineGeometry(poses), style);
    }

    @Override
    public LineGeometry getGeometry() {
        return (LineGeometry) geometry;
    }

    public MapPosVector getPoses() {
        return getGeometry().getPoses();
    }

    public void setStyle(LineStyle style) {
        this.style = style;
    }
}
