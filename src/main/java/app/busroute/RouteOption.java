/*
 * Serializable route summary holding total cost, transfer count and ordered legs.
 */
package app.busroute;

import java.io.Serializable;

/**
 * Defines one route option
 */
public class RouteOption implements Serializable {
    public Double totalCost;
    public Integer transfers;
    public TransitLeg[] legs;
}
