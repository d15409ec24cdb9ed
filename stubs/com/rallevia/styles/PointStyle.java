// Stand-in for the map SDK's PointStyle (the SDK is native and can't be had).
package com.rallevia.styles;

import com.rallevia.graphics.Bitmap;

public class PointStyle extends Style {
    private final Bitmap bitmap;
    private final float size;

    PointStyle(PointStyleBuilder builder) {
        super(builder);
        bitmap = builder.bitmap;
        size = builder.size;
    }
}
