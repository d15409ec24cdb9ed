// Stand-in for the map SDK's TextStyle (the SDK is native and can't be had).
package com.rallevia.styles;

import com.rallevia.graphics.Color;

public class TextStyle extends LabelStyle {
    private final float fontSize;
    private final Color backgroundColor;
    private final Color borderColor;
    private final Color strokeColor;

    TextStyle(TextStyleBuilder builder) {
        super(builder);
        fontSize = builder.fontSize;
        backgroundColor = builder.backgroundColor;
        borderColor = builder.borderColor;
        strokeColor = builder.strokeColor;
    }
}
