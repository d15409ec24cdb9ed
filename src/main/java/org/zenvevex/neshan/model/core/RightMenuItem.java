/*
 * Builds menu entries from a JSON array with Gson. The entries form a tree through the child list,
 * where each child is another RightMenuItem parsed the same way. Identity rests on key alone,
 * because equals compares keys only.
 */
package org.zenvevex.neshan.model.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zenvevex.neshan.map.tools.GeoType;

import com.google.gson.GsonBuilder;

public class RightMenuItem {
    public String key, name, icon;
    public RightMenuItemType type;
    public String tag;
    public String date, url;

    public float zoom;
    public double x, y;

    public int id, minSdk, position;

    public boolean active;
    public boolean online;
    public boolean sticky;
    public boolean reactionOnMapChange;
    public boolean ignoreSave;

    public GeoType geometry_type;
    public String selectType;

    /**
     * These lists stay null, not empty, when the JSON omits them, because they have no
     * initializer.
     */
    public List<String> validateLayer;
    public List<String> mapTarget;
    public List<String> style;
    /**
     * Nested entries use the same class, so Gson parses sub-menus of any depth.
     */
    public List<RightMenuItem> child;

    /**
     * Returns an empty list if parsing throws for any reason; otherwise it returns a fixed-size
     * list wrapping the parsed array.
     */
    public static List<RightMenuItem> parsJsonArray(String jsonArrayString) {
        List<RightMenuItem> result;

        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            result = Arrays.asList(gsonBuilder.create().fromJson(jsonArrayString, RightMenuItem[].class));
        } catch (Exception ex) {
            result = new ArrayList<>();
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Two items with the same key are equal even if every other field differs, and any
        // non-RightMenuItem gives false. The argument's key must be non-null, or this throws
        // NullPointerException.
        return obj instanceof RightMenuItem && ((RightMenuItem) obj).key.equals(key);
    }

    @Override
    public String toString() {
        return "MenuBase{" +
                "key='" + key + '\'' +
                ", name='" + name + '\'' +
                ", icon='" + icon + '\'' +
                ", type='" + type + '\'' +
                ", tag='" + tag + '\'' +
                ", date='" + date + '\'' +
                ", url='" + url + '\'' +
                ", zoom=" + zoom +
                ", x=" + x +
                ", y=" + y +
                ", id=" + id +
                ", minSdk=" + minSdk +
                ", position=" + position +
                ", validateLayer=" + validateLayer +
                ", mapTarget=" + mapTarget +
                ", style=" + style +
                ", active=" + active +
                ", online=" + online +
                ", sticky=" + sticky +
                ", reactionOnMapChange=" + reactionOnMapChange +
                ", ignoreSave=" + ignoreSave +
                ", child=" + child +
                '}';
    }
}
