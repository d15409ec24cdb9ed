// Stand-in for the map SDK's Style (the SDK is native and can't be had): the base of the
// immutable styles that builders make.
package com.rallevia.styles;

import com.rallevia.graphics.Color;

public abstract class Style {
    private final Color color;

    Style(StyleBuilder builder) {
        color = builder.color;
    }
}
