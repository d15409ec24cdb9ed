/*
 * Collects one routing result: distance and summary strings, a duration, instruction and price
 * lists, an error flag, a navigator flag, an opaque tag and a travel mode fixed at construction.
 * The setters fill the rest after construction. RoutingUtils.parseRouteResponse hands a result on
 * only when isError is false.
 */
package app.routing;

import java.util.Arrays;
import java.util.List;

import app.instruction.RouteSection2;

public class RouteDetails {
    public String[] distance;
    public int duration;
    public String[] summery;
    public Object tag;
    /**
     * Final and set only by the constructor, so a result's travel mode cannot change after it is
     * built.
     */
    public final TravelMode routingType;
    public List<List<RouteSection2>> routeInstructions;
    /**
     * Starts false; a result left false is what parseRouteResponse passes on.
     */
    public boolean error = false;
    public boolean navigator = false;
    /**
     * Stays null unless setPrices is called, so readers of getPrices must handle null.
     */
    public List<List<String[]>> prices = null;

    public List<List<String[]>> getPrices() {
        return prices;
    }

    public List<List<RouteSection2>> getRouteInstructions() {
        return routeInstructions;
    }

    public TravelMode getRoutingType() {
        return routingType;
    }

    public Object getTag() {
        return tag;
    }

    public boolean isError() {
        return error;
    }

    public boolean isNavigator() {
        return navigator;
    }

    public void setDistance(String[] distance) {
        this.distance = distance;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setNavigator(boolean navigator) {
        this.navigator = navigator;
    }

    public void setPrices(List<List<String[]>> prices) {
        this.prices = prices;
    }

    public void setRouteInstructions(List<List<RouteSection2>> routeInstructions) {
        this.routeInstructions = routeInstructions;
    }

    public void setSummery(String[] summery) {
        this.summery = summery;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public RouteDetails(TravelMode rt) {
        this.routingType = rt;
    }

    @Override
    public String toString() {
        return "RouteDetails{" +
                "distance=" + Arrays.toString(distance) +
                ", duration=" + duration +
                ", summery=" + Arrays.toString(summery) +
                ", routingType=" + routingType +
                ", routeInstructions=" + routeInstructions +
                ", error=" + error +
                ", navigator=" + navigator +
                ", prices=" + prices +
                ", tag=" + tag +
                '}';
    }

    /**
     * Travel modes of a result; RoutingUtils.RoutingType also has a walk entry, which this enum
     * does not.
     */
    public enum TravelMode {
        Car, Bus, Bicycle, Taxi, Hybrid
    }

}
