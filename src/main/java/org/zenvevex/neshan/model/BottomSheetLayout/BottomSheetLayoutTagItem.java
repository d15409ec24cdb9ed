/*
 * Plain holder for one tag label, with public fields set only by the constructor.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

/**
 * Small label in the sheet's tag row, drawn on a rounded box of the given colour resource.
 */
public class BottomSheetLayoutTagItem {
    public String text;
    /**
     * A colour resource id, which must be resolved to a colour before it is drawn.
     */
    public int color;
    public Runnable action;

    public BottomSheetLayoutTagItem(String text, int color, Runnable action) {
        this.text = text;
        this.color = color;
        this.action = action;
    }
}
