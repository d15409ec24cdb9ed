/*
 * Plain holder for one chooser button, with public fields read directly by whatever builds the
 * row.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

/**
 * One of the three buttons of the sheet's chooser row, text and outline in the given colour
 * resource; action runs on tap.
 */
public class BottomSheetLayoutChooserItem {
    public String text;
    /**
     * A colour resource id, not a colour value, so it must be resolved before drawing.
     */
    public int color;
    public Runnable action;

    public BottomSheetLayoutChooserItem(String text, int color, Runnable action) {
        this.text = text;
        this.color = color;
        this.action = action;
    }
}
