// Stand-in for the map SDK's TextStyleBuilder (the SDK is native and can't be had). Colours
// left unset (null) are not drawn.
package com.rallevia.styles;

import com.rallevia.graphics.Color;

public class TextStyleBuilder extends LabelStyleBuilder {
    float fontSize = 12;
    Color backgroundColor;
    Color borderColor;
    Color strokeColor;

    public TextStyleBuilder() {
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }

    public void setStrokeColor(Color strokeColor) {
        this.strokeColor = strokeColor;
    }

    public TextStyle buildStyle() {
        return new TextStyle(this);
    }
}
