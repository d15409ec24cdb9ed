/*
 * Wraps one route segment for turn-by-turn guidance. The constructor takes segment i's map Line
 * and the route's section list, builds a JTS LineString and length index from the Line's poses,
 * copies name, icon, road type, duration and distance from section i, and snaps that section's
 * speed cameras onto the segment. It then fills a queue of spoken Persian prompts, each pairing a
 * trigger distance with text built from sections i, i+1 and i+2, so the maneuver at the segment's
 * end is announced ahead of time. After construction, callers read the geometry, queue and cameras
 * through getters, and may only flip the passed flag, reset the duration or reorder the cameras.
 */
package org.zenvevex.neshan.model;

import com.rallevia.core.MapPos;
import com.rallevia.core.MapPosVector;
import com.rallevia.vectorelements.Line;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.linearref.LengthIndexedLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import app.instruction.CarInstruction;
import app.instruction.RouteSection2;

import app.routing.RoutingUtils;

import app.util2.GeoUtils;

public class LineData {

    /**
     * One factory shared by every instance; it is used only to build the LineString in
     * convertLineToLineString.
     */
    private static final GeometryFactory geometryFactory = new GeometryFactory();
    /**
     * Bearing of the first edge, from pose 0 to pose 1, normalized by GeoUtils and fixed at
     * construction.
     */
    private final float lineFirstDegree;
    private int id;
    private int lineTravelDuration;
    private Line line;
    private float lineDegree;
    private MapPos firstPoint;
    private MapPos lastPoint;
    private LineString lineString;
    private String lineName;
    private int iconResId;
    private boolean isLinePassed;
    private RoutingUtils.RoadType wayType;
    /**
     * lineDistance is the planar LineString length in the poses' own coordinate units, while
     * OSRMLineDistance is copied from getRealDistance of section i; the prompt rules test both
     * against the same thresholds, such as 250.
     */
    private double lineDistance, OSRMLineDistance;
    private LengthIndexedLine lengthIndexedLine;
    /**
     * Filled only by setLineInstruction during construction, in insertion order; each Instructions
     * holds an index, a trigger distance and the text to speak.
     */
    private LinkedList<Instructions> instructionsQueue = new LinkedList<>();
    /**
     * Positions already snapped onto this segment; a camera whose snap returned null is left out.
     */
    private List<MapPos> speedCamera = new ArrayList<>();

    /**
     * Needs a Line with at least two poses, since pose 1 is read for the first bearing, and a list
     * whose entries are CarInstruction, since they are cast. If section i is null, name, icon,
     * road type, duration and real distance keep their defaults and no cameras are added, but
     * prompts are still built.
     */
    public LineData(int i
            , Line line
            , List<RouteSection2> routeSectionList
            , String lastStreetName) {

        this.id = i;
        this.line = line;
        final MapPosVector poses = line.getPoses();
        this.lastPoint = poses.get((int) (poses.size() - 1));
        this.firstPoint = poses.get(0);
        this.lineFirstDegree = GeoUtils.normalizeAngle(GeoUtils.getBearing(firstPoint, poses.get(1)));
        this.lineString = convertLineToLineString(line);
        // Built once here and reused by getTangentDegree to turn a location into a length along
        // the segment.
        this.lengthIndexedLine = new LengthIndexedLine(lineString);
        lineDistance = lineString.getLength();
        CarInstruction selectedCarInstruction = (CarInstruction) routeSectionList.get(i);
        if (selectedCarInstruction != null) {
            List<SpeedCameraDetails> cameraDetailList = selectedCarInstruction.getSpeedCameraList();
            for (SpeedCameraDetails speedCameraDetails : cameraDetailList) {
                MapPos point = new MapPos(speedCameraDetails.getX(), speedCameraDetails.getY());
                // Projects each camera onto the segment with a tolerance argument of 50; a null
                // result drops that camera.
                MapPos projectedPoint = GeoUtils.snapToLine(point, lineString, 50, null);
                if (projectedPoint != null) {
                    speedCamera.add(projectedPoint);
                }
            }
            this.iconResId = selectedCarInstruction.getIcon();
            // Enum.valueOf needs the section's way type string to match a RoadType constant name
            // exactly, otherwise it throws IllegalArgumentException.
            this.wayType = RoutingUtils.RoadType.
                    valueOf(selectedCarInstruction.getWayType());
            // Must run after wayType is set, because the prefix depends on it.
            this.lineName = addPrefixLineName(selectedCarInstruction.getName(), wayType);
            this.lineTravelDuration = selectedCarInstruction.getDuration();
            this.OSRMLineDistance = selectedCarInstruction.getRealDistance();
        }

        // Street names containing the letters "n" or "e" are not used in the spoken instructions
        setLineInstruction(i, routeSectionList, (lastStreetName == null || lastStreetName.toLowerCase().contains("n") || lastStreetName.toLowerCase().contains("e")) ? null : lastStreetName);

    }

