// Stand-in for the map SDK's LabelStyleBuilder (the SDK is native and can't be had): the
// settings shared by texts and balloon popups.
package com.rallevia.styles;

public abstract class LabelStyleBuilder extends BillboardStyleBuilder {
    float anchorPointX;
    float anchorPointY;

    /** The point of the label placed on its position, from -1 (left, bottom) to 1. */
    public void setAnchorPoint(float anchorPointX, float anchorPointY) {
        this.anchorPointX = anchorPointX;
        this.anchorPointY = anchorPointY;
    }
}
