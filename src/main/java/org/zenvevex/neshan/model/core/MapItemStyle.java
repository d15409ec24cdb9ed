/*
 * A named style with a value and two more strings, active and deactivate; LayerMapItem.getStyle
 * finds entries by name.
 */
package org.zenvevex.neshan.model.core;

public class MapItemStyle {
    public String name, value;
    public String active, deactivate;

    @Override
    public String toString() {
        return "MapStyleBase{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                ", active='" + active + '\'' +
                ", deactivate='" + deactivate + '\'' +
                '}';
    }
}
