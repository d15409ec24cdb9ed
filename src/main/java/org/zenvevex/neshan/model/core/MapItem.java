/*
 * Holds a map entry's name, integer version and checkByte flag, read from a JSON array by Gson.
 */
package org.zenvevex.neshan.model.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.GsonBuilder;

public class MapItem {
    public String name;
    public int version;
    public boolean checkByte;

    /**
     * Any exception during parsing returns an empty list instead. A successful result is
     * fixed-size because it wraps the parsed array.
     */
    public static List<MapItem> parsJsonArray(String jsonArrayString) {
        List<MapItem> result;

        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            result = Arrays.asList(gsonBuilder.create().fromJson(jsonArrayString, MapItem[].class));
        } catch (Exception ex) {
            result = new ArrayList<>();
        }

        return result;
    }

    @Override
    public String toString() {
        return "MapBase{" +
                "name='" + name + '\'' +
                ", version=" + version +
                ", checkByte=" + checkByte +
                '}';
    }
}
