// Stand-in for the map SDK's BalloonPopupStyle (the SDK is native and can't be had).
package com.rallevia.styles;

import com.rallevia.graphics.Bitmap;
import com.rallevia.graphics.Color;

/**
 * Copies each popup setting from the builder into a final field, after the superclass copies the
 * shared label settings; no getter reads any of them back.
 */
public class BalloonPopupStyle extends LabelStyle {
    private final int cornerRadius;
    private final Color leftColor;
    private final Bitmap leftImage;
    private final BalloonPopupMargins leftMargins;
    private final Color rightColor;
    private final Bitmap rightImage;
    private final BalloonPopupMargins rightMargins;
    private final Color strokeColor;
    private final int strokeWidth;
    private final int titleFontSize;
    private final BalloonPopupMargins titleMargins;
    private final int triangleWidth;
    private final int triangleHeight;

    BalloonPopupStyle(BalloonPopupStyleBuilder builder) {
        super(builder);
        cornerRadius = builder.cornerRadius;
        leftColor = builder.leftColor;
        leftImage = builder.leftImage;
        leftMargins = builder.leftMargins;
        rightColor = builder.rightColor;
        rightImage = builder.rightImage;
        rightMargins = builder.rightMargins;
        strokeColor = builder.strokeColor;
        strokeWidth = builder.strokeWidth;
        titleFontSize = builder.titleFontSize;
        titleMargins = builder.titleMargins;
        triangleWidth = builder.triangleWidth;
        triangleHeight = builder.triangleHeight;
    }
}