    /**
     * Prepends the road type's label and a space only when all of these hold: the name is
     * non-empty, it does not already contain that label, it contains none of the listed Persian
     * road-kind words, and the type is neither unclassified nor one of the five *_link types. For
     * example, a plain name under primary gains the label, while the same name under primary_link
     * stays as it is.
     */
    private String addPrefixLineName(String lineName, RoutingUtils.RoadType wayType) {
        String prefix = "";
        if (!"".equals(lineName) && !lineName.contains(wayType.getLabel())
                && !(lineName.contains("بلوار") || lineName.contains("بزرگراه") || lineName.contains("خیابان") || lineName.contains("آزادراه"))
                && !(lineName.contains("میدان")) && !(lineName.contains("کوچه") ||lineName.contains("فلکه") || lineName.contains("کنارگذر")
                || lineName.contains("خروجی") || lineName.contains("کندرو") || lineName.contains("ورودی"))) {
            if (wayType != RoutingUtils.RoadType.trunk_link && wayType != RoutingUtils.RoadType.motorway_link && wayType != RoutingUtils.RoadType.primary_link && wayType != RoutingUtils.RoadType.secondary_link && wayType != RoutingUtils.RoadType.tertiary_link && wayType != RoutingUtils.RoadType.unclassified) {
                prefix = wayType.getLabel() + " " + lineName;
            } else {
                prefix = lineName;
            }
        } else {
            prefix = lineName;
        }

        return prefix;

    }

    /**
     * Copies each pose's x and y into a JTS Coordinate, in order and with no reprojection, so
     * lengths measured on the result share the poses' units.
     */
    private LineString convertLineToLineString(Line line) {
        MapPosVector lineMapPos = line.getPoses();
        Coordinate linePoints[] = new Coordinate[(int) lineMapPos.size()];
        for (int i = 0; i < lineMapPos.size(); i++) {
            MapPos mapPos = lineMapPos.get(i);
            linePoints[i] = new Coordinate(mapPos.getX(), mapPos.getY());
        }
        return geometryFactory.createLineString(linePoints);
    }

    private String getDistanceMessage(double lineDistance) {
        String distanceMessage = "";
        long distance;
        // Below 1000 the value is cut down to whole hundreds, so 480 gives 400 meters, and
        // anything under 100, including negatives, gives the short "a little more" phrase.
        if (lineDistance < 1000) {
            distance = ((int) (lineDistance / 100)) * 100;
            if (distance > 0) {
                // Locale.US keeps the digits ASCII whatever the device locale is.
                distanceMessage = String.format(Locale.US, " %d مترِ دیگر،", distance) ;
            } else {
                distanceMessage = " کمی دیگر ";
            }
        } else {
            lineDistance = lineDistance / 1000;
            distance = Math.round(lineDistance);
            // Values strictly between 1.5 and 2 get the fixed one-and-a-half phrase; others round
            // half up, so 1.4 says 1, 2.6 says 3 and exactly 1.5 says 2.
            if (lineDistance > 1.5 && lineDistance < 2) {
                distanceMessage = " یک و نیم کیلومترِ دیگر ";
            } else {
                distanceMessage = String.format(Locale.US, " %d  کیلومترِ دیگر،", (int)Math.round(lineDistance)) ;
            }
        }
        return distanceMessage;
    }

