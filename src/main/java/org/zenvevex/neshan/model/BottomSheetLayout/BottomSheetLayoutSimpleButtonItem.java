/*
 * Holds a plain button's text, the resource id of its right-side drawable and the Runnable it
 * carries, all set by the constructor.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

public class BottomSheetLayoutSimpleButtonItem {
    public String text;
    public int rightDrawableResId;
    public Runnable action;

    public BottomSheetLayoutSimpleButtonItem(String text, int rightDrawableResId, Runnable action) {
        this.text = text;
        this.rightDrawableResId = rightDrawableResId;
        this.action = action;
    }
}
