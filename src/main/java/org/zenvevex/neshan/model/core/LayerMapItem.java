/*
 * Describes one map source inside a layer: its type, file or URL locations, zoom bounds and named
 * styles. Gson fills it as part of LayerItem.maps.
 */
package org.zenvevex.neshan.model.core;

import java.util.List;

public class LayerMapItem {
    public LayerMapItemType type;
    public String key, fileName, styleName, url, database;

    public int minZoom, maxZoom, overZoom;

    public List<MapItemStyle> style;

    /**
     * Scans style linearly and returns the first entry whose name equals styleName. It returns
     * null when style is null or empty or has no match, and a null styleName never matches. Each
     * scanned entry's name must be non-null, or the comparison throws NullPointerException.
     */
    public MapItemStyle getStyle(String styleName) {
        MapItemStyle result = null;

        if (style != null && style.size() > 0) {
            for (MapItemStyle item : style) {
                if (item.name.equals(styleName)) {
                    result = item;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "LayerMapBase{" +
                "type=" + type +
                ", key='" + key + '\'' +
                ", fileName='" + fileName + '\'' +
                ", styleName='" + styleName + '\'' +
                ", url='" + url + '\'' +
                ", database='" + database + '\'' +
                ", minZoom=" + minZoom +
                ", maxZoom=" + maxZoom +
                ", overZoom=" + overZoom +
                ", style=" + style +
                '}';
    }
}
