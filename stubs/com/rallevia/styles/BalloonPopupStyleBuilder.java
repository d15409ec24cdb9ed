// Stand-in for the map SDK's BalloonPopupStyleBuilder (the SDK is native and can't be had): a
// popup with a title, a description and an image on each side. Unset values (0, null) draw
// nothing.
package com.rallevia.styles;

import com.rallevia.graphics.Bitmap;
import com.rallevia.graphics.Color;

/**
 * Setters only store each value in a package-private field, where unset ints stay 0 and objects
 * null; buildStyle passes this builder to BalloonPopupStyle, which copies the fields, so setter
 * calls made afterwards leave styles already built unchanged.
 */
public class BalloonPopupStyleBuilder extends LabelStyleBuilder {
    int cornerRadius;
    Color leftColor;
    Bitmap leftImage;
    BalloonPopupMargins leftMargins;
    Color rightColor;
    Bitmap rightImage;
    BalloonPopupMargins rightMargins;
    Color strokeColor;
    int strokeWidth;
    int titleFontSize;
    BalloonPopupMargins titleMargins;
    int triangleWidth;
    int triangleHeight;

    public BalloonPopupStyleBuilder() {
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setLeftColor(Color leftColor) {
        this.leftColor = leftColor;
    }

    public void setLeftImage(Bitmap leftImage) {
        this.leftImage = leftImage;
    }

    public void setLeftMargins(BalloonPopupMargins leftMargins) {
        this.leftMargins = leftMargins;
    }

    public void setRightColor(Color rightColor) {
        this.rightColor = rightColor;
    }

    public void setRightImage(Bitmap rightImage) {
        this.rightImage = rightImage;
    }

    public void setRightMargins(BalloonPopupMargins rightMargins) {
        this.rightMargins = rightMargins;
    }

    public void setStrokeColor(Color strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setTitleFontSize(int titleFontSize) {
        this.titleFontSize = titleFontSize;
    }

    public void setTitleMargins(BalloonPopupMargins titleMargins) {
        this.titleMargins = titleMargins;
    }

    public void setTriangleWidth(int triangleWidth) {
        this.triangleWidth = triangleWidth;
    }

    public void setTriangleHeight(int triangleHeight) {
        this.triangleHeight = triangleHeight;
    }

    public BalloonPopupStyle buildStyle() {
        return new BalloonPopupStyle(this);
    }
}
