/*
 * Serializable point group made of an icon string and an untyped list of entries.
 */
package org.zenvevex.neshan.routing.offline.bus.data;

import java.io.Serializable;
import java.util.ArrayList;

public class StdClassPoint implements Serializable {
    public String icon;
    public ArrayList list;
}
