/*
 * Serializable route section that holds its distance as a Double and its type as a string.
 */
package org.zenvevex.neshan.routing.offline.bus.data;

import java.io.Serializable;

public class StdClassSection implements Serializable {//this class use for section distance and section type
    public Double distance;
    public String type;
}
