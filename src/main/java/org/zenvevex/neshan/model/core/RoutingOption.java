/*
 * Plain holder of boolean routing switches grouped by mode: car, bus, taxi, bike and walk. Each
 * mode has an active flag, and every option of a mode comes as a pair of a flag and a matching
 * Default flag. All fields start false, and toString prints every field in declaration order.
 */
package org.zenvevex.neshan.model.core;

public class RoutingOption {
    /**
     * Nothing in this class links an option to its mode's active flag, or a Default flag to its
     * option; callers must keep them consistent.
     */
    public boolean activeCar;
    public boolean carWithTraffic;
    public boolean carWithTrafficDefault;
    public boolean carWithTrafficArea;
    public boolean carWithTrafficAreaDefault;
    public boolean carWhitLimitedZone;
    public boolean carWhitLimitedZoneDefault;

    /**
     * Bus mode has only its active flag and no paired options.
     */
    public boolean activeBus;

    public boolean activeTaxi;
    public boolean taxiPrivate;
    public boolean taxiPrivateDefault;
    public boolean taxiPublic;
    public boolean taxiPublicDefault;

    /**
     * Bike mode has three paired options: private ride, ride to station and ride to a custom
     * location.
     */
    public boolean activeBike;
    public boolean bikePrivateRide;
    public boolean bikePrivateRideDefault;
    public boolean bikeRideToStation;
    public boolean bikeRideToStationDefault;
    public boolean bikeRideToCustomLocation;
    public boolean bikeRideToCustomLocationDefault;

    /**
     * Walk mode has its active flag and two paired options, walkTypeWalk and walkTypeRun.
     */
    public boolean activeWalk;

    public boolean walkTypeWalk;
    public boolean walkTypeWalkDefault;
    public boolean walkTypeRun;
    public boolean walkTypeRunDefault;

    @Override
    public String toString() {
        return "RoutingBase{" +
                "activeCar=" + activeCar +
                ", carWithTraffic=" + carWithTraffic +
                ", carWithTrafficDefault=" + carWithTrafficDefault +
                ", carWithTrafficArea=" + carWithTrafficArea +
                ", carWithTrafficAreaDefault=" + carWithTrafficAreaDefault +
                ", carWhitLimitedZone=" + carWhitLimitedZone +
                ", carWhitLimitedZoneDefault=" + carWhitLimitedZoneDefault +
                ", activeBus=" + activeBus +
                ", activeTaxi=" + activeTaxi +
                ", taxiPrivate=" + taxiPrivate +
                ", taxiPrivateDefault=" + taxiPrivateDefault +
                ", taxiPublic=" + taxiPublic +
                ", taxiPublicDefault=" + taxiPublicDefault +
                ", activeBike=" + activeBike +
                ", bikePrivateRide=" + bikePrivateRide +
                ", bikePrivateRideDefault=" + bikePrivateRideDefault +
                ", bikeRideToStation=" + bikeRideToStation +
                ", bikeRideToStationDefault=" + bikeRideToStationDefault +
                ", bikeRideToCustomLocation=" + bikeRideToCustomLocation +
                ", bikeRideToCustomLocationDefault=" + bikeRideToCustomLocationDefault +
                ", activeWalk=" + activeWalk +
                ", walkTypeWalk=" + walkTypeWalk +
                ", walkTypeWalkDefault=" + walkTypeWalkDefault +
                ", walkTypeRun=" + walkTypeRun +
                ", walkTypeRunDefault=" + walkTypeRunDefault +
                '}';
    }
}
