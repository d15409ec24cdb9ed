// Stand-in for the map SDK's StyleBuilder (the SDK is native and can't be had): the base of the
// style builders, which keep the values set on them until buildStyle() copies them into a style.
package com.rallevia.styles;

import com.rallevia.graphics.Color;

public abstract class StyleBuilder {
    Color color = new Color(0xFFFFFFFF);

    public void setColor(Color color) {
        this.color = color;
    }
}
