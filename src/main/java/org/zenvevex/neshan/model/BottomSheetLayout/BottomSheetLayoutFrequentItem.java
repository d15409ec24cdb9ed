/*
 * Holds one frequent item: text, icon resource, whether a color filter applies, the Runnable it
 * carries, an integer weight and an arbitrary tag object.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

public class BottomSheetLayoutFrequentItem {
    public String text;
    public int iconResId;
    public Runnable action;
    public int weight;
    public Object tag;
    public boolean setColorFilter;

    /**
     * setColorFilter is the third argument but is assigned last; the assignment order has no
     * effect.
     */
    public BottomSheetLayoutFrequentItem(String text, int iconResId, boolean setColorFilter, Runnable action, int weight, Object tag) {
        this.text = text;
        this.iconResId = iconResId;
        this.action = action;
        this.weight = weight;
        this.tag = tag;
        this.setColorFilter=setColorFilter;
    }
}
