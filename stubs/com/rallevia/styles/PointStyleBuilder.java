// Stand-in for the map SDK's PointStyleBuilder (the SDK is native and can't be had).
package com.rallevia.styles;

import com.rallevia.graphics.Bitmap;

public class PointStyleBuilder extends StyleBuilder {
    Bitmap bitmap;
    float size = 20;

    public PointStyleBuilder() {
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public PointStyle buildStyle() {
        return new PointStyle(this);
    }
}
