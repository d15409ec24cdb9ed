// Stand-in for the map SDK's MarkerStyleBuilder (the SDK is native and can't be had).
package com.rallevia.styles;

import com.rallevia.graphics.Bitmap;

public class MarkerStyleBuilder extends BillboardStyleBuilder {
    Bitmap bitmap;
    float size = 20;

    public MarkerStyleBuilder() {
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public MarkerStyle buildStyle() {
        return new MarkerStyle(this);
    }
}
