/*
 * Holds a player row for the bottom sheet: a label, a name, a right-side drawable resource and a
 * Runnable, all set by the constructor.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

public class BottomSheetLayoutPlayerItem {
    public String label;
    public String name;
    public int rightDrawableResId;
    public Runnable action;

    public BottomSheetLayoutPlayerItem(String label, String name, int rightDrawableResId, Runnable action) {
        this.label = label;
        this.name = name;
        this.rightDrawableResId = rightDrawableResId;
        this.action = action;
    }
}
