/*
 * Serializable display metadata for a route: a color index, a stroke color string and an id.
 */
package org.zenvevex.neshan.routing.offline.bus.data;

import java.io.Serializable;

public class StdClassMetaData implements Serializable {
    public Integer colorIndex;
    public String strokeColor;
    public Integer id;

}
