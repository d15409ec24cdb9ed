// Stand-in for the map SDK's BalloonPopup (the SDK is native and can't be had): a popup with a
// title and a description on a position.
package com.rallevia.vectorelements;

import com.rallevia.core.MapPos;
import com.rallevia.styles.BalloonPopupStyle;

public class BalloonPopup extends Billboard {
    private final BalloonPopupStyle style;
    private final String title;
    private final String description;

    public BalloonPopup(MapPos pos, BalloonPopupStyle style, String title, String description) {
        super(pos);
        this.style = style;
        this.title = title;
        this.description = description;
    }
}
