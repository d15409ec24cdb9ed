// Stand-in for the map SDK's BillboardStyle (the SDK is native and can't be had): the settings
// shared by marker, text and popup styles.
package com.rallevia.styles;

public abstract class BillboardStyle extends Style {
    private final boolean hideIfOverlapped;
    private final boolean causesOverlap;
    private final boolean scaleWithDPI;
    private final int placementPriority;
    private final float horizontalOffset;
    private final float verticalOffset;

    BillboardStyle(BillboardStyleBuilder builder) {
        super(builder);
        hideIfOverlapped = builder.hideIfOverlapped;
        causesOverlap = builder.causesOverlap;
        scaleWithDPI = builder.scaleWithDPI;
        placementPriority = builder.placementPriority;
        horizontalOffset = builder.horizontalOffset;
        verticalOffset = builder.verticalOffset;
    }
}
