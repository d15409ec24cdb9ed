package org.zenvevex.neshan.model.gson;

/**
 * Data model for a What's News subItem.
 * generally more info about a bug/feature etc...
 */
public class WhatsNewSubItem {
    public WhatsNewType type;
    public String desc;

    /**
     * Stores both values as given; null type or desc is accepted.
     */
    public WhatsNewSubItem(WhatsNewType type, String desc) {
        this.type = type;
        this.desc = desc;
    }
}
