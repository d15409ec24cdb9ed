// Stand-in for the map SDK's LabelStyle (the SDK is native and can't be had): the settings
// shared by text and balloon popup styles.
package com.rallevia.styles;

public abstract class LabelStyle extends BillboardStyle {
    private final float anchorPointX;
    private final float anchorPointY;

    LabelStyle(LabelStyleBuilder builder) {
        super(builder);
        anchorPointX = builder.anchorPointX;
        anchorPointY = builder.anchorPointY;
    }
}
