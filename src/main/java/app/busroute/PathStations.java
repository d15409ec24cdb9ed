/*
 * Serializable holder for a transfer count and a list of station ids.
 */
package app.busroute;

import java.io.Serializable;
import java.util.ArrayList;

public class PathStations implements Serializable {
    public Integer transfers;
    public ArrayList<Integer> stationIds;

}
