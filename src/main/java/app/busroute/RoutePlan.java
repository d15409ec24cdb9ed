/*
 * Serializable route result holding its endpoints, stop and transfer counts, price and legs; the
 * constructor does not set duration or distance.
 */
package app.busroute;

import java.io.Serializable;
import java.util.ArrayList;

public class RoutePlan implements Serializable {

    public Long routeId;
    public Integer startId;
    public Integer endId;
    public Integer stopCount;
    public Integer transferCount;
    public Double totalCost;
    public ArrayList<TransitLeg> legs;
    public Integer duration;
    public Double distance;

    /**
     * Copies id, endpoints, counts and price as given; legs receives whatever BusRouter.deepCopy
     * returns for route, cast to a raw ArrayList.
     */
    public RoutePlan(Long id, Long rawId, Integer start,  Integer end, Integer stops, Integer transfers, Double price, ArrayList<TransitLeg> route) {
        routeId = id;
        startId = start;
        endId = end;
        stopCount = stops;
        transferCount = transfers;
        totalCost = price;
        legs = (ArrayList) BusRouter.deepCopy(route);
    }
}
