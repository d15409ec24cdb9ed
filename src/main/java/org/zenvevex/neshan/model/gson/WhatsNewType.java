package org.zenvevex.neshan.model.gson;

/**
 * List of what's news advertising strategy (type)
 */
public enum WhatsNewType {
    /**
     * Kinds of a WhatsNewSubItem; Separator is a kind of its own.
     */
    Main,
    BugFix,
    Optimization,
    NewFeature,
    Separator
}
