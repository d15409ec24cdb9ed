/*
 * Holds one bottom sheet button's label, drawable with its index and color resource, background
 * and text color resources, gravity value and the Runnable it carries, all set once by the
 * constructor.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

public class BottomSheetLayoutButtonItem {
    public String text;
    public int drawableResId;
    public int drawableIndex;
    public int drawableColorResId;
    public int backgroundResId;
    public int textColorResId;
    public int gravity;
    public Runnable action;

    /**
     * Arguments map one to one onto the fields in declaration order with no checks, so a null
     * action is kept.
     */
    public BottomSheetLayoutButtonItem(String text, int drawableResId, int drawableIndex, int drawableColorResId,
                                       int backgroundResId, int textColorResId, int gravity, Runnable action) {
        this.text = text;
        this.drawableResId = drawableResId;
        this.drawableIndex = drawableIndex;
        this.drawableColorResId = drawableColorResId;
        this.backgroundResId = backgroundResId;
        this.textColorResId = textColorResId;
        this.gravity = gravity;
        this.action = action;
    }
}
