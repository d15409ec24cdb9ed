// Stand-in for the map SDK's Color (the SDK is native and can't be had): an ARGB colour.
package com.rallevia.graphics;

public class Color {
    private final int argb;

    /** The int is read as 0xAARRGGBB, like android.graphics.Color. */
    public Color(int argb) {
        this.argb = argb;
    }

    public Color(short r, short g, short b, short a) {
        this((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
    }

    public short getR() {
        return (short) (argb >> 16 & 0xFF);
    }

    public short getG() {
        return (short) (argb >> 8 & 0xFF);
    }

    public short getB() {
        return (short) (argb & 0xFF);
    }
}
