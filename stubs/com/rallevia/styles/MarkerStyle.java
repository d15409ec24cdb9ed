// Stand-in for the map SDK's MarkerStyle (the SDK is native and can't be had).
package com.rallevia.styles;

import com.rallevia.graphics.Bitmap;

public class MarkerStyle extends BillboardStyle {
    private final Bitmap bitmap;
    private final float size;

    MarkerStyle(MarkerStyleBuilder builder) {
        super(builder);
        bitmap = builder.bitmap;
        size = builder.size;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
