/*
 * Lists the kinds of menu entry; Gson sets RightMenuItem.type by matching JSON strings to these
 * names.
 */
package org.zenvevex.neshan.model.core;

public enum RightMenuItemType {
    manual, map, polygon, style,
    point, expander, online,
    action, manualStyle, actionStyle,
    actionMap, mapStyle, metro,
    imageOverlay, separator, baseMap
}
