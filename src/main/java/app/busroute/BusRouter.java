/*
 * Plans public transit trips between two coordinates. findRoute stores the endpoints, asks
 * RoutingDatabase for candidate chains of transit points, and runs a cost-ordered search that
 * turns each chain into bus, metro or walking legs. The finished options are then filtered for
 * legs that run backwards on their line, thinned to the cheapest and most distinct choices with a
 * straight walk added, de-duplicated, and rendered as walk and ride sections with drawn shapes,
 * stops and colours. All stages share the per-query fields origin, destination, candidates,
 * options and results, so they must run in the order findRoute calls them. Costs are minutes
 * derived from haversine distances in kilometres and fixed speeds, and line ids above
 * 1000000000000 are handled as metro lines throughout.
 */
package app.busroute;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.zenvevex.neshan.routing.offline.bus.data.NodeReturn;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassFinalNode;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassForMetadata;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassMetaData;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassPath2;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassPoint;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassSection;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassWalk;

/*
 * Multi-modal transit route planner.
 *
 * Given an origin and a destination (latitude / longitude) it finds the candidate
 * transit paths, expands them into concrete route plans, prunes / de-duplicates /
 * selects the best options and finally assembles the leg-by-leg sections
 * (walk / bus / metro segments).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BusRouter {

    /**
     * Source of lines, stations, transit points and their links; every lookup in this class goes
     * through it.
     */
    public RoutingDatabase db;                     // routing data

    // ---------------------------------------------------------------- geometry
    public Double degToRad = 0.017453292519943;

    // ---------------------------------------------------------------- cost model
    public Double boardPenalty = 7.0;              // minutes per boarding
    /**
     * legCost multiplies the number of station rows a ride advances by this, so advancing ten rows
     * adds five minutes.
     */
    public Double waitFactor = 0.5;                // minutes per stop advanced on a line
    /**
     * Walking minutes are km / 3.5 * 60, so 350 m of walking costs 6 minutes.
     */
    public Double walkSpeed = 3.5;                 // km/h
    /**
     * Scales the summed ride distances in findTransferStops against the walking gap, so 1 km of
     * riding weighs the same as 250 m of walking.
     */
    public Double transferWeight = 0.25;           // weight of ride distance when picking transfer stops
    /**
     * Ride speeds in km/h chosen in legCost: metroSpeed for ids above 1000000000000, brtSpeed when
     * pathType starts with BRT, busSpeed otherwise; 7 km at 35 km/h costs 12 minutes.
     */
    public Double busSpeed = 35.0;                 // km/h
    public Double brtSpeed = 45.0;
    public Double metroSpeed = 60.0;

    /**
     * Rotating stroke colours handed to non-metro legs by buildMetadata, which wraps nextColor
     * back to 0 once it reaches the array length.
     */
    public String[] palette = {
            "#ea1300", "#06009d", "#4cce6a", "#4DF0E8", "#D900FF", "#2600FF", "#EAFF00", "#FFA200",
            "#5C0101", "#0A015C", "#085C01", "#4B8273", "#717D01"
    };
    /**
     * Fixed stroke colours for metro legs keyed by the leg's lineNumber string, filled in by
     * setEndpoints; an id with no entry yields a null colour.
     */
    public HashMap<String, String> colorByLine = new HashMap<>();

    // ---------------------------------- per-query working state (set in findRoute)
    public Map<String, Double> origin;
    /**
     * Both endpoint maps hold the keys lat and lng in degrees and are read by every later stage of
     * the query.
     */
    public Map<String, Double> destination;
    /**
     * Transit-point chains kept by buildCandidates; plans and options refer to them by index, so
     * the list must not be reordered while a query runs.
     */
    public ArrayList<PathStations> candidates;
    /**
     * Route options, replaced in turn by findRoutes, pruneOptions, selectOptions and
     * dedupeOptions.
     */
    public ArrayList<RouteOption> options;
    /**
     * One list of sections per option, filled by buildSections and returned by findRoute.
     */
    public ArrayList<Object> results;

    // ------------------------------------------------------- id / colour counters
    public int nextId = 0;
    /**
     * Next palette slot; like nextId and colorCache it is not reset by findRoute, so ids and
     * colours keep counting across queries on the same instance.
     */
    public Integer nextColor = 0;
    /**
     * Holds a colour string and its palette index per line, consulted by buildMetadata before it
     * takes a new palette colour.
     */
    public Map<Integer, Object[]> colorCache = new HashMap<>();

    /**
     * When true, non-metro line titles switch to their English titles and section endpoints use
     * the stations' English names instead of name.
     */
    public boolean useStopCodes;

    /**
     * The Context is only passed on to RoutingDatabase.
     */
    public BusRouter(Context context) {
        this.db = new RoutingDatabase(context);
    }

    /** Orders plans by cost, cheapest first. */
    public static int compareByCost(RoutePlan first, RoutePlan second) {
        // Reads distance, which findRoutes sets to each plan's totalCost before queuing, so the
        // priority queue pops the cheapest partial plan first.
        return Double.compare(first.distance, second.distance);
    }

    /** Deep copy through Java serialization. */
    public static Object deepCopy(Object object) {
        // The object graph must be Serializable for ObjectOutputStream; on an IOException or
        // ClassNotFoundException the stack trace is printed and null is returned.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            oos.flush();
            oos.close();
            // Reading back from the written bytes yields a separate graph, so later edits to the
            // copy's legs do not reach the source object.
            ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bin);
            return ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    // =======================================================================
    // MAIN ENTRY POINT
    // =======================================================================

    /**
     * Finds the routes from an origin to a destination.
     *
     * @return one list of route sections (walk / bus / metro) per route option,
     *         ready to be serialised to JSON
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public ArrayList<Object> findRoute(double originLatitude, double originLongitude,
                                       double destinationLatitude, double destinationLongitude) {
        // The lat and lng keys built here are the ones every later stage reads.
        Map<String, Double> origin = new HashMap<>();
        origin.put("lat", originLatitude);
        origin.put("lng", originLongitude);

        Map<String, Double> destination = new HashMap<>();
        destination.put("lat", destinationLatitude);
        destination.put("lng", destinationLongitude);

        // Each step reads the fields the previous one wrote: endpoints feed the candidates,
        // candidates feed findRoutes, options flow through pruning, selection and de-duplication,
        // and buildSections turns the survivors into results.
        this.setEndpoints(origin, destination);
        this.buildCandidates();
        this.options = findRoutes();
        this.pruneOptions();
        this.options = this.selectOptions();
        this.options = this.dedupeOptions();
        this.buildSections();
        return this.results;
    }

    /** Stores the query endpoints and static per-line colour map. */
    public final void setEndpoints(Map<String, Double> origin, Map<String, Double> destination) {
        // Pairs of metro ids share one stroke colour; the same entries are written again on every
        // query.
        this.colorByLine.put("10000000000011", "#E0171F");
        this.colorByLine.put("10000000000012", "#E0171F");
        this.colorByLine.put("10000000000021", "#314196");
        this.colorByLine.put("10000000000022", "#314196");
        this.colorByLine.put("10000000000031", "#45BFF2");
        this.colorByLine.put("10000000000032", "#45BFF2");
        this.colorByLine.put("10000000000041", "#F6D702");
        this.colorByLine.put("10000000000042", "#F6D702");
        this.colorByLine.put("100000000000411", "#F6D702");
        this.colorByLine.put("100000000000412", "#F6D702");
        this.colorByLine.put("10000000000051", "#008357");
        this.colorByLine.put("10000000000052", "#008357");
        this.colorByLine.put("10000000000071", "#6E12FD");
        this.colorByLine.put("10000000000072", "#6E12FD");
        // The maps are stored by reference as passed in.
        this.origin = origin;
        this.destination = destination;
    }

    // =======================================================================
    // ROUTE BUILDING
    // =======================================================================

    /** Searches the candidate paths for complete route options. */
    public final ArrayList<RouteOption> findRoutes() {
        // Completed options keyed by routeKey; a later plan with the same key replaces the stored
        // value but keeps the key's first insertion position.
        Map<String, RouteOption> results = new LinkedHashMap<>();

        // best-first search queue ordered by the accumulated cost
        PriorityQueue<RoutePlan> queue = new PriorityQueue<>(10, BusRouter::compareByCost);

        // Seeds the queue with first-leg plans from every candidate, storing the candidate index
        // in duration so it survives expansion and later becomes option.transfers.
        for (int pathIndex = 0; pathIndex < this.candidates.size(); pathIndex++) {
            for (RoutePlan routePlan : this.startPaths(pathIndex, 0)) {
                routePlan.duration = pathIndex;
                // distance mirrors totalCost because compareByCost orders the queue by distance.
                routePlan.distance = routePlan.totalCost;
                queue.add(routePlan);
            }
        }

        while (!queue.isEmpty()) {
            // Plans leave the queue cheapest first; no plan is rejected for cost here, so every
            // reachable chain is explored until the queue empties.
            RoutePlan routePlan = queue.remove();

            // Here stopCount is read as the candidate index and transferCount as the position in
            // its station list; once the next position reaches the list size, e.g. position 2 of a
            // three-point chain, the plan is complete.
            if (routePlan.transferCount + 1 >= this.candidates.get(routePlan.stopCount).stationIds.size()) {
                // Prints the candidate index, next position and cost of each completed plan to
                // standard output.
                System.out.println(
                    String.format(
                        "%d indexTr+1: %d   COUNT: %.12f",
                        routePlan.stopCount,
                        routePlan.transferCount + 1,
                        routePlan.totalCost
                    )
                );

                // final leg: snap the last leg to the stop nearest the destination
                ArrayList<TransitLeg> routeLegs = routePlan.legs;
                // The last leg's line is searched for the stop closest to the destination, which
                // becomes the stop where the rider alights.
                Long lastStopId = this.nearestStop(
                    routeLegs.get(routeLegs.size() - 1).toLongLineNumber(), this.destination
                );
                // toArray makes a new array but holds the same leg objects, so setting toStation
                // also changes the plan's own last leg.
                TransitLeg[] finalLegs = routePlan.legs.toArray(new TransitLeg[0]);
                finalLegs[routePlan.legs.size() - 1].toStation = lastStopId;

                RouteOption option = new RouteOption();
                // transfers receives the candidate index carried in duration, not a count of
                // changes; selectOptions and isRedundant use it as a candidate index.
                option.transfers = routePlan.duration;
                option.legs = finalLegs;
                StdClassWalk destinationPoint = new StdClassWalk();
                destinationPoint.lat = this.destination.get("lat");
                destinationPoint.lng = this.destination.get("lng");
                // walkCost passes no line, so only the walking minutes from the alighting stop to
                // the destination are added to the plan's cost.
                option.totalCost = routePlan.totalCost + this.walkCost(destinationPoint, lastStopId);
                results.put(this.routeKey(finalLegs), option);
                continue;
            }

            // continue expanding this plan to the next transfer
            for (RoutePlan nextPlan : this.expandPaths(
                    routePlan.stopCount, routePlan.transferCount, routePlan)) {
                // Expansions inherit the candidate index and copy their cost into distance before
                // queuing.
                nextPlan.duration = routePlan.duration;
                nextPlan.distance = nextPlan.totalCost;
                queue.add(nextPlan);
            }
        }

        // Options come back in the order their keys were first completed.
        return new ArrayList<>(results.values());
    }

    /** Builds the candidate transit paths, keeping those with at most one transit more than the shortest. */
    public final void buildCandidates() {
        // bestTransfers ends as the smallest station count seen, starting from 99 as a ceiling.
        Integer bestTransfers = 99;
        Integer pathCount = 0;
        ArrayList<PathStations> allCandidates = new ArrayList<>();
        // candidates is replaced on each call, so chains from an earlier query never mix in.
        this.candidates = new ArrayList<>();

        // Transit points near each endpoint come from the database; every origin and destination
        // pair is then asked for station paths.
        ArrayList<Integer> originTransits =
            this.db.findNearestTransits(this.origin.get("lat"), this.origin.get("lng"));
        ArrayList<Integer> destinationTransits =
            this.db.findNearestTransits(this.destination.get("lat"), this.destination.get("lng"));

        for (int originTransitId : originTransits) {
            for (int destinationTransitId : destinationTransits) {
                ArrayList<ArrayList<Integer>> stationPaths =
                    this.db.findPaths(originTransitId, destinationTransitId);
                // A pair with no stored paths is skipped.
                if (stationPaths == null) {
                    continue;
                }
                for (ArrayList<Integer> stationIds : stationPaths) {
                    int stationCount = stationIds.size();
                    // The count compared is the number of transit points in the chain, which is
                    // also stored as transfers.
                    if (bestTransfers > stationCount) {
                        bestTransfers = stationCount;
                    }
                    PathStations pathStations = new PathStations();
                    pathCount++;
                    pathStations.stationIds = stationIds;
                    pathStations.transfers = stationCount;
                    allCandidates.add(pathStations);
                }
            }
        }
        // Second pass keeps chains at most one point longer than the shortest: with a shortest of
        // 3, chains of 3 and 4 stay and a chain of 5 goes.
        for (PathStations pathStations : allCandidates) {
            if (pathStations.transfers <= bestTransfers + 1) {
                this.candidates.add(pathStations);
            }
        }
    }

    /** Keeps plans whose legs move forward along their line. */
    public final void pruneOptions() {
        ArrayList<RouteOption> optionsToKeep = new ArrayList<>();

        for (RouteOption option : this.options) {
            // cannotBeSaved starts true and decides whether the option is kept; any backwards leg
            // sets it false.
            boolean cannotBeSaved = true;

            for (TransitLeg legItem : option.legs) {
                // Walking neighbor legs and metro ids above 1000000000000 are not checked for
                // direction.
                if (legItem.lineNumber.equals("neighbor")
                    || legItem.toLongLineNumber() > 1000000000000L) {
                    continue;
                }

                // Rows come from the database through stopOffset, which gives -1 for a null stop.
                Long firstIndex = this.stopOffset(legItem.fromStation, legItem.toLongLineNumber());
                Long secondIndex = this.stopOffset(legItem.toStation, legItem.toLongLineNumber());

                // moving backwards on the line means the plan cannot be used
                if (firstIndex > secondIndex) {
                    // One backwards leg, e.g. from row 12 to row 8, is enough to drop the whole
                    // option.
                    cannotBeSaved = false;
                    break;
                }
            }

            if (cannotBeSaved) {
                optionsToKeep.add(option);
            }
        }

        this.options = optionsToKeep;
    }

    /** Picks the cheapest options and the best option per candidate path, with the walk-only option last. */
    public final ArrayList<RouteOption> selectOptions() {
        // Starts far above any real cost so the first option lowers it; it ends as the cheapest
        // totalCost, walk-only option included.
        Double oneWalkingCost = 9.99999999999E11;
        ArrayList<RouteOption> selectedOptions = new ArrayList<>();
        Map<Integer, RouteOption> minCostByTransfers = new HashMap<>();

        Double firstPoint[] = {this.origin.get("lat"), this.origin.get("lng")};
        Double secondPoint[] = {this.destination.get("lat"), this.destination.get("lng")};
        Double cost = this.haversinedistance(firstPoint, secondPoint);
        // Straight-line walking minutes between the endpoints: 2 km gives 2 / 3.5 * 60 = 34.3
        // minutes.
        Double distanceOrigDes = cost / this.walkSpeed * 60;

        // The walk-only option is marked by transfers -2 and an empty leg array, which keeps it
        // out of isRedundant checks and later moves it to the end of the result.
        RouteOption noOption = new RouteOption();
        noOption.transfers = -2;
        noOption.legs = new TransitLeg[0];
        noOption.totalCost = distanceOrigDes;
        // Added before the minimum is taken, so a short direct walk lowers every threshold below.
        this.options.add(noOption);

        for (RouteOption singleOption : this.options) {
            if (singleOption.totalCost < oneWalkingCost) {
                oneWalkingCost = singleOption.totalCost;
            }
        }

        // Thresholds relative to the cheapest cost: with 20 minutes, options up to 24 are taken
        // directly, up to 30 compete per candidate, and redundant ones above 26 are dropped.
        Double walkingCostLowWalking = oneWalkingCost * 1.3;
        Double walkingCostHighWalking = oneWalkingCost * 1.5;
        Double walkingCostLowTransfer = oneWalkingCost * 1.2;
        Map<Integer, Integer> isOneTransferSelected = new HashMap<>();

        // Keeps only the first option for each sequence of line numbers joined with **, so the
        // walk-only option's empty key also counts once.
        ArrayList<RouteOption> uniqueRouteSteps = new ArrayList<>();
        Map<String, String> pathTemp = new HashMap<>();
        for (RouteOption routeOption : this.options) {
            String uniqueOption = "";
            for (TransitLeg legItem : routeOption.legs) {
                uniqueOption += legItem.lineNumber + "**";
            }
            if (pathTemp.get(uniqueOption) == null) {
                pathTemp.put(uniqueOption, "yes");
                uniqueRouteSteps.add(routeOption);
            }
        }
        this.options = uniqueRouteSteps;

        // First pass: options within 1.2 times the cheapest are selected outright and their
        // candidate index is recorded.
        for (RouteOption singleOption : this.options) {
            boolean startEndAreSame = false;
            for (TransitLeg legItem : singleOption.legs) {
                if (legItem.fromStation != null) {
                    // A leg that boards and alights at the same stop disqualifies the option in
                    // both passes.
                    if (legItem.fromStation.equals(legItem.toStation)) {
                        startEndAreSame = true;
                    }
                }
            }

            if (startEndAreSame) {
                continue;
            } else if (singleOption.totalCost <= walkingCostLowTransfer) {
                selectedOptions.add(singleOption);
                isOneTransferSelected.put(singleOption.transfers, 1);
            }
        }

        // Second pass: for candidate indices not already selected, keep the cheapest option within
        // 1.5 times the cheapest, skipping options that repeat a chosen chain unless they are
        // within 1.3 times.
        for (RouteOption singleOption : this.options) {
            boolean startEndAreSame = false;
            for (TransitLeg legItem : singleOption.legs) {
                if (legItem.fromStation != null) {
                    if (legItem.fromStation.equals(legItem.toStation)) {
                        startEndAreSame = true;
                    }
                }
            }
            if (startEndAreSame) {
                continue;
            } else if ((!isOneTransferSelected.containsKey(singleOption.transfers)
                || !isOneTransferSelected.get(singleOption.transfers).equals(1))
                && !(singleOption.totalCost > walkingCostHighWalking)) {
                // Checked against both the directly selected indices and the indices that already
                // hold a cheapest option.
                boolean isReduntant
                    = isRedundant(singleOption.transfers, isOneTransferSelected.keySet().
                    toArray(new Integer[0]), minCostByTransfers.keySet().
                    toArray(new Integer[0]));
                if (isReduntant && singleOption.totalCost > walkingCostLowWalking) {
                    continue;
                }

                // One option per candidate index survives, the one with the lowest totalCost.
                if (!minCostByTransfers.containsKey(singleOption.transfers)) {
                    minCostByTransfers.put(singleOption.transfers, singleOption);
                } else if (minCostByTransfers.get(singleOption.transfers).totalCost
                        > singleOption.totalCost) {
                    minCostByTransfers.put(singleOption.transfers, singleOption);
                }
            }
        }
        // Both groups are sorted ascending by totalCost, and the direct picks are placed before
        // the per-candidate picks.
        Collections.sort(selectedOptions, new CostComparator());
        ArrayList<RouteOption> minCostLegList = new ArrayList<>(minCostByTransfers.values());
        Collections.sort(minCostLegList, new CostComparator());

        // A long list of direct picks is cut down to its cheapest entries before the per-candidate
        // picks are appended.
        if (selectedOptions.size() > 7) {
            selectedOptions = new ArrayList<>(selectedOptions.subList(0, 6));
        }
        selectedOptions.addAll(minCostLegList);

        // Any option without legs, which is the walk-only one, is moved behind all transit
        // options.
        ArrayList<RouteOption> selectedList = new ArrayList<>();
        ArrayList<RouteOption> emptyOption = new ArrayList<>();
        for (RouteOption singleOption : selectedOptions) {
            if (singleOption.legs.length == 0) {
                emptyOption.add(singleOption);
            } else {
                selectedList.add(singleOption);
            }
        }
        selectedList.addAll(emptyOption);
        return selectedList;
    }

    /** Removes options that overlap on both ends with another option. */
    public final ArrayList<RouteOption> dedupeOptions() {
        // Maps the full line key of each kept option to 1.
        Map<String, Integer> routeMap = new HashMap<>();
        ArrayList<RouteOption> selectedRoute = new ArrayList<>();
        for (RouteOption routeOption : this.options) {
            // startIndexToDelete and endIndexToDelete become 1 when the first or last leg spans
            // exactly one station row; the codes stay "0" otherwise.
            Integer startIndexToDelete = new Integer(0);
            Integer endIndexToDelete = new Integer(0);
            String routeCode = "0";
            String cashCode1 = "0";
            String cashCode2 = "0";
            // lastIndex is -1 for the walk-only option, which then keeps every code at "0" and is
            // never dropped.
            int lastIndex = routeOption.legs.length - 1;
            // A first leg whose stops are one row apart, per indexGap, gives routeCode, the key
            // without that leg.
            if (
                routeOption.legs.length > 0
                && this.indexGap(
                    routeOption.legs[0].fromStation,
                    routeOption.legs[0].toStation,
                    routeOption.legs[0].toLongLineNumber()
                ).equals((long) 1)
            ) {
                startIndexToDelete++;
                routeCode = this.pathKey(routeOption, 1, 0);
            }
            // The same test on the last leg gives cashCode1, the key without the last leg.
            if (
                lastIndex >= 0
                && routeOption.legs.length > lastIndex
                && this.indexGap(
                    routeOption.legs[lastIndex].fromStation,
                    routeOption.legs[lastIndex].toStation,
                    routeOption.legs[lastIndex].toLongLineNumber()
                ).equals((long) 1)
            ) {
                endIndexToDelete++;
                cashCode1 = pathKey(routeOption, 0, 1);
            }

            // When both end legs span a single row, cashCode2 drops both.
            if (startIndexToDelete + endIndexToDelete == 2) {
                cashCode2 = pathKey(routeOption, 1, 1);
            }

            // routeCode can only match a stored key when the first leg spans a single row, so only
            // such options can be dropped: legs A*B* with a one-row A are skipped when an earlier
            // option's full key was B*.
            if (routeMap.containsKey(routeCode)
                && (routeMap.get(routeCode) > 0 || routeMap.get(cashCode1) > 0
                || routeMap.get(cashCode2) > 0)) {
                continue;
            }
            // Options are compared only with those kept before them, so the order from
            // selectOptions decides which of two overlapping options stays.
            routeMap.put(pathKey(routeOption, 0, 0), 1);
            selectedRoute.add(routeOption);
        }
        return selectedRoute;
    }

    // =======================================================================
    // PATH EXPANSION
    // =======================================================================

    /** Seeds a route search with every candidate start transit line. */
    public final ArrayList<RoutePlan> startPaths(Integer candidateIndex,
                                               Integer transferCount) {
        // With no previous plan, expandPaths takes its first-leg branch.
        return this.expandPaths(candidateIndex, transferCount, null);
    }

    /**
     * Expands a partial plan toward the next transit in the chosen candidate,
     * either boarding a line or walking (neighbor) back to that line.
     */
    public final ArrayList<RoutePlan> expandPaths(Integer candidateIndex, Integer transferCount,
                                               RoutePlan previousSegment) {

        // Chains of fewer than two transit points return an empty list, since no leg can be
        // formed.
        ArrayList<RoutePlan> pathSegments = new ArrayList<>();
        PathStations currentPath = this.candidates.get(candidateIndex);
        if (currentPath.stationIds.size() < 2) {
            return pathSegments;
        }

        // indexTr is the current transit point and indexNext the one to reach; the chain must have
        // an entry at indexNext.
        int indexTr = transferCount;
        int indexNext = transferCount + 1;
        Integer currentTransitId = currentPath.stationIds.get(indexTr);
        Integer nextTransitId = currentPath.stationIds.get(indexNext);
        // Each entry is either a line id serving the two points in order, or the string neighbor
        // for a walking link between them.
        ArrayList<Object> sameLines = this.linesBetween(currentTransitId, nextTransitId);

        // Only a continuing plan past the first point takes this branch; a recursive call with a
        // null previous plan starts fresh below.
        if (indexTr != 0 && previousSegment != null) {
            for (Object lineOrNeighbor : sameLines) {
                if (lineOrNeighbor.equals("neighbor")) {

                    // last transfer reached, finish this plan
                    if (previousSegment.transferCount + 2
                        >= this.candidates.get(previousSegment.stopCount).stationIds.size()) {
                        // Reached when the walk leads to the chain's last point: the previous plan
                        // is copied, its last leg alights at the stop nearest the destination, and
                        // its position advances so that findRoutes treats it as complete.
                        RoutePlan routePlanCopy = (RoutePlan) this.deepCopy(previousSegment);
                        ArrayList<TransitLeg> reversesLegs = previousSegment.legs;
                        Long lastStopId
                            = this.nearestStop(
                                reversesLegs.get(reversesLegs.size() - 1).toLongLineNumber(),
                                this.destination
                            );

                        routePlanCopy.legs.get(previousSegment.legs.size() - 1).toStation
                            = lastStopId;
                        routePlanCopy.transferCount++;
                        // clear drops any plans added earlier in this loop before the finished
                        // copy is added.
                        pathSegments.clear();
                        pathSegments.add(routePlanCopy);
                        continue;
                    }

                    // Fresh first-leg plans from the next point, each boarding at the stop nearest
                    // the origin; they are reattached to the previous plan below.
                    ArrayList<RoutePlan> nextSegments =
                        this.expandPaths(candidateIndex, indexNext, null);

                    for (RoutePlan connectSegment : nextSegments) {
                        // The two plans' endId and startId are passed as the transit points whose
                        // stops are searched for the closest walking pair.
                        Long[] plannedStopIds =
                            this.closestStopPair(
                                previousSegment.routeId,
                                connectSegment.routeId,
                                previousSegment.endId,
                                connectSegment.startId
                            );
                        Long neighborBoardingId = plannedStopIds[0];
                        Long connectBoardingId = plannedStopIds[1];

                        TransitLine connectLineInfo = this.db.findLine(connectSegment.routeId);
                        // Non-metro titles switch to English when useStopCodes is set; the title
                        // is written onto the loaded line object.
                        if (this.useStopCodes && !connectLineInfo.pathType.equals("metro")) {
                            connectLineInfo.title = connectLineInfo.englishTitle;
                        }

                        TransitLeg connectLeg =
                            new TransitLeg(
                                connectBoardingId,
                                null,
                                connectSegment.routeId.toString(),
                                connectLineInfo.title
                            );

                        // Deep copy, because each connecting plan edits the last leg and appends
                        // its own; a shared list would let one branch overwrite another.
                        ArrayList<TransitLeg> reversesLegs =
                            (ArrayList<TransitLeg>) this.deepCopy(previousSegment.legs);
                        reversesLegs.get(reversesLegs.size() - 1).toStation = neighborBoardingId;
                        reversesLegs.add(connectLeg);

                        Double originCost = previousSegment.totalCost;
                        StdClassWalk neighborPointObject = new StdClassWalk();
                        Double coordinates[] =
                            this.db.findStationCoordinates(neighborBoardingId);
                        neighborPointObject.lat = coordinates[0];
                        neighborPointObject.lng = coordinates[1];

                        // Cost so far plus the walk from the alighting stop to the boarding stop
                        // and the ride to the point two places ahead; the finish check above
                        // ensures that index exists.
                        connectSegment.totalCost =
                                originCost + this.legCost(
                                    neighborPointObject,
                                    connectBoardingId,
                                    currentPath.stationIds.get(indexTr + 2),
                                    connectSegment.routeId
                                );
                        connectSegment.legs = reversesLegs;
                        pathSegments.add(connectSegment);
                    }
                } else {
                    // A line id: change from the previous plan's last line to this one at the
                    // shared point.
                    Long reversesRouteId = Long.parseLong(lineOrNeighbor.toString());

                    // change to another line at the shared transit
                    ArrayList<TransitLeg> previousLegs = previousSegment.legs;
                    // Each half lists [stop id, row] pairs of one line around the shared point.
                    Long stopsList[][][] = this.collectStops(
                        previousLegs.get(previousLegs.size() - 1).toLongLineNumber(),
                        reversesRouteId,
                        currentTransitId
                    );
                    // Index 0 is where to alight from the previous line, index 1 where to board
                    // the new one.
                    Long[] plannedStopIds = this.findTransferStops(stopsList[0], stopsList[1]);

                    Long drawableLastStopId = plannedStopIds[0];
                    Long firstStopId = plannedStopIds[1];

                    TransitLine reversesLineInfo = this.db.findLine(reversesRouteId);
                    if (this.useStopCodes && !reversesLineInfo.pathType.equals("metro")) {
                        reversesLineInfo.title = reversesLineInfo.englishTitle;
                    }

                    Double originCost = previousSegment.totalCost;
                    StdClassWalk pointObject = new StdClassWalk();
                    if (drawableLastStopId != null) {
                        Double coordinates[] =
                            this.db.findStationCoordinates(drawableLastStopId);
                        pointObject.lat = coordinates[0];
                        pointObject.lng = coordinates[1];
                    }

                    // Walk from the alighting stop to the boarding stop plus the ride on the new
                    // line to the next point.
                    Double addedCost =
                        this.legCost(
                            pointObject,
                            firstStopId,
                            currentPath.stationIds.get(indexTr + 1),
                            reversesRouteId
                        );

                    // The new plan advances to indexNext and receives the previous legs; the last
                    // of them is then closed at the alighting stop and a new open leg is appended.
                    RoutePlan reversesRoute
                        = new RoutePlan(
                            reversesRouteId,
                            firstStopId,
                            currentTransitId, nextTransitId,
                            candidateIndex,
                            indexNext,
                            originCost + addedCost,
                            previousSegment.legs
                        );
                    ArrayList<TransitLeg> reversesLegs = reversesRoute.legs;
                    reversesLegs.get(
                            reversesLegs.size() - 1
                    ).toStation = drawableLastStopId;

                    reversesRoute.legs.add(
                        new TransitLeg(
                            firstStopId,
                            null,
                            reversesRouteId.toString(),
                            reversesLineInfo.title
                        )
                    );
                    pathSegments.add(reversesRoute);
                }
            }
        } else {
            // First-leg branch: plans that board a line near the origin.
            for (Object lineOrNeighbor : sameLines) {
                if (lineOrNeighbor.equals("neighbor")) {
                    // A walking link at the start skips this point and boards from the next one,
                    // but only when at least two more points remain to ride between.
                    if (indexTr + 2 < currentPath.stationIds.size()) {
                        pathSegments.addAll(
                            this.startPaths(candidateIndex, indexTr + 1)
                        );
                    }
                } else {
                    Long routeId = Long.valueOf(lineOrNeighbor.toString());
                    TransitLine routeLineInfo = this.db.findLine(routeId);
                    if (this.useStopCodes && !routeLineInfo.pathType.equals("metro")) {
                        routeLineInfo.title = routeLineInfo.englishTitle;
                    }

                    // Boards at the line's stop nearest the origin; the cost covers the walk from
                    // the origin and the ride to the next point.
                    Long firstStopId = this.nearestStop(routeId, this.origin);
                    TransitLeg firstTransit =
                        new TransitLeg(
                            firstStopId,
                            null,
                            lineOrNeighbor.toString(),
                            routeLineInfo.title
                        );
                    StdClassWalk originPointObject = new StdClassWalk();
                    originPointObject.lat = this.origin.get("lat");
                    originPointObject.lng = this.origin.get("lng");

                    Double firstCost =
                        this.legCost(
                            originPointObject,
                            firstStopId,
                            currentPath.stationIds.get(indexTr + 1),
                            routeId
                        );

                    // The leg list starts with one open leg whose toStation is set by later
                    // expansion or completion.
                    RoutePlan routePlan =
                        new RoutePlan(
                        routeId, firstStopId,
                        currentTransitId, nextTransitId,
                        candidateIndex, indexNext,
                        firstCost,
                        new ArrayList<>(Collections.singletonList(firstTransit))
                    );
                    pathSegments.add(routePlan);
                }
            }
        }
        return pathSegments;
    }

    // =======================================================================
    // SECTION / METADATA BUILDING
    // =======================================================================

    /** Turns every option into its ordered list of api-ready sections. */
    public final void buildSections() {
        // Rebuilt on each call, one inner list per option in option order.
        this.results = new ArrayList<>();

        for (RouteOption option : this.options) {
            TransitLeg legs[] = option.legs;
            ArrayList<Object> resultsTemp = new ArrayList<>();
            // prevStop tracks where the rider stands, starting at the origin and moving to each
            // leg's alighting stop.
            Double prevStop[] = {this.origin.get("lat"), this.origin.get("lng")};

            for (TransitLeg leg : legs) {
                // Walking neighbor legs produce no section of their own; walks appear as distance
                // gaps between rides.
                if (leg.lineNumber.equals("neighbor")) {
                    continue;
                }
                // refineLeg may move the leg's stops; any exception it throws is swallowed,
                // leaving whatever values the leg holds at that point.
                try {
                    this.refineLeg(leg);
                } catch (Exception error) {
                    // keep the best effort leg values if refinement fails
                }

                Long fromStopId = leg.fromStation;
                Station entersStation = this.db.findStation(fromStopId);
                Double entersStationPoint[] = this.db.findStationCoordinates(fromStopId);

                // A walk section is added only for gaps over 0.1 km, and its distance is stored in
                // metres, so 0.25 km becomes 250.
                Double walkDistance = this.haversinedistance(prevStop, entersStationPoint);
                if (walkDistance > .1) {
                    NodeReturn nodeReturn = new NodeReturn();
                    StdClassSection walkSection = new StdClassSection();
                    nodeReturn.section = walkSection;
                    walkSection.type = "walk";
                    walkSection.distance = walkDistance * 1000;

                    StdClassFinalNode point = new StdClassFinalNode();
                    if (this.useStopCodes) {
                        point.unique_id = this.nonEmpty(entersStation.englishName);
                    } else {
                        point.unique_id = entersStation.name;
                    }
                    point.lat = entersStation.lat;
                    point.lng = entersStation.lng;
                    nodeReturn.end = point;
                    nodeReturn.end_line = leg.lineNumber;
                    // The start side uses a fixed text label instead of a station node.
                    nodeReturn.start = "مبدا";
                    nodeReturn.start_line = "مبدا";
                    resultsTemp.add(nodeReturn);
                }

                // next bus/metro section
                Long toStopId = leg.toStation;
                // The alighting stop becomes the reference point for the next walk check.
                prevStop = this.db.findStationCoordinates(toStopId);
                NodeReturn singleNodeReturn = new NodeReturn();

                StdClassSection singleSectionMain = new StdClassSection();
                singleNodeReturn.section = singleSectionMain;
                singleNodeReturn.section.type = "bus";
                // Metro is decided by the id threshold, independent of pathType.
                if (leg.toLongLineNumber() > 1000000000000L) {
                    singleNodeReturn.section.type = "metro";
                }

                TransitLine toLineInfo = this.db.findLine(leg.toLongLineNumber());

                // BRT lines are named by their pathType joined to the leg name; other lines have
                // their digits converted to ASCII and a fixed word removed before lineNumber is
                // prefixed.
                if (toLineInfo.pathType != null
                    && toLineInfo.pathType.substring(0, 3).equals("BRT")) {
                    singleNodeReturn.line_name = toLineInfo.pathType + " ـ " + leg.name;
                } else {
                    leg.name = leg.name.replace("خط","").replace("۱", "1").replace("۲", "2")
                        .replace("۳", "3").replace("۴", "4").replace("۵", "5")
                        .replace("۶", "6").replace("۷", "7").replace("۸", "8")
                        .replace("۹", "9").replace("۰", "0");

                    singleNodeReturn.line_name = toLineInfo.lineNumber + " - " + leg.name;
                    // Metro sections use only the cleaned name without spaces, which the merging
                    // loop below compares with values such as 1 and 1.1.
                    if (leg.toLongLineNumber() > 1000000000000L) {
                        singleNodeReturn.line_name = leg.name.replace(" ", "");
                    }
                }

                Station exitsStation = this.db.findStation(toStopId);
                StdClassFinalNode exitsPointOfBus = new StdClassFinalNode();
                if (this.useStopCodes) {
                    exitsPointOfBus.unique_id = this.nonEmpty(exitsStation.englishName);
                } else {
                    exitsPointOfBus.unique_id = exitsStation.name;
                }
                exitsPointOfBus.lat = exitsStation.lat;
                exitsPointOfBus.lng = exitsStation.lng;
                singleNodeReturn.end = exitsPointOfBus;

                StdClassFinalNode entersPoint = new StdClassFinalNode();
                if (this.useStopCodes) {
                    entersPoint.unique_id = this.nonEmpty(entersStation.englishName);
                } else {
                    entersPoint.unique_id = entersStation.name;
                }
                entersPoint.lat = entersStation.lat;
                entersPoint.lng = entersStation.lng;
                singleNodeReturn.start = entersPoint;

                // The drawn path comes from buildMetadata, which leaves out the shape points
                // nearest the stops themselves.
                StdClassPath2 pathObjects = new StdClassPath2();
                singleNodeReturn.path = pathObjects;
                pathObjects.list = new ArrayList<>(Arrays.asList(this.buildMetadata(leg)));

                StdClassPoint pointObject2 = new StdClassPoint();
                // Stops from boarding to alighting inclusive; the icon is a fixed image name.
                pointObject2.list = this.buildStops(leg);
                singleNodeReturn.point = pointObject2;
                singleNodeReturn.point.icon ="bs.png";

                // close the drawn path at the last stop
                Double lat =
                    ((StdClassFinalNode) singleNodeReturn.point.list.get(
                        singleNodeReturn.point.list.size() - 1
                    )).lat;
                // The last and first stop coordinates are added at the two ends of the drawn path
                // so that it reaches the stops.
                StdClassFinalNode stop = new StdClassFinalNode();
                stop.lat = lat;
                stop.lng =
                    ((StdClassFinalNode) singleNodeReturn.point.list.get(
                        singleNodeReturn.point.list.size() - 1
                    )).lng;
                pathObjects.list.get(0).path.add(stop);

                // and open it at the first stop
                lat = ((StdClassFinalNode) singleNodeReturn.point.list.get(0)).lat;
                StdClassFinalNode point2 = new StdClassFinalNode();
                point2.lat = lat;
                point2.lng = ((StdClassFinalNode) singleNodeReturn.point.list.get(0)).lng;
                pathObjects.list.get(0).path.add(0, point2);
                // station_between counts hops, one less than stops: five stops give four.
                singleNodeReturn.station_between =
                    singleNodeReturn.point.list.size() - 1;
                resultsTemp.add(singleNodeReturn);
            }
            // The walk-only option becomes a single walk section from origin to destination.
            if (legs.length == 0) {
                Double distanceO2D[] = {this.origin.get("lat"), this.origin.get("lng")};
                Double distanceO2Dd[] = {this.destination.get("lat"), this.destination.get("lng")};
                Double distanceOD = this.haversinedistance(distanceO2D, distanceO2Dd);
                NodeReturn singleNodeReturn = new NodeReturn();
                StdClassSection singleSectionMain = new StdClassSection();
                singleNodeReturn.section = singleSectionMain;
                singleNodeReturn.section.type = "walk";
                singleNodeReturn.section.distance = distanceOD * 1000;
                StdClassFinalNode point = new StdClassFinalNode();
                point.unique_id = "مقصد";
                point.lat = this.destination.get("lat");
                point.lng = this.destination.get("lng");
                singleNodeReturn.end = point;
                singleNodeReturn.end_line = "";
                singleNodeReturn.start = "مبدا";
                singleNodeReturn.start_line = "مبدا";
                resultsTemp.add(singleNodeReturn);
                // The marker string closes every section list.
                resultsTemp.add("end of route");
                this.results.add(resultsTemp);

            } else {
                Double finalPoint[] = {this.destination.get("lat"), this.destination.get("lng")};
                Double finalWalkDistance = this.haversinedistance(prevStop, finalPoint);

                // Final walk from the last alighting stop to the destination, again only above 0.1
                // km, labelled with the last leg's stop and line.
                if (finalWalkDistance > .1) {
                    NodeReturn nodeReturn = new NodeReturn();
                    StdClassSection walkSection = new StdClassSection();
                    nodeReturn.section = walkSection;
                    nodeReturn.section.type = "walk";
                    nodeReturn.section.distance = finalWalkDistance * 1000;
                    Long lastStopId = legs[legs.length - 1].toStation;
                    Station lastStation = this.db.findStation(lastStopId);
                    StdClassFinalNode point = new StdClassFinalNode();
                    if (this.useStopCodes) {
                        point.unique_id = this.nonEmpty(lastStation.englishName);
                    } else {
                        point.unique_id = lastStation.name;
                    }
                    point.lat = lastStation.lat;
                    point.lng = lastStation.lng;
                    nodeReturn.start = point;
                    nodeReturn.start_line = legs[legs.length - 1].lineNumber;
                    nodeReturn.end = "مقصد";
                    nodeReturn.end_line = "مقصد";
                    resultsTemp.add(nodeReturn);
                }

                resultsTemp.add("end of route");


                for (int i = 0; i < resultsTemp.size(); i++) {
                    if (i != resultsTemp.size() - 1) {

                        // The last entry and the section right before the end marker are skipped.
                        if ("end of route".equals(resultsTemp.get(i + 1)))
                            continue;

                        // Walk sections are NodeReturn objects too; only metro sections are merged
                        // and renamed.
                        if ("metro".equals(((NodeReturn) (resultsTemp.get(i))).section.type)) {
                           if (
                               "1".equals(((NodeReturn) (resultsTemp.get(i))).line_name)
                                && "1.1".equals(((NodeReturn) (resultsTemp.get(i + 1))).line_name)
                                || "1".equals(((NodeReturn) (resultsTemp.get(i))).line_name)
                                && "1.2".equals(((NodeReturn) (resultsTemp.get(i + 1))).line_name)
                           ) {

                                ((NodeReturn) (resultsTemp.get(i))).station_between += ((NodeReturn) (resultsTemp.get(i + 1))).station_between;
                                ((NodeReturn) (resultsTemp.get(i))).end = ((NodeReturn) (resultsTemp.get(i + 1))).end;
                                ((StdClassPath2) ((NodeReturn) (resultsTemp.get(i))).path).list.get(0).path.addAll(((StdClassPath2) ((NodeReturn) (resultsTemp.get(i + 1))).path).list.get(0).path);
                                ((NodeReturn) (resultsTemp.get(i))).point.list.addAll(((NodeReturn) (resultsTemp.get(i + 1))).point.list);
                                // Merging adds the station counts, takes the later end, appends
                                // the path and stop points, and then removes the absorbed section.
                                resultsTemp.remove(i + 1);
                            }

                           if (
                                "1.1".equals(((NodeReturn) (resultsTemp.get(i))).line_name)
                                && "1".equals(((NodeReturn) (resultsTemp.get(i + 1))).line_name)
                                || "1.2".equals(((NodeReturn) (resultsTemp.get(i))).line_name)
                                && "1".equals(((NodeReturn) (resultsTemp.get(i + 1))).line_name)
                           ) {

                                ((NodeReturn) (resultsTemp.get(i))).station_between += ((NodeReturn) (resultsTemp.get(i + 1))).station_between;
                                ((NodeReturn) (resultsTemp.get(i))).end = ((NodeReturn) (resultsTemp.get(i + 1))).end;
                                ((StdClassPath2) ((NodeReturn) (resultsTemp.get(i))).path).list.get(0).path.addAll(((StdClassPath2) ((NodeReturn) (resultsTemp.get(i + 1))).path).list.get(0).path);
                                ((NodeReturn) (resultsTemp.get(i))).point.list.addAll(((NodeReturn) (resultsTemp.get(i + 1))).point.list);
                                resultsTemp.remove(i + 1);
                            }

                            ((NodeReturn) (resultsTemp.get(i))).line_name
                                = ((NodeReturn) (resultsTemp.get(i))).line_name.replace("4.1", "فرودگاه");
                            ((NodeReturn) (resultsTemp.get(i))).line_name
                                = ((NodeReturn) (resultsTemp.get(i))).line_name.replace("1.1", "1")
                                .replace("1.2", "1")
                                .replace("4.1", "4");
                        }
                    }
                }
                // Appended in option order, so results line up with the options list.
                this.results.add(resultsTemp);
            }
        }
    }

    /** Builds metadata (coordinates + colour) for a single leg. */
    public final StdClassForMetadata[] buildMetadata(TransitLeg leg) {

        // Wraps the palette slot before use so the index stays inside the array.
        if (this.nextColor >= this.palette.length) {
            this.nextColor = 0;
        }
        Long routeId = leg.toLongLineNumber();
        // The shape indices from findIndexRange bound the drawn points.
        Integer indices[] = this.findIndexRange(leg.fromStation, leg.toStation, leg.toLongLineNumber());
        Integer startIndex = indices[0];
        Integer endIndex = indices[1];
        StdClassForMetadata metadataObject[] = new StdClassForMetadata[1];
        metadataObject[0] = new StdClassForMetadata();
        metadataObject[0].metadata = new StdClassMetaData();
        // Metro legs take their fixed colour from colorByLine and get no colorIndex.
        if (leg.toLongLineNumber() > 1000000000000L) {
            metadataObject[0].metadata.strokeColor = this.colorByLine.get(leg.lineNumber);
        } else if (this.colorCache.get(leg.toLongLineNumber()) != null) {
            metadataObject[0].metadata.strokeColor =
                this.colorCache.get(leg.toLongLineNumber())[0].toString();
            metadataObject[0].metadata.colorIndex =
                (Integer) this.colorCache.get(leg.toLongLineNumber())[1];
        } else {
            // Otherwise the next palette colour is taken and nextColor advanced; at slot 12 the
            // colour at index 12 is used and the next call wraps to 0.
            metadataObject[0].metadata.strokeColor =
                this.palette[this.nextColor++];
            metadataObject[0].metadata.colorIndex = this.nextColor - 1;
            this.colorCache.put(
                leg.toIntLineNumber(),
                new Object[]{this.palette[this.nextColor - 1], this.nextColor - 1}
            );
        }
        // nextId is shared with buildStops, so path and stop ids interleave across legs.
        metadataObject[0].metadata.id = nextId++;

        ArrayList<StdClassFinalNode> path = new ArrayList<>();
        TransitLine lineInfo = this.db.findLine(routeId);

        // Shape points are stored longitude first, so index 1 is latitude; with indices 11 and 19,
        // points 11 through 18 are drawn.
        for (; startIndex < endIndex; startIndex++) {
            Double latCoordinate = lineInfo.shape[startIndex][1];
            Double longCoordinate = lineInfo.shape[startIndex][0];
            StdClassFinalNode point = new StdClassFinalNode();
            point.lat = latCoordinate;
            point.lng = longCoordinate;
            point.metadata = new ArrayList<>();
            path.add(point);
        }
        metadataObject[0].path = path;
        return metadataObject;
    }

    /** Extracts the stop points that lie on the leg's active segment. */
    public final ArrayList buildStops(TransitLeg leg) {

        Long routeId = leg.toLongLineNumber();
        // Walks the line's station list from the boarding stop and ends after adding the alighting
        // stop; if that stop never appears, the list runs to the end of the line.
        Integer startIndex = this.stopIndexIn(leg.fromStation, routeId);
        ArrayList<StdClassFinalNode> path = new ArrayList<>();
        TransitLine lineInfo = this.db.findLine(routeId);

        for (; startIndex < lineInfo.stationIds.length; startIndex++) {
            StdClassFinalNode point;
            Long stationId = lineInfo.stationIds[startIndex];
            point = new StdClassFinalNode();
            Double stopCoordinates[] = this.db.findStationCoordinates(stationId);
            point.lat = stopCoordinates[0];
            point.lng = stopCoordinates[1];
            StdClassMetaData metadata = new StdClassMetaData();
            point.metadata = metadata;
            // Each stop point gets a fresh id from the shared counter.
            metadata.id = nextId++;
            path.add(point);
            if (lineInfo.stationIds[startIndex].equals(leg.toStation)) {
                break;
            }
        }
        return path;
    }

    // =======================================================================
    // COST HELPERS
    // =======================================================================

    /**
     * Picks one stop from each list so that the distance between the two stops
     * plus the weighted ride distance along both lines is the lowest.
     *
     * @return the chosen stop ids, first from allStopsA, then from allStopsB
     */
    public final Long[] findTransferStops(Long allStopsA[][], Long allStopsB[][]) {

        // Both lists must hold at least one pair, and each pair is [stop id, station row].
        int index, minIndex;
        double distance, bestDistant = 99999;
        Integer allStopsADLength = allStopsA.length;
        double stopDistanceA[] = new double[allStopsADLength];
        int allStopsBDLength = allStopsB.length;
        double stopDistanceB[] = new double[allStopsBDLength];
        stopDistanceA[0] = 0;

        // cumulative distance along the first line
        for (index = 1; index < allStopsA.length; index++) {
            // Ride distance before alighting: each step's straight distance is multiplied by the
            // row gap, so 0.4 km across rows 5 to 7 counts as 0.8 km, summed from the first pair.
            Long index_diff = allStopsA[index][1] - allStopsA[index - 1][1];
            Double currentCoordinates[] = this.db.findStationCoordinates(allStopsA[index][0]);
            Double prevCoordinates[] = this.db.findStationCoordinates(allStopsA[index - 1][0]);
            distance = this.haversinedistance(currentCoordinates, prevCoordinates) * index_diff;
            stopDistanceA[index] = stopDistanceA[index - 1] + distance;
        }

        // cumulative distance along the second line (reverse)
        minIndex = allStopsBDLength - 1;
        // For the new line, distances accumulate backward from the last pair, so boarding at an
        // earlier pair adds the riding up to the last one.
        stopDistanceB[minIndex] = 0;

        for (index = minIndex - 1; index >= 0; index--) {
            Double currentCoordinates[] = this.db.findStationCoordinates(allStopsB[index][0]);
            Double prevCoordinates[] = this.db.findStationCoordinates(allStopsB[index + 1][0]);
            distance = this.haversinedistance(currentCoordinates, prevCoordinates);
            stopDistanceB[index] = stopDistanceB[index + 1] + distance;
        }

        // These stay -1 only if no pair scores below 99999.
        int selectedAIndex = -1, selectedBIndex = -1;

        // check every combination for the lowest total cost
        for (int i = 0; i < stopDistanceB.length; i++) {
            double valueB = stopDistanceB[i];
            for (int s = 0; s < stopDistanceA.length; s++) {
                double valueA = stopDistanceA[s];
                Double currentCoordinates[]
                    = this.db.findStationCoordinates(allStopsB[i][0]);
                Double prevCoordinates[]
                    = this.db.findStationCoordinates(allStopsA[s][0]);
                // The score is the walk between the two stops plus transferWeight times both ride
                // distances: a 0.2 km walk with 1.0 and 0.4 km of riding scores 0.2 + 0.25 * 1.4 =
                // 0.55.
                distance = this.haversinedistance(currentCoordinates, prevCoordinates)
                            + this.transferWeight * (valueA + valueB);

                // Strict less-than keeps the first pair found among equal scores, with the new
                // line's pairs in the outer loop.
                if (distance < bestDistant) {
                    bestDistant = distance;
                    selectedAIndex = s;
                    selectedBIndex = i;
                }
            }
        }

        Long returnStops[] = new Long[2];
        returnStops[0] = allStopsA[selectedAIndex][0];
        returnStops[1] = allStopsB[selectedBIndex][0];
        return returnStops;
    }

    /** Cost of walking from a point to a transit stop. */
    public final Double walkCost(StdClassWalk walk, Long toStop) {
        // With no target point and no line, legCost adds only the walking minutes: no boarding
        // penalty, wait or ride.
        return this.legCost(walk, toStop, null, null);
    }

    /** Cost (minutes) of one transit leg: boarding + waiting + walking + riding. */
    public final Double legCost(StdClassWalk walk, Long fromStopId, Integer toTransitId, Long routeId) {
        Double mytotal = 0.0;
        Long toStopId = null;
        // The line is looked up even for a null routeId; its fields are only read when routeId is
        // set.
        TransitLine currentLine = this.db.findLine(routeId);

        if (toTransitId != null) {
            // The stop of this line at the target transit point marks where the ride ends.
            toStopId = this.db.findStationOnLine(toTransitId, routeId);
        }

        // Speed choice: ids above 1000000000000 ride at metroSpeed, BRT path types at brtSpeed,
        // everything else at busSpeed.
        Double speed = this.busSpeed;
        if (routeId != null && routeId > 1000000000000L) {
            speed = this.metroSpeed;
        } else if (routeId != null && currentLine.pathType != null
                    && currentLine.pathType.substring(0, 3).equals("BRT")) {
            speed = this.brtSpeed;
        }

        // stop-index diff approximates waiting time
        if (toStopId != null) {
            // safeOffset gives -1 for unknown rows; a row difference of 14 - 4 = 10 adds 10 * 0.5
            // = 5 minutes.
            Long currentStopRow = this.safeOffset(fromStopId, routeId);
            Long nextStopRow = this.safeOffset(toStopId, routeId);
            mytotal += (nextStopRow - currentStopRow) * this.waitFactor;
        }

        // boarding penalty (every ride entry except walking)
        if (routeId != null) {
            // Seven minutes for each boarded line.
            mytotal += this.boardPenalty;
        }

        // walking distance units converted to time using km/h
        Double currentStopCoordinates[] = this.db.findStationCoordinates(fromStopId);
        Double walkCoordinates[] = {0.0, 0.0};
        if (walk != null && walk.lat != null) {
            walkCoordinates = new Double[]{walk.lat, walk.lng};
        }
        // The walk runs from the given point to the boarding stop: 0.35 km gives 0.35 / 3.5 * 60 =
        // 6 minutes.
        Double walkCost
            = this.haversinedistance(currentStopCoordinates, walkCoordinates) / this.walkSpeed * 60;
        mytotal += walkCost;

        // riding
        if (routeId != null) {
            // Ride minutes along the shape: 7 km at 35 km/h is 12, so a leg with the figures above
            // totals 5 + 7 + 6 + 12 = 30 minutes.
            Double distance = this.segmentDistance(routeId, fromStopId, toStopId);
            Double costOfSegment = distance / speed * 60;
            mytotal += costOfSegment;
        }

        return mytotal;
    }

    /** Distance (km) along a line's shape between two stops. */
    public final Double segmentDistance(Long transitId, Long sourceStationId, Long destinationStationId) {
        // Best matches start from a 99999 km ceiling, and each stop is matched to its nearest
        // shape point independently.
        Double minDistant = 99999.0, stationDistance, sourceMinDistant = minDistant;
        Integer bestSource = -1, bestDest = -1;
        Double coordinatesSource[] = this.db.findStationCoordinates(sourceStationId);
        Double coordinatesDest[] = this.db.findStationCoordinates(destinationStationId);

        TransitLine currentLine = this.db.findLine(transitId);
        for (int index = 0; index < currentLine.shape.length; index++) {
            // Shape entries are [longitude, latitude], so they are swapped into [lat, lng] for
            // haversinedistance.
            Double shapeCoordinates[] = currentLine.shape[index];

            Double sourceStationDistance
                = this.haversinedistance(
                        coordinatesSource,
                        new Double[]{shapeCoordinates[1], shapeCoordinates[0]}
                    );
            Double destStationDistance
                = this.haversinedistance(
                        coordinatesDest,
                        new Double[]{shapeCoordinates[1], shapeCoordinates[0]}
                    );

            if (destStationDistance < minDistant) {
                bestDest = index;
                minDistant = destStationDistance;
            }

            if (sourceStationDistance < sourceMinDistant) {
                bestSource = index;
                sourceMinDistant = sourceStationDistance;
            }
        }

        Integer bmin = bestSource;
        Integer bmax = bestDest;

        // The indices are ordered so the sum runs forward along the shape, giving the same result
        // in either travel direction.
        if (bmin >= bmax) {
            Integer temp = bmin;
            bmin = bmax;
            bmax = temp;
        }

        Double sum = 0.0;
        // Sums consecutive shape segments between the two matched points, in kilometres; equal
        // indices give 0.
        for (int index = bmin; index < bmax; index++) {
            Double point1[] = {currentLine.shape[index][1], currentLine.shape[index][0]};
            Double point2[] = {currentLine.shape[index + 1][1], currentLine.shape[index + 1][0]};
            stationDistance = this.haversinedistance(point1, point2);
            sum += stationDistance;
        }
        return sum;
    }

    /** The stop (per the line's own station list) nearest to a given point. */
    public final Long nearestStop(Long routeId, Map<String, Double> point) {
        // Scans every stop of the line and keeps the one closest to the point; -1 comes back for a
        // line with no stops.
        Double minDistant = 999999.0;
        Long nearestId = -1L;
        TransitLine currentLine = this.db.findLine(routeId);
        for (Long stopId : currentLine.stationIds) {
            Double coordinates[] = this.db.findStationCoordinates(stopId);

            if (coordinates[0].equals(0) || coordinates[1].equals(0)) {
                continue;
            }
            Double distance
                = this.haversinedistance(coordinates, new Double[]{point.get("lat"), point.get("lng")});
            if (distance < minDistant) {
                minDistant = distance;
                nearestId = stopId;
            }
        }
        return nearestId;
    }

    // =======================================================================
    // GEOMETRY / GRAPH HELPERS
    // =======================================================================

    // Collects the stops of two lines at a shared transit as [stopId, row] pairs,
    // with one extra stop before and after each line's range.
    public final Long[][][] collectStops(Long lastRoleId, Long currentRoleId, Integer commonStation) {
        // finalStops collects the previous line's stops at the shared point, finalStops1 those of
        // the new line.
        ArrayList<Long[]> finalStops = new ArrayList<Long[]>();
        ArrayList<Long[]> finalStops1 = new ArrayList<Long[]>();

        // firstConnectionsNum and secondConnectionsNum track the highest row seen on each line,
        // firstMax and secondMax the lowest.
        Long firstConnectionsNum = -1L;
        Long secondConnectionsNum = -1L;
        Long firstMax = 9999L, secondMax = 9999L;
        Long firstsIndex, secondsIndex;
        // Station links of the shared transit point, limited to the two lines.
        ArrayList<StationLink> lastRowsAll = this.db.findStationLines(commonStation, lastRoleId, currentRoleId);
        for (StationLink lastRow : lastRowsAll) {
            if (lastRow.linettccId.equals(lastRoleId)) {
                finalStops.add(
                        new Long[]{
                                lastRow.stationId,
                                lastRow.stationRow
                        }
                );
                if (lastRow.stationRow > firstConnectionsNum) {
                    firstConnectionsNum = lastRow.stationRow;
                }
                if (lastRow.stationRow < firstMax) {
                    firstMax = lastRow.stationRow;
                }
            } else if (lastRow.linettccId.equals(currentRoleId)) {
                finalStops1.add(
                        new Long[]{
                                lastRow.stationId,
                                lastRow.stationRow
                        }
                );
                if (lastRow.stationRow > secondConnectionsNum) {
                    secondConnectionsNum = lastRow.stationRow;
                }
                if (lastRow.stationRow < secondMax) {
                    secondMax = lastRow.stationRow;
                }
            }
        }
        // Rows are 1-based, so row r sits at stationIds[r - 1]; these turn the highest row into
        // its array index and the lowest row into the row before it.
        firstsIndex = firstConnectionsNum - 1;
        firstMax -= 1;
        secondsIndex = secondConnectionsNum - 1;
        secondMax -= 1;

        TransitLine lastRouteFull = this.db.findLine(lastRoleId);

        TransitLine currentRouteFull = this.db.findLine(currentRoleId);
        // Appends the stop after the highest row: with rows 5 and 6, stationIds[6] is added as row
        // 7, provided the line is long enough.
        if (firstsIndex >= 0
                && (firstsIndex + 1) < lastRouteFull.stationIds.length) {
            finalStops.add(
                    new Long[]{
                            lastRouteFull.stationIds[firstsIndex.intValue() + 1],
                            firstsIndex + 2
                    }
            );
        }
        if (secondsIndex >= 0
                && (secondsIndex + 1) < currentRouteFull.stationIds.length) {
            finalStops1.add(
                    new Long[]{
                            currentRouteFull.stationIds[secondsIndex.intValue() + 1],
                            secondsIndex + 2
                    }
            );
        }
        // Prepends the stop before the lowest row: with a lowest row of 5, secondMax is 4 and
        // stationIds[3] is added as row 4; when the row falls past the array, a null stop keeps
        // the row.
        if (secondMax > 0) {
            if (currentRouteFull.stationIds.length > secondMax) {
                finalStops1.add(
                        0,
                        new Long[]{
                                currentRouteFull.stationIds[secondMax.intValue() - 1],
                                secondMax
                        }
                );
            } else {
                finalStops1.add(0, new Long[]{null, secondMax});
            }
        }

        // The same padding for the previous line, so the transfer search can also alight one stop
        // early.
        if (firstMax > 0) {
            if (lastRouteFull.stationIds.length > firstMax) {
                finalStops.add(
                        0,
                        new Long[]{
                                lastRouteFull.stationIds[firstMax.intValue() - 1],
                                firstMax
                        }

                );
            } else {
                finalStops.add(0, new Long[]{null, firstMax});
            }
        }

        // Index 0 holds the previous line's pairs and index 1 the new line's, in the order
        // findTransferStops takes them.
        return new Long[][][]{
                finalStops.toArray(new Long[0][]),
                finalStops1.toArray(new Long[0][])
        };
    }

    // given two routes locates the closest station pair one on each route
    // that are connected by walk.
    public final Long[] closestStopPair(Long firstRouteId,
                                      Long secondRouteId, Integer commonTs1, Integer commonTs2) {
        Double minDistant = 9999999.0;

        Long firstStopId = -1L;
        Long secondStopId = -1L;
        Double coordinatesOne[];
        Double coordinatesTwo[];

        // All stops of each line at its given transit point; every pair is compared by
        // straight-line distance.
        ArrayList<Long> firstRouteAllStations = this.db.findStationsOnLine(commonTs1, firstRouteId);
        ArrayList<Long> secondRouteAllStopid = this.db.findStationsOnLine(commonTs2, secondRouteId);

        for (Long firstStop : firstRouteAllStations) {
            coordinatesOne = this.db.findStationCoordinates(firstStop);
            for (Long secondStop : secondRouteAllStopid) {
                coordinatesTwo = this.db.findStationCoordinates(secondStop);
                Double distance = this.haversinedistance(coordinatesOne, coordinatesTwo);
                if (distance < minDistant) {
                    minDistant = distance;
                    firstStopId = firstStop;
                    secondStopId = secondStop;
                }
            }
        }
        // Both ids stay -1 when either list is empty.
        return new Long[]{firstStopId, secondStopId};
    }

    // returns a list of line ids or 'neighbor' for transit pairs
    public final ArrayList<Object> linesBetween(Integer currentTransitId, Integer nextTransitId) {
        ArrayList<Object> result = new ArrayList<Object>();

        // Common lines are kept only when servesInOrder shows they reach the current point before
        // the next one.
        ArrayList<Long> rawResultAll = this.db.findCommonLines(currentTransitId, nextTransitId);

        for (Long rawResult : rawResultAll) {
            TransitLine currentLine = this.db.findLine(rawResult);
            if (currentLine != null) {
                // A loaded line missing its number, cost, shape or stations ends the scan,
                // returning the lines gathered so far with no neighbor entries.
                if (currentLine.lineNumber == null || currentLine.cost == null
                        || currentLine.shape == null || currentLine.stationIds == null) {
                    return result;
                }
            }
            if(this.servesInOrder(rawResult, currentTransitId, nextTransitId)){
                result.add(rawResult);
            }
        }
        // One neighbor string per neighboring link, so two links give two entries and expandPaths
        // handles each of them.
        ArrayList<Long> neighborResultsAll = this.db.findNeighborTransits(currentTransitId, nextTransitId);
        for (long neighborResults : neighborResultsAll) {
            result.add("neighbor");
        }
        return result;
    }

    /**
     * Orders options ascending by totalCost, returning 0 for equal costs.
     */
    public class CostComparator implements Comparator<RouteOption> {
        @Override
        public int compare(RouteOption option1, RouteOption option2) {
            if (option1.totalCost.equals(option2.totalCost))
                return 0;
            return option1.totalCost > option2.totalCost ? 1 : -1;
        }
    }

    /**
     * Replaces an empty string with a single space and returns any other string as it is.
     */
    public String nonEmpty(String value) {
        return value.length() > 0 ? value : " ";
    }

    /**
     * Returns its argument unchanged.
     */
    public final Double asDouble(Double value) {
        return value;
    }

    /**
     * Great-circle distance in kilometres between two [lat, lng] points in degrees; 0.01 degrees
     * of latitude gives about 1.11 km.
     */
    public final Double haversinedistance(Double[] p, Double[] q) {
        Double lat1 = asDouble(p[0]);
        Double lon1 = asDouble(p[1]);
        Double lat2 = asDouble(q[0]);
        Double lon2 = asDouble(q[1]);
        Double rlat1 = lat1 * degToRad;
        Double rlat2 = lat2 * degToRad;
        Double difflat = rlat2 - rlat1; // Radian difference (latitudes)
        Double difflon = (lon2 - lon1) * degToRad; // Radian difference (longitudes)

        Double sinHalfLat = Math.sin(difflat / 2.0);
        Double sinHalfLon = Math.sin(difflon / 2.0);
        Double halfChord = sinHalfLat * sinHalfLat
                + sinHalfLon * sinHalfLon * Math.cos(rlat1) * Math.cos(rlat2);
        // 12742 km is the Earth's diameter
        return Math.atan2(Math.sqrt(halfChord), Math.sqrt(1.0 - halfChord)) * 12742.0;
    }

    /* adjusts the two endpoints of a leg if the nearest stop is a better
     * match (without backward movement).
     */
    public final void refineLeg(TransitLeg leg) {
        // Two searches run in one pass: minStation becomes the line stop nearest the boarding stop
        // other than itself, and minStationEq1 the one nearest the alighting stop other than
        // itself.
        Double minDistant = 999999.0;
        Double minDistantEq1 = minDistant;

        Long firstStopId = leg.fromStation;
        Long secondStopId = leg.toStation;

        Long minStation = -1L;
        Long minStationEq1 = -1L;

        Long firstStopIndex;

        Double recentCoordinates[] = this.db.findStationCoordinates(firstStopId);

        Double currentCoordinates[] = this.db.findStationCoordinates(secondStopId);

        TransitLine currentLine = this.db.findLine(leg.toLongLineNumber());
        for (Long currentStopId : currentLine.stationIds) {
            Double stopCoordinates[] = this.db.findStationCoordinates(currentStopId);

            Double distanceRecent
                = this.haversinedistance(recentCoordinates, stopCoordinates);
            Double distanceCurrent
                = this.haversinedistance(currentCoordinates, stopCoordinates);
            if (!currentStopId.equals(firstStopId)) {
                if (distanceRecent < minDistant) {
                    minDistant = distanceRecent;
                    minStation = currentStopId;
                }
            }
            if (!currentStopId.equals(secondStopId)) {
                if (distanceCurrent < minDistantEq1) {
                    minDistantEq1 = distanceCurrent;
                    minStationEq1 = currentStopId;
                }
            }
        }
        // Rows of the two stops and of their nearest neighbours; stopOffset gives -1 for null, and
        // any -1 leaves the leg untouched.
        firstStopIndex = this.stopOffset(firstStopId, leg.toLongLineNumber());
        Long index1 = this.stopOffset(minStation, leg.toLongLineNumber());

        Long index2 = this.stopOffset(secondStopId, leg.toLongLineNumber());
        Long index3 = this.stopOffset(minStationEq1, leg.toLongLineNumber());

        if (firstStopIndex == -1 || index1 == -1 || index2 == -1 || index3 == -1) {
            return;
        }
        Long indexDiffEq1, indexDiff;
        // When each stop's nearest neighbour is exactly one row away, nothing changes.
        indexDiffEq1 = Math.abs(index3 - index2);

        String onecode_1 = (indexDiffEq1 == 1) ? "ok" : "not_ok";

        indexDiff = Math.abs(firstStopIndex - index1);
        String onecode = (indexDiff == 1) ? "ok" : "not_ok";

        if (onecode.equals("ok") && onecode_1.equals("ok")) {
            return;
        } else {
            // Otherwise the current stops become candidates as [stop, row] pairs, and when the
            // alighting neighbour is not adjacent, both neighbours are added as well.
            ArrayList<Long[]> endStops = new ArrayList<Long[]>();
            endStops.add(new Long[]{secondStopId, index2});
            if (onecode_1.equals("not_ok")) {
                endStops.add(new Long[]{minStationEq1, index3});
            }
            ArrayList<Long[]> startStops = new ArrayList<Long[]>();
            startStops.add(new Long[]{firstStopId, firstStopIndex});

            if (onecode_1.equals("not_ok")) {
                startStops.add(new Long[]{minStation, index1});
            }

            ArrayList<Long[]> acceptStarts = new ArrayList<Long[]>();
            // A start is accepted only if some end lies after it in row order, and an end only if
            // some start lies before it, so no choice rides backwards.
            for (Long[] startStop : startStops) {
                boolean moveBackwardS = false;
                for (Long[] stationOnRoute : endStops) {
                    if (startStop[1] < stationOnRoute[1]) {
                        moveBackwardS = true;
                    }
                }
                if (moveBackwardS) {
                    acceptStarts.add(startStop);
                }
            }
            ArrayList<Long[]> acceptEnds = new ArrayList<Long[]>();
            for (Long[] endStop : endStops) {
                boolean moveBackwardS = false;
                for (Long[] startStop : startStops) {
                    if (startStop[1] < endStop[1]) {
                        moveBackwardS = true;
                    }
                }
                if (moveBackwardS) {
                    acceptEnds.add(endStop);
                }
            }

            // Among accepted ends the lower row wins, keeping the ride short; rows 9 and 11 pick
            // 9.
            if (onecode_1.equals("not_ok")) {
                if (acceptEnds.size() == 1) {
                    leg.toStation = acceptEnds.get(0)[0];
                } else if (acceptEnds.get(0)[1] < acceptEnds.get(1)[1]) {
                    leg.toStation = acceptEnds.get(0)[0];
                } else {
                    leg.toStation = acceptEnds.get(1)[0];
                }
            }

            // Among accepted starts the higher row wins, boarding as late as possible; with none
            // accepted the start stays as it was.
            if (onecode.equals("not_ok")) {
                if (acceptStarts.size() == 1) {
                    leg.fromStation = acceptStarts.get(0)[0];
                } else if (acceptStarts.size() > 1) {
                    if (acceptStarts.get(0)[1] > acceptStarts.get(1)[1]) {
                        leg.fromStation = acceptStarts.get(0)[0];
                    } else {
                        leg.fromStation = acceptStarts.get(1)[0];
                    }
                }
            }
        }
    }

    /**
     * Row of a stop on a line from the database, or -1 when the stop is null.
     */
    public final Long stopOffset(Long stopId, Long routeId) {
        Long index = -1L;
        if (stopId != null) {
            index = this.db.findStationRow(stopId, routeId);
        }
        return index;
    }

    // checks whether candidate c0 shares nearly all intermediate transits
    // with an already chosen candidate of the same length
    public final boolean isRedundant(int c0,
                                Integer[] startPaths,
                                Integer[] endPaths) {
        // Compares candidate c0 with every candidate index in either set; negative indices such as
        // the walk-only -2 are ignored.
        Integer[] allPaths = this.unionIds(startPaths, endPaths);
        if (c0 >= 0) {
            for (Integer c1 : allPaths) {
                if (c1 >= 0) {
                    PathStations p0 = this.candidates.get(c0);
                    PathStations p1 = this.candidates.get(c1);
                    // Only chains with the same number of points are compared, position by
                    // position, over their inner points.
                    if (p0.transfers.equals(p1.transfers)) {
                        Integer common = 0;
                        for (int index = 1; index < p1.stationIds.size() - 1; index++) {

                            if (p1.stationIds.get(index).equals(p0.stationIds.get(index))) {
                                common++;
                            }
                        }
                        // l counts the inner points: chains of up to four points count as
                        // redundant once their lengths match; longer ones need all but one inner
                        // point to match, so 6 points need 3 of 4.
                        Integer l = this.candidates.get(c1).stationIds.size() - 2;
                        if (l <= 2) {
                            return true;
                        }
                        l--;
                        if (common >= l) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // index of a stop in a line's station list, or -1
    public final Integer stopIndexIn(Long stopID, Long transitLineId) {
        // Linear scan of the line's own station list; the first occurrence wins when a stop
        // appears twice.
        Integer index = -1;
        TransitLine currentLine = this.db.findLine(transitLineId);
        for (int i = 0; i < currentLine.stationIds.length; i++) {
            Long stopIdInRoute = currentLine.stationIds[i];
            if (stopID.equals(stopIdInRoute)) {
                return i;
            }
        }
        return index;
    }

    /**
     * Merges two id arrays, dropping duplicates and keeping first-seen order, with s1 before s2.
     */
    public final Integer[] unionIds(Integer[] s1, Integer[] s2) {
        Set<Integer> lst = new LinkedHashSet<>(Arrays.asList(s1));
        lst.addAll(Arrays.asList(s2));
        return lst.toArray(new Integer[0]);
    }

    /**
     * Absolute row distance between two stops on a line; a missing row counts as 0, so a row of 7
     * with none for the other stop gives 7.
     */
    public final Long indexGap(Long firstStop,
                          Long secondStop, Long routeId) {
        ArrayList<Long> indexs = this.db.findStationRows(firstStop, secondStop, routeId);

        Long firstStopIndex = indexs.size() > 0 ? indexs.get(0): 0;
        Long secondStopIndex = indexs.size() > 1 ? indexs.get(1): 0;

        return Math.abs(firstStopIndex - secondStopIndex);
    }

    // shape index range between the shape points nearest to the two stops, ends excluded
    public final Integer[] findIndexRange(Long firststart, Long firstend,
                                     Long routeId) {
        // Matches each stop to its nearest shape point as segmentDistance does, but without
        // reordering: source at point 10 and destination at 20 return 11 and 19, and a reversed
        // pair gives an empty range in buildMetadata.
        Double minDistant = 99999.0;
        Integer bestSource = -1, bestDest = -1;
        Double sourceMinDistant = minDistant;
        Double coordinatesSource[] = this.db.findStationCoordinates(firststart);
        Double coordinatesDest[] = this.db.findStationCoordinates(firstend);
        TransitLine currentLine = this.db.findLine(routeId);
        for (int index = 0; index < currentLine.shape.length; index++) {

            Double shapeCoordinates[] = currentLine.shape[index];
            Double sourceStationDistance
                = this.haversinedistance(
                        coordinatesSource,
                        new Double[]{shapeCoordinates[1], shapeCoordinates[0]}
                    );
            Double destStationDistance
                = this.haversinedistance(
                        coordinatesDest,
                        new Double[]{shapeCoordinates[1], shapeCoordinates[0]}
                    );

            if (destStationDistance < minDistant) {
                bestDest = index;
                minDistant = destStationDistance;
            }

            if (sourceStationDistance < sourceMinDistant) {
                bestSource = index;
                sourceMinDistant = sourceStationDistance;
            }
        }
        return new Integer[]{bestSource + 1, bestDest - 1};
    }

    /**
     * Joins line numbers with * after skipping the given number of legs at each end; legs A, B, C
     * with 1 and 0 give B*C*.
     */
    public final String pathKey(RouteOption routeOption,
                           Integer startIndexToDelete, Integer endIndexToDelete) {
        String code = "";
        for (int i = startIndexToDelete;
             i < routeOption.legs.length - endIndexToDelete; i++) {
            code += routeOption.legs[i].lineNumber + "*";
        }
        return code;
    }

    // unique key of a complete leg list
    public final String routeKey(TransitLeg[] legs) {
        // Each leg contributes a part starting with *, and an empty leg array yields an empty key.
        String key = "";
        for (TransitLeg leg : legs) {
            // Includes stops, line, type and name, so options on the same lines with different
            // stops stay distinct.
            key = key + "*" + leg.fromStation + "|" + leg.toStation + "|" + leg.lineNumber
                    + "|" + leg.type + "|" + leg.name;
        }
        return key;
    }

    /**
     * Like stopOffset, but also returns -1 for a null line id or a row the database does not
     * return.
     */
    public final Long safeOffset(Long id, Long lineId) {
        Long r = -1L;
        if (id != null && lineId != null) {
            Long res = this.db.findStationRow(id, lineId);

            if (res != null) {
                r = res;
            }
        }
        return r;
    }

    /**
     * Checks whether a line reaches the first transit before the second one.
     * Returns false for an unknown line or when neither transit is on it.
     */
    public final boolean servesInOrder(Long ttcl, Integer s1, Integer s2) {
        // Scans the line's transit points in order and answers by whichever of the two appears
        // first; when s1 equals s2 the answer is true.
        TransitLine currentLine = this.db.findLine(ttcl);
        if (currentLine == null) {
            return false;
        }
        for (Integer stopId : currentLine.transitIds) {
            if (stopId.equals(s1)) {
                return true;
            }
            if (stopId.equals(s2)) {
                return false;
            }
        }
        return false;
    }
}
