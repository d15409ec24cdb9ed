package org.zenvevex.neshan.activities;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

/**
 * Robolectric's legacy graphics (the only kind on every test machine) measure no text bounds: a
 * text's bounds here are its measured width by the text size, as a device's renderer gives about.
 */
@Implements(Paint.class)
public class TextBoundsShadow extends ShadowPaint {

    @RealObject
    private Paint real;

    @Implementation
    protected void getTextBounds(String text, int start, int end, Rect bounds) {
        bounds.set(0, -Math.round(real.getTextSize()), (int) Math.ceil(real.measureText(text, start, end)), 0);
    }
}