    /**
     * Section i+1 describes the maneuver at the end of this segment and section i+2 the one after
     * it; each is null past the end of the list. The reminder checks compare against peek(), which
     * is always the first prompt added, not the latest.
     */
    private void setLineInstruction(int i, List<RouteSection2> routeSectionList, String lastStreetName) {
        // Same value as the field, since both come from the LineString length.
        double lineDistance = lineString.getLength();
        CarInstruction selectedInstruction = (i + 1) < routeSectionList.size() ? (CarInstruction) routeSectionList.get(i + 1) : null;
        CarInstruction afterSelectedInstruction = (i + 2) < routeSectionList.size() ? (CarInstruction) routeSectionList.get(i + 2) : null;
        int queueIndex = 0;

        // A first segment shorter than 50 gets no prompts at all.
        if (this.lineDistance < 50 && i == 0) return;

        // True when this is the second-to-last section, so the segment ends at the destination;
        // with five sections that is i = 3.
        if ((i + 2) == routeSectionList.size()) {
            // A destination name containing one of these road-kind words is spoken with the word
            // for destination before it; otherwise the name is spoken alone, or the word for
            // destination is used when the name is null or empty.
            if (lastStreetName != null && (lastStreetName.contains("کوچه") || lastStreetName.contains("میدان") || lastStreetName.contains("بزرگراه") || lastStreetName.contains("خیابان") || lastStreetName.contains("آزادراه"))) {
                // The opening prompt fires at the full segment length but quotes 80 less: a 900
                // segment triggers at 900 and says getDistanceMessage(820), which is 800 meters.
                if (this.lineDistance > 150) {
                    instructionsQueue.add(new Instructions(queueIndex, this.lineDistance, getDistanceMessage(this.lineDistance - 80) + " " + "با  " + "مقصد در " + lastStreetName + "، فاصله دارید."));
                    queueIndex++;
                }
                // For any length above 1000 the head is that opening prompt, whose distance equals
                // the length, so this 600 reminder is added only above 1600: 1200 is skipped and
                // 2000 is kept.
                if (this.lineDistance > 1000 && (instructionsQueue.peek() == null || Math.abs(instructionsQueue.peek().getDistance() - 600) > 1000)) {
                    instructionsQueue.add(new Instructions(queueIndex, 600, getDistanceMessage(500) + " " + "با  " + "مقصد در " + lastStreetName + "، فاصله دارید."));
                    queueIndex++;
                }
                // By the same reasoning, the 300 reminder is added only for lengths above 500, so
                // a 450 segment gets none.
                if (this.lineDistance > 300 && (instructionsQueue.peek() == null || Math.abs(instructionsQueue.peek().getDistance() - 300) > 200)) {
                    instructionsQueue.add(new Instructions(queueIndex, 300, getDistanceMessage(200) + " " + "با  " + "مقصد در " + lastStreetName + "، فاصله دارید."));
                    queueIndex++;
                }
                // The arrival prompt at 10 is always added.
                instructionsQueue.add(new Instructions(queueIndex, 10, " " + "به " + "مقصد در " + lastStreetName + "، رسیدید."));
            } else {
                // The same four prompts as above, with the plain-name wording.
                if (this.lineDistance > 150) {
                    instructionsQueue.add(new Instructions(queueIndex, this.lineDistance, getDistanceMessage(this.lineDistance - 80) + " " + "با " + ((lastStreetName != null && !"".equals(lastStreetName)) ? lastStreetName : " مقصد ") + "، فاصله دارید."));
                    queueIndex++;
                }
                if (this.lineDistance > 1000 && (instructionsQueue.peek() == null || Math.abs(instructionsQueue.peek().getDistance() - 600) > 1000)) {
                    instructionsQueue.add(new Instructions(queueIndex, 600, getDistanceMessage(500) + " " + "با " + ((lastStreetName != null && !"".equals(lastStreetName)) ? lastStreetName : " مقصد ") + "، فاصله دارید."));
                    queueIndex++;
                }
                if (this.lineDistance > 300 && (instructionsQueue.peek() == null || Math.abs(instructionsQueue.peek().getDistance() - 300) > 200)) {
                    instructionsQueue.add(new Instructions(queueIndex, 300, getDistanceMessage(200) + " " + "با " + ((lastStreetName != null && !"".equals(lastStreetName)) ? lastStreetName : " مقصد ") + "، فاصله دارید."));
                    queueIndex++;
                }
                instructionsQueue.add(new Instructions(queueIndex, 10, " " + "به " + ((lastStreetName != null && !"".equals(lastStreetName)) ? lastStreetName : " مقصد ") + "، رسیدید."));
            }
        } else {
            // The first segment opens with a prompt at its full length that names the starting
            // street and what comes next.
            if (i == 0) {
                CarInstruction firstInstruction = (CarInstruction) routeSectionList.get(0);
                if (selectedInstruction != null && !"".equals(firstInstruction.getName())) {
                    // The next section has its own, different name: name the start street, head
                    // toward the next one, and give its short text after the distance.
                    if (!selectedInstruction.getName().equals("") && !selectedInstruction.getName().equals(firstInstruction.getName())) {
                        instructionsQueue.add(new Instructions(queueIndex
                                , lineDistance
                                , "در " + firstInstruction.getName() + " ، به سمتِ " + selectedInstruction.getName() + " " + "بعد از " + getDistanceMessage(lineDistance) + selectedInstruction.getShortText()
                            )
                        );
                        queueIndex++;
                    } else if (!firstInstruction.getName().equals(selectedInstruction.getName())) {

                        instructionsQueue.add(new Instructions(queueIndex
                                , lineDistance
                                , " در " + firstInstruction.getName() + "، بعد از " + getDistanceMessage(lineDistance) + selectedInstruction.getNavigationText()
                            )
                        );
                        queueIndex++;
                    } else if (afterSelectedInstruction != null && firstInstruction.getModifier() != 4) {
                        instructionsQueue.add(new Instructions(queueIndex
                                , lineDistance
                                , " در " + firstInstruction.getName() + "، بعد از " + getDistanceMessage(selectedInstruction.getRealDistance() + lineDistance) + afterSelectedInstruction.getNavigationText()
                            )
                        );
                        queueIndex++;
                    } else if (firstInstruction.getModifier() == 4 && afterSelectedInstruction != null
                            && !afterSelectedInstruction.getName().equals("")) {
                        instructionsQueue.add(new Instructions(queueIndex
                                , lineDistance
                                , "در " + firstInstruction.getName() + " ، به سمتِ " + afterSelectedInstruction.getName() + "، به مسیر خود ادامه دهید. ")
                        );
                        queueIndex++;
                    } else if (firstInstruction.getModifier() == 4 && afterSelectedInstruction == null) {
                        instructionsQueue.add(new Instructions(queueIndex
                                , lineDistance
                                , "در " + firstInstruction.getName() + "، به مسیر خود ادامه دهید. ")
                        );
                        queueIndex++;

                    }
                } else {
                    instructionsQueue.add(new Instructions(queueIndex
                            , lineDistance
                            , firstInstruction.getNavigationText()));
                    queueIndex++;
                }

            }

            // A maneuver is announced when the next name differs, the current name is empty, the
            // next modifier is 0, or either section has type 10, 11 or 16; otherwise a segment
            // longer than 200 only gets a continue prompt at 30.
            CarInstruction currentSelectedInstruction = (CarInstruction) routeSectionList.get(i);
            if (selectedInstruction != null && (!(selectedInstruction.getName().equals(currentSelectedInstruction.getName())) || "".equals(currentSelectedInstruction.getName()) || selectedInstruction.getModifier() == 0 || selectedInstruction.getType() == 10 ||
                    selectedInstruction.getType() == 11 || selectedInstruction.getType() == 16 || currentSelectedInstruction.getType() == 10 || currentSelectedInstruction.getType() == 11 || currentSelectedInstruction.getType() == 16)) {
                if (selectedInstruction.getModifier() == 4 && selectedInstruction.getType() != 11) {
                    // The early announcement needs both lengths above 250. It fires 150 before the
                    // end after a type 11 section and 80 before otherwise, so a 700 segment not of
                    // type 11 triggers at 620 and quotes 600 meters.
                    if (this.lineDistance > 250 && OSRMLineDistance > 250) {
                        if (((CarInstruction) routeSectionList.get(i)).getType() == 11) {

                            instructionsQueue.add(new Instructions(queueIndex, lineDistance - 150, " " + "بعد از " + getDistanceMessage(lineDistance - 150) + selectedInstruction.getNavigationText()));
                            queueIndex++;
                        } else {
                            instructionsQueue.add(new Instructions(queueIndex, lineDistance - 80, " " + "بعد از " + getDistanceMessage(lineDistance - 80) + selectedInstruction.getNavigationText()));
                            queueIndex++;

                        }
                    }
                    // Between 300 and 500, a 300 reminder is added if the head is more than 200
                    // away from 300. Otherwise a 600 reminder is added when the head differs from
                    // 600 by more than 800, or when the queue is empty, which with no head covers
                    // any length outside 300 to 500.
                    if (this.lineDistance < 500 && this.lineDistance > 300 && (instructionsQueue.peek() == null || Math.abs(instructionsQueue.peek().getDistance() - 300) > 200)) {
                        instructionsQueue.add(new Instructions(queueIndex, 300, getDistanceMessage(200) + selectedInstruction.getNavigationText()));
                    } else if (instructionsQueue.peek() == null || Math.abs(instructionsQueue.peek().getDistance() - 600) > 800) {
                        instructionsQueue.add(new Instructions(queueIndex, 600, getDistanceMessage(500) + selectedInstruction.getNavigationText()));
                    }
                    // When the next section is shorter than 250 and section i+2 is not type 3, a
                    // prompt at 0 chains section i+2's navigation text, optionally preceded by the
                    // next section's distance.
                    if (afterSelectedInstruction != null && afterSelectedInstruction.getType() != 3
                            && selectedInstruction.getRealDistance() < 250) {
                        instructionsQueue.add(new Instructions(queueIndex, 0, ((selectedInstruction.getRealDistance() / 100) * 100 > 0 ? " " + "بعد از " + getDistanceMessage(selectedInstruction.getRealDistance()) + " " : " ") + afterSelectedInstruction.getNavigationText()));
                    }
                } else {
                    if (this.lineDistance > 250 && OSRMLineDistance > 250) {
                        // Skipped on the first segment, which already opened with a prompt at its
                        // full length.
                        if (i > 0) {
                            if (((CarInstruction) routeSectionList.get(i)).getType() == 11) {

                                instructionsQueue.add(new Instructions(queueIndex, lineDistance - 150, " " + "بعد از " + getDistanceMessage(lineDistance - 150) + selectedInstruction.getNavigationText()));
                                queueIndex++;
                            } else {
                                instructionsQueue.add(new Instructions(queueIndex, lineDistance - 80, " " + "بعد از " + getDistanceMessage(lineDistance - 80) + selectedInstruction.getNavigationText()));
                                queueIndex++;

                            }

                        }
                        // With the 80 offset the head sits at length minus 80, so this 650
                        // reminder needs a length above 1730: 1500 is skipped (head 1420) and 2000
                        // is kept (head 1920).
                        if (this.lineDistance > 1000 && (instructionsQueue.peek() == null || Math.abs(instructionsQueue.peek().getDistance() - 650) > 1000)) {
                            instructionsQueue.add(new Instructions(queueIndex, 650, getDistanceMessage(500) + selectedInstruction.getNavigationText()));
                            queueIndex++;
                        }
                        // The short-text 300 reminder needs a head more than 200 away from 300;
                        // with the 80 offset that means a length above 580, so a 550 segment gets
                        // none.
                        if (this.lineDistance > 500 && (instructionsQueue.peek() == null || Math.abs(instructionsQueue.peek().getDistance() - 300) > 200)) {
                            instructionsQueue.add(new Instructions(queueIndex, 300, getDistanceMessage(200) + selectedInstruction.getShortText()));
                            queueIndex++;
                        }
                    }
                    // The final prompt at 30 gives the next maneuver's short text. It chains
                    // section i+2's text when the next section is shorter than 250 and section i+2
                    // is longer than 100.
                    if (afterSelectedInstruction != null && selectedInstruction.getRealDistance() < 250 && afterSelectedInstruction.getRealDistance() > 100) {
                        instructionsQueue.add(new Instructions(queueIndex, 30, selectedInstruction.getShortText() + ((selectedInstruction.getRealDistance() / 100) * 100 > 0 ? " و بعد از " + getDistanceMessage(selectedInstruction.getRealDistance()) + " " : " و سپس، ") + afterSelectedInstruction.getNavigationText()));
                    } else {
                        instructionsQueue.add(new Instructions(queueIndex, 30, selectedInstruction.getShortText()));
                    }
                }
            } else if (selectedInstruction != null && lineDistance > 200) {
                if (!"".equals(selectedInstruction.getName())) {
                    instructionsQueue.add(new Instructions(queueIndex, 30, "در " + selectedInstruction.getName() + "، ادامه دهید."));
                } else {
                    instructionsQueue.add(new Instructions(queueIndex, 30, "به مسیر خود ادامه دهید."));
                }
            }
        }
    }

