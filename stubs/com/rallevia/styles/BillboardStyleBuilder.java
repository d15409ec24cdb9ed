// Stand-in for the map SDK's BillboardStyleBuilder (the SDK is native and can't be had): the
// settings shared by markers, texts and popups, which stand upright on the map.
package com.rallevia.styles;

public abstract class BillboardStyleBuilder extends StyleBuilder {
    boolean hideIfOverlapped = true;
    boolean causesOverlap = true;
    boolean scaleWithDPI = true;
    int placementPriority;
    float horizontalOffset;
    float verticalOffset;

    public void setHideIfOverlapped(boolean hideIfOverlapped) {
        this.hideIfOverlapped = hideIfOverlapped;
    }

    public void setCausesOverlap(boolean causesOverlap) {
        this.causesOverlap = causesOverlap;
    }

    public void setScaleWithDPI(boolean scaleWithDPI) {
        this.scaleWithDPI = scaleWithDPI;
    }

    public void setPlacementPriority(int placementPriority) {
        this.placementPriority = placementPriority;
    }

    public void setHorizontalOffset(float horizontalOffset) {
        this.horizontalOffset = horizontalOffset;
    }

    public void setVerticalOffset(float verticalOffset) {
        this.verticalOffset = verticalOffset;
    }
}
