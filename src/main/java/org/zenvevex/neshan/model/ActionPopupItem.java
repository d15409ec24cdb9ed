/*
 * Public fields, set by the constructor and read directly; nothing here validates them.
 */
package org.zenvevex.neshan.model;

/**
 * One entry of a sheet's "more" menu: the action id the sheet switches on, and its label.
 */
public class ActionPopupItem {
    public int id;
    public String title;

    public ActionPopupItem(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
