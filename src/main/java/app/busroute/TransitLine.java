/*
 * Serializable transit line holding number, titles, path type, cost, station and transit ids, and
 * shape points, as filled by RoutingDatabase.findLine.
 */
package app.busroute;

import java.io.Serializable;

public class TransitLine implements Serializable {
    public String lineNumber;
    public String title;
    public String englishTitle;
    public Long[] stationIds;
    public String pathType;
    public Double cost;
    public Integer[] transitIds;
    public Double[][] shape;
}
