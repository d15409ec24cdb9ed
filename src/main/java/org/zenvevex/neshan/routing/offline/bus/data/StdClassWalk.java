/*
 * Serializable walking segment with untyped start and end values, a section, an integer distance,
 * line numbers, an id and coordinates.
 */
package org.zenvevex.neshan.routing.offline.bus.data;

import java.io.Serializable;
import java.util.ArrayList;

public class StdClassWalk implements Serializable {
    public String type;
    public Object start;
    public Object start_line;
    public Object end;
    public Object end_line;
    public StdClassSection section;
    public Integer distance;
    public ArrayList<Integer> lines;
    public String unique_id;
    public Double lat;
    public Double lng;

}
