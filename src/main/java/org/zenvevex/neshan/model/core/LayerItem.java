/*
 * Describes a map layer and the maps it contains, filled from a JSON array by Gson. Fields with no
 * matching JSON key keep their defaults.
 */
package org.zenvevex.neshan.model.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.GsonBuilder;

public class LayerItem {
    public String key, tag;

    public boolean online;

    /**
     * Gson builds these objects through the no-argument constructor, so startZoom stays 13 when
     * the JSON omits it.
     */
    public int startZoom = 13;
    public int minZoom, maxZoom, overZoom = 0;

    public List<LayerMapItem> maps;

    /**
     * Any parse failure, such as malformed JSON, yields an empty mutable list. On success the list
     * wraps the parsed array and has a fixed size, so add or remove throws
     * UnsupportedOperationException.
     */
    public static List<LayerItem> parsJsonArray(String jsonArrayString) {
        List<LayerItem> result;

        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            result = Arrays.asList(gsonBuilder.create().fromJson(jsonArrayString, LayerItem[].class));
        } catch (Exception ex) {
            result = new ArrayList<>();
        }

        return result;
    }

    @Override
    public String toString() {
        return "LayerBase{" +
                "key='" + key + '\'' +
                ", tag='" + tag + '\'' +
                ", online=" + online +
                ", startZoom=" + startZoom +
                ", minZoom=" + minZoom +
                ", maxZoom=" + maxZoom +
                ", maps=" + maps +
                '}';
    }
}
