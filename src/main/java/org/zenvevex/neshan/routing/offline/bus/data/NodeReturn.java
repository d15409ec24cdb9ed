/*
 * Serializable holder for one route segment: start and end values with their lines, a station
 * count, a line name, point data, a section and an untyped path.
 */
package org.zenvevex.neshan.routing.offline.bus.data;

import java.io.Serializable;

//this class holds node information returned from route calculation
public class NodeReturn implements Serializable {
    public Object start;
    public Object start_line;
    public Object end;
    public Object end_line;
    public Integer station_between;
    public String line_name;
    public StdClassPoint point;
    public StdClassSection section;
    public Object path;

}
