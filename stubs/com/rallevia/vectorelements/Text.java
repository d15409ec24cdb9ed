// Stand-in for the map SDK's Text (the SDK is native and can't be had): a text on a position.
package com.rallevia.vectorelements;

import com.rallevia.core.MapPos;
import com.rallevia.styles.TextStyle;

public class Text extends Billboard {
    private final TextStyle style;
    private final String text;

    public Text(MapPos pos, TextStyle style, String text) {
        super(pos);
        this.style = style;
        this.text = text;
    }
}