    public MapPos getFirstPoint() {
        return firstPoint;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the live list, so polling it through this Queue view consumes the prompts held here.
     */
    public Queue<Instructions> getInstructionsQueue() {
        return instructionsQueue;
    }

    public MapPos getLastPoint() {
        return lastPoint;
    }

    public LengthIndexedLine getLengthIndexedLine() {
        return lengthIndexedLine;
    }

    public Line getLine() {
        return line;
    }

    public double getLineDistance() {
        return lineDistance;
    }

    public float getLineFirstDegree() {
        return lineFirstDegree;
    }

    public String getLineName() {
        return lineName;
    }

    public LineString getLineString() {
        return lineString;
    }

    public int getLineTravelDuration() {
        return lineTravelDuration;
    }

    public double getOSRMLineDistance() {
        return OSRMLineDistance;
    }

    /**
     * Returns the live list, in the section's camera order until sortSpeedCameraByDistance runs.
     */
    public List<MapPos> getSpeedCamera() {
        return speedCamera;
    }

    /**
     * Projects the location to a length along the segment and takes the point 0.1 units behind it,
     * returning the bearing from that point to the location. At the very start, where going back
     * would pass the start index, it uses the point 0.1 ahead and the bearing from the location to
     * that point. The bearing uses the given location, not its projection.
     */
    public float getTangentDegree(MapPos location) {
        Coordinate start = new Coordinate(location.getX(), location.getY());
        LengthIndexedLine lengthIndexedLine = new LengthIndexedLine(this.getLineString());
        double startIndex = getLengthIndexedLine().indexOf(start);
        Coordinate b = startIndex - 0.1 >= getLengthIndexedLine().getStartIndex() ? getLengthIndexedLine().extractPoint(startIndex - 0.1) : null;
        if (b == null) {
            b = getLengthIndexedLine().extractPoint(startIndex + 0.1);
            if (b == null) {
                return 0;
            }
            return GeoUtils.normalizeAngle(GeoUtils.getBearing(location, new MapPos(b.x, b.y)));
        } else {
            return GeoUtils.normalizeAngle(GeoUtils.getBearing(new MapPos(b.x, b.y), location));
        }

    }

    public RoutingUtils.RoadType getWayType() {
        return wayType;
    }

    public boolean isLinePassed() {
        return isLinePassed;
    }

    public void setLinePassed(boolean linePassed) {
        isLinePassed = linePassed;
    }

    public void setLineTravelDuration(int lineTravelDuration) {
        this.lineTravelDuration = lineTravelDuration;
    }

    /**
     * Sorts in place by haversine distance from the first pose, compared as floats; a pair
     * containing a null entry compares as equal.
     */
    public void sortSpeedCameraByDistance() {
        if (speedCamera == null || speedCamera.size() == 0) return;
        Collections.sort(speedCamera, (o1, o2) -> {
            if (o1 != null && o2 != null)
                return Float.valueOf((float) GeoUtils.haversineDistance(firstPoint, o1)).compareTo(Float.valueOf((float) GeoUtils.haversineDistance(firstPoint, o2)));
            else return 0;
        });
    }

    @Override
    public String toString() {
        return "LineData{" +
                "lineFirstDegree=" + lineFirstDegree +
                ", lineTravelDuration=" + lineTravelDuration +
                ", id=" + id +
                ", line=" + line +
                ", lineDegree=" + lineDegree +
                ", firstPoint=" + firstPoint +
                ", lastPoint=" + lastPoint +
                ", lineString=" + lineString +
                ", lineName='" + lineName + '\'' +
                ", iconResId=" + iconResId +
                ", isLinePassed=" + isLinePassed +
                ", wayType=" + wayType +
                ", lineDistance=" + lineDistance +
                ", OSRMLineDistance=" + OSRMLineDistance +
                ", lengthIndexedLine=" + lengthIndexedLine +
                ", instructionsQueue=" + instructionsQueue +
                ", speedCamera=" + speedCamera +
                '}';
    }
}
