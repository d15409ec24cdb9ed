/*
 * Pairs a popup menu title with an int resource id, both set by the constructor.
 */
package org.zenvevex.neshan.model;

public class PopupMenuItem{
    public PopupMenuItem(String title, int resId) {
        this.title = title;
        this.resId = resId;
    }

    public String title;
    public int resId;
}
