/*
 * Serializable route segment whose start and end are typed final nodes, with a station count, an
 * integer line name, point, section and metadata.
 */
package org.zenvevex.neshan.routing.offline.bus.data;

import java.io.Serializable;

public class StdClassPath implements Serializable {
    public StdClassFinalNode start;
    public StdClassFinalNode end;
    public Integer station_between;
    public Integer line_name;
    public StdClassPoint point;
    public StdClassSection section;
    public Object path;
    public StdClassMetaData metadata;
}
