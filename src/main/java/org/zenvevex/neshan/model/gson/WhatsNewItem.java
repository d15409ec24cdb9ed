package org.zenvevex.neshan.model.gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.GsonBuilder;

/**
 * Data model for a What's News item.
 * It has a version code, a version name and a list of subItems.
 */
public class WhatsNewItem {
    public int versionNumber;
    public String versionName;
    public List<WhatsNewSubItem> items;

    /**
     * Null or unparsable JSON yields an empty list; a parsed result is a fixed-size view, so it
     * cannot grow or shrink.
     */
    static public List<WhatsNewItem> parsJsonArray(String jsonBuilding) {
        try {
            GsonBuilder provider = new GsonBuilder();
            return Arrays.asList((provider.create()).fromJson(jsonBuilding, WhatsNewItem[].class));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
}
