// Stand-in for the routing and public transport servers (which can't be had). Routing is a plain
// stand-in: a car, walking or bicycle route is the straight line between the asked points, named
// after the nearest roads (and typed after them), with the traffic-zone charges it crosses and the
// speed cameras of transit.json along it; a bus, metro, taxi or mixed
// route rides the one line of zurich.sql that saves the most walking between the two points. Live
// times (bus stop arrivals, metro arrivals, bus positions, traffic colours) follow the service
// hours and headways of stubs/server/data/transit.json and the clock.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import server.ApiServer.Reply;
import server.ApiServer.Request;

import static server.Api.error;
import static server.Api.obj;
import static server.Api.ok;

final class Transit {

    static final ZoneId TEHRAN = ZoneId.of("Asia/Tehran");

    /** Mashhad's time now, or today at the time of day the setting server.clock gives (e.g. 10:00). */
    static ZonedDateTime now() {
        String time = System.getProperty("server.clock");
        return time == null ? ZonedDateTime.now(TEHRAN) : ZonedDateTime.now(TEHRAN).with(LocalTime.parse(time));
    }

    private final ApiServer s;
    private final Store db;
    private final JsonObject data;

    Transit(ApiServer s) {
        this.s = s;
        db = s.store;
        data = db.data("transit");
    }

    // ---- geometry ----

    /** The point of a polyline nearest to x, y: {x, y, distance, distance along the line}. */
    static double[] nearest(List<double[]> line, double x, double y) {
        double[] best = {line.get(0)[0], line.get(0)[1], Math.hypot(line.get(0)[0] - x, line.get(0)[1] - y), 0};
        double along = 0;
        for (int i = 1; i < line.size(); i++) {
            double[] a = line.get(i - 1), b = line.get(i);
            double dx = b[0] - a[0], dy = b[1] - a[1], length = Math.hypot(dx, dy);
            double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / (length * length)));
            double px = a[0] + t * dx, py = a[1] + t * dy, d = Math.hypot(px - x, py - y);
            if (d < best[2]) best = new double[]{px, py, d, along + t * length};
            along += length;
        }
        return best;
    }

    /** The point at a distance along a polyline, or null past its end. */
    static double[] along(List<double[]> line, double distance) {
        for (int i = 1; i < line.size(); i++) {
            double[] a = line.get(i - 1), b = line.get(i);
            double length = Math.hypot(b[0] - a[0], b[1] - a[1]);
            if (distance <= length) {
                double t = length == 0 ? 0 : distance / length;
                return new double[]{a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])};
            }
            distance -= length;
        }
        return null;
    }

    /** An encoded polyline (latitude, longitude by 10^5, deltas in 5-bit groups) of lng/lat points. */
    static String polyline(List<double[]> lngLats) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : lngLats) {
            long lat = Math.round(p[1] * 1e5), lng = Math.round(p[0] * 1e5);
            encode(out, lat - lastLat);
            encode(out, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(StringBuilder out, long value) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    /** The routing server's wrapping of a polyline: ends swapped, base64, ends swapped again. */
    static String wrap(String text) {
        String b64 = Base64.getEncoder().encodeToString(swapEnds(text).getBytes(StandardCharsets.UTF_8));
        return swapEnds(b64);
    }

    private static String swapEnds(String s) {
        return s.length() < 2 ? s : s.charAt(s.length() - 1) + s.substring(1, s.length() - 1) + s.charAt(0);
    }

    private static String b64(Object value) {
        return Base64.getEncoder().encodeToString(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
    }

    private static String distanceText(double meters) {
        return meters >= 1000 ? String.format(Locale.US, "%.1f کیلومتر", meters / 1000) : String.format(Locale.US, "%d متر", Math.round(meters));
    }

    private static String bearing(double[] from, double[] to) {
        double angle = Math.toDegrees(Math.atan2(to[0] - from[0], to[1] - from[1]));
        String[] names = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        return names[(int) Math.round(((angle % 360) + 360) % 360 / 45) % 8];
    }

    /** The title of the road nearest to a lng/lat point, or a plain label. */
    private String roadName(double[] lngLat) {
        return (String) nearestRoad(lngLat).get("TITLE");
    }

    /** The road nearest to a lng/lat point: its TITLE and TYPE (a plain label and 2 when none). */
    private Map<String, Object> nearestRoad(double[] lngLat) {
        double[] xy = Store.toMercator(lngLat[0], lngLat[1]);
        Map<String, Object> found = obj("TITLE", "مسیر", "TYPE", 2);
        double best = Double.MAX_VALUE;
        for (Map<String, Object> road : db.query("SELECT TITLE, \"TYPE\", ST_AsText(GEOMETRY) AS WKT FROM ROADS")) {
            double d = nearest(Store.coords((String) road.get("WKT")), xy[0], xy[1])[2];
            if (d < best) {
                best = d;
                found = road;
            }
        }
        return found;
    }

    /** The routing way type (highway class) of a road TYPE of zurich.sql: 0 square, 1 highway, 2 street, 3 boulevard, 4 alley. */
    private static String wayType(Object roadType) {
        switch (((Number) roadType).intValue()) {
            case 1: return "trunk";
            case 3: return "secondary";
            case 4: return "residential";
            default: return "primary";
        }
    }

    /** The speed cameras of transit.json within 50 m of the straight line from one lng/lat point to another, in map (mercator) coordinates. */
    private List<Object> camerasAlong(double[] from, double[] to) {
        List<Object> cameras = new ArrayList<>();
        List<double[]> line = List.of(Store.toMercator(from[0], from[1]), Store.toMercator(to[0], to[1]));
        for (JsonElement e : data.getAsJsonArray("speedCameras")) {
            double[] xy = Store.toMercator(e.getAsJsonObject().get("lng").getAsDouble(), e.getAsJsonObject().get("lat").getAsDouble());
            if (nearest(line, xy[0], xy[1])[2] < 50) cameras.add(obj("x", xy[0], "y", xy[1]));
        }
        return cameras;
    }

    private static double[][] endpoints(Request r) {
        double[] from = {r.getDouble("p1[lng]", Double.NaN), r.getDouble("p1[lat]", Double.NaN)};
        double[] to = {r.getDouble("p2[lng]", Double.NaN), r.getDouble("p2[lat]", Double.NaN)};
        return Double.isNaN(from[0] + from[1] + to[0] + to[1]) ? null : new double[][]{from, to};
    }

    // ---- car, walking and bicycle ----

    Reply route(Request r, String method) {
        double[][] ends = endpoints(r);
        if (ends == null) return error(r, -1, "مبدا یا مقصد مشخص نیست");
        String mode = method.equals("getCarRoute") ? "car" : method.equals("getWalkRoute") ? "walk" : "bicycle";
        return ok(r, straightRoute(r, ends[0], ends[1], mode));
    }

    private Map<String, Object> straightRoute(Request r, double[] from, double[] to, String mode) {
        double meters = Store.meters(from[0], from[1], to[0], to[1]);
        long seconds = Math.round(meters / data.getAsJsonObject("speeds").get(mode).getAsDouble());
        String startName = roadName(from), endName = roadName(to), summary = roadName(new double[]{(from[0] + to[0]) / 2, (from[1] + to[1]) / 2});
        String line = wrap(polyline(List.of(from, to)));
        boolean bicycle = mode.equals("bicycle");
        Map<String, Object> depart = obj("b", bearing(from, to), "ds", b64(Math.round(meters)), "n", b64(startName), "t", 2,
                "l", String.format(Locale.US, "[%f,%f]", from[0], from[1]), "du", b64(seconds), "rd", b64(Math.round(meters)),
                "y", b64(wayType(nearestRoad(from).get("TYPE"))), "sp", ApiServer.GSON.toJson(camerasAlong(from, to)));
        Map<String, Object> arrive = obj("b", bearing(from, to), "ds", b64(0), "n", b64(endName), "t", 3,
                "l", String.format(Locale.US, "[%f,%f]", to[0], to[1]), "du", b64(0), "rd", b64(0), "y", b64(wayType(nearestRoad(to).get("TYPE"))));
        if (bicycle) {
            depart.putAll(obj("m", 8, "g", line, "cl", b64(data.get("bicycleColor").getAsString())));
            arrive.put("m", 9);
        }
        Map<String, Object> leg = obj("ds", bicycle ? distanceText(meters) : b64(distanceText(meters)),
                "s", bicycle ? summary : b64(summary), "du", b64(seconds), "st", List.of(depart, arrive));
        Map<String, Object> route = obj("du", b64(seconds), "ds", b64(Math.round(meters)), "lg", List.of(leg));
        if (!bicycle) route.put("geo", line);
        Map<String, Object> answer = obj("s", "Ok", "r", List.of(route), "n", mode.equals("car"));
        if (mode.equals("car")) answer.put("p", List.of(zoneCharges(r, from, to)));
        return answer;
    }

    /** The traffic zones (zurich.sql POLYGONS) the straight line crosses and that the options don't avoid: [name, price] in base64. */
    private List<Object> zoneCharges(Request r, double[] from, double[] to) {
        List<Object> charges = new ArrayList<>();
        double[] a = Store.toMercator(from[0], from[1]), b = Store.toMercator(to[0], to[1]);
        com.vividsolutions.jts.geom.Geometry path = new GeometryFactory().createLineString(new Coordinate[]{new Coordinate(a[0], a[1]), new Coordinate(b[0], b[1])});
        for (JsonElement e : data.getAsJsonArray("zones")) {
            JsonObject zone = e.getAsJsonObject();
            if (r.flag(zone.get("option").getAsString())) continue;
            for (Map<String, Object> polygon : db.query("SELECT ST_AsText(GEOMETRY) AS WKT FROM POLYGONS WHERE LAYER_ID = ?", zone.get("layer").getAsInt())) {
                try {
                    if (new WKTReader().read((String) polygon.get("WKT")).intersects(path)) {
                        charges.add(List.of(b64(zone.get("name").getAsString()), b64(zone.get("price").getAsInt())));
                        break;
                    }
                } catch (ParseException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        return charges;
    }

    // ---- public transport lines ----

    /** A line with its stops in riding order: {name, lng, lat}. */
    private static final class Line {
        final String mode, name, color;
        final List<String> stops = new ArrayList<>();
        final List<double[]> points = new ArrayList<>();

        Line(String mode, String name, String color) {
            this.mode = mode;
            this.name = name;
            this.color = color;
        }
    }

    private List<Line> lines(boolean bus, boolean metro, boolean taxi) {
        List<Line> lines = new ArrayList<>();
        if (bus) {
            for (Map<String, Object> l : db.query("SELECT ID, LINE_NUMBER, TITLE FROM BUS_LINES ORDER BY ID")) {
                Line line = new Line("bus", "خط " + lineNumber(l.get("LINE_NUMBER")) + " " + l.get("TITLE"), data.get("busColor").getAsString());
                for (Map<String, Object> st : db.query("SELECT S.TITLE, ST_AsText(S.GEOMETRY) AS WKT FROM STATION_LINE SL JOIN BUS_STATIONS S ON S.ID = SL.STATION_ID WHERE SL.LINE_ID = ? ORDER BY SL.\"ORDER\"", l.get("ID")))
                    add(line, (String) st.get("TITLE"), (String) st.get("WKT"));
                lines.add(line);
            }
        }
        if (metro) {
            for (Map<String, Object> l : db.query("SELECT LINENUMBER, TITLE, COLOR FROM METRO_LINES ORDER BY ID")) {
                List<Map<String, Object>> stations = db.query("SELECT TITLE, ST_AsText(GEOMETRY) AS WKT FROM METRO_STATIONS WHERE LINENUMBER = ? ORDER BY STATION_ORDER", l.get("LINENUMBER"));
                for (int direction = 0; direction < 2; direction++) {
                    Line line = new Line("metro", "مترو " + l.get("TITLE"), (String) l.get("COLOR"));
                    for (int i = 0; i < stations.size(); i++) {
                        Map<String, Object> st = stations.get(direction == 0 ? i : stations.size() - 1 - i);
                        add(line, (String) st.get("TITLE"), (String) st.get("WKT"));
                    }
                    lines.add(line);
                }
            }
        }
        if (taxi) {
            for (Map<String, Object> l : db.query("SELECT START, \"END\", COURSE, ST_AsText(GEOMETRY) AS WKT FROM TAXI ORDER BY ID")) {
                Line line = new Line("taxi", "تاکسی " + l.get("COURSE"), data.get("taxiColor").getAsString());
                List<double[]> xy = Store.coords((String) l.get("WKT"));
                for (int i = 0; i < xy.size(); i++) {
                    line.stops.add(i == 0 ? (String) l.get("START") : i == xy.size() - 1 ? (String) l.get("END") : l.get("COURSE") + " " + i);
                    line.points.add(Store.toLngLat(xy.get(i)[0], xy.get(i)[1]));
                }
                lines.add(line);
            }
        }
        return lines;
    }

    private static void add(Line line, String stop, String wkt) {
        double[] xy = Store.coords(wkt).get(0);
        line.stops.add(stop);
        line.points.add(Store.toLngLat(xy[0], xy[1]));
    }

    private static String lineNumber(Object number) {
        double n = ((Number) number).doubleValue();
        return n == Math.rint(n) ? String.valueOf((long) n) : String.valueOf(n);
    }

    /** The ride (line, boarding stop, leaving stop) that leaves the least walking; null when walking all the way is shorter. */
    private Object[] bestRide(List<Line> lines, double[] from, double[] to) {
        double best = Store.meters(from[0], from[1], to[0], to[1]);
        Object[] ride = null;
        for (Line line : lines) {
            for (int i = 0; i < line.points.size(); i++) {
                for (int j = i + 1; j < line.points.size(); j++) {
                    double walk = Store.meters(from[0], from[1], line.points.get(i)[0], line.points.get(i)[1])
                            + Store.meters(line.points.get(j)[0], line.points.get(j)[1], to[0], to[1]);
                    if (walk < best) {
                        best = walk;
                        ride = new Object[]{line, i, j};
                    }
                }
            }
        }
        return ride;
    }

    private static List<Object> lngLatList(List<double[]> points) {
        List<Object> list = new ArrayList<>();
        for (double[] p : points) list.add(obj("lat", p[1], "lng", p[0]));
        return list;
    }

    private double rideMeters(Line line, int i, int j) {
        double meters = 0;
        for (int k = i + 1; k <= j; k++) meters += Store.meters(line.points.get(k - 1)[0], line.points.get(k - 1)[1], line.points.get(k)[0], line.points.get(k)[1]);
        return meters;
    }

    private JsonObject mode(String mode) {
        return data.getAsJsonObject("modes").getAsJsonObject(mode);
    }

    private int fare(String mode, double meters) {
        JsonObject m = mode(mode);
        return m.get("fare").getAsInt() + (int) Math.round(meters / 1000 * m.get("farePerKm").getAsDouble());
    }

    /** getBusRoute (bus and metro, or one of them by the options) and getHybridRoute (taxi, bus, metro by the options). */
    Reply transitRoute(Request r, boolean hybrid) {
        double[][] ends = endpoints(r);
        if (ends == null) return error(r, -1, "مبدا یا مقصد مشخص نیست");
        boolean bus, metro, taxi;
        if (hybrid) {
            taxi = r.flag("useTaxi");
            bus = r.flag("useBus");
            metro = r.flag("useMetro");
            if (!taxi && !bus && !metro) taxi = bus = metro = true;
        } else {
            taxi = false;
            bus = !r.flag("metroOnly");
            metro = !r.flag("busOnly");
        }
        double[] from = ends[0], to = ends[1];
        Object[] ride = bestRide(lines(bus, metro, taxi), from, to);
        double walkSpeed = data.getAsJsonObject("speeds").get("walk").getAsDouble();
        List<Object> sections = new ArrayList<>();
        double totalMinutes = 0, totalMeters = 0;
        double[] walkFrom = from;
        if (ride != null) {
            Line line = (Line) ride[0];
            int i = (Integer) ride[1], j = (Integer) ride[2];
            double[] board = line.points.get(i), leave = line.points.get(j);
            double walk = Store.meters(from[0], from[1], board[0], board[1]), meters = rideMeters(line, i, j);
            double rideMinutes = minutes(meters / mode(line.mode).get("speed").getAsDouble());
            sections.add(obj("section", obj("type", "walk", "distance", Math.round(walk)), "travel_time", minutes(walk / walkSpeed),
                    "end", obj("unique_id", line.stops.get(i))));
            sections.add(obj("section", obj("type", line.mode), "travel_time", rideMinutes, "headway", mode(line.mode).get("headway").getAsInt(),
                    "cost", fare(line.mode, meters), "line_name", line.name, "station_between", j - i - 1,
                    "start", obj("unique_id", line.stops.get(i)), "end", obj("unique_id", line.stops.get(j)),
                    "path", obj("list", List.of(obj("metadata", obj("strokeColor", line.color, "name", line.name), "path", lngLatList(line.points.subList(i, j + 1))))),
                    "point", obj("list", lngLatList(line.points.subList(i, j + 1)))));
            totalMinutes += minutes(walk / walkSpeed) + rideMinutes;
            totalMeters += walk + meters;
            walkFrom = leave;
        }
        double walk = Store.meters(walkFrom[0], walkFrom[1], to[0], to[1]);
        sections.add(obj("section", obj("type", "walk", "distance", Math.round(walk)), "travel_time", minutes(walk / walkSpeed), "end", "مقصد"));
        totalMinutes += minutes(walk / walkSpeed);
        totalMeters += walk;
        sections.add(obj("total_time", totalMinutes, "total_distance", Math.round(totalMeters)));
        return ok(r, List.of(sections));
    }

    /** getTaxiRoute: a private taxi (first option) is a car route; else walk, shared taxi, walk. */
    Reply taxiRoute(Request r) {
        double[][] ends = endpoints(r);
        if (ends == null) return error(r, -1, "مبدا یا مقصد مشخص نیست");
        double[] from = ends[0], to = ends[1];
        if (r.flag("privateTaxi")) return ok(r, straightRoute(r, from, to, "car"));
        Object[] ride = bestRide(lines(false, false, true), from, to);
        if (ride == null) return error(r, -2, "تاکسی خطی در این مسیر پیدا نشد");
        Line line = (Line) ride[0];
        int i = (Integer) ride[1], j = (Integer) ride[2];
        double[] board = line.points.get(i), leave = line.points.get(j);
        double meters = rideMeters(line, i, j);
        List<Object> sections = new ArrayList<>();
        sections.add(obj("type", "walk", "dist", Math.round(Store.meters(from[0], from[1], board[0], board[1])), "end", place(line.stops.get(i), board)));
        sections.add(obj("type", "taxi", "travel_time", Math.round(meters / mode("taxi").get("speed").getAsDouble() / 60),
                "path", obj("list", List.of(obj("metadata", obj("name", line.name, "strokeColor", line.color),
                        "path", lngLatList(line.points.subList(i, j + 1)), "price", List.of(List.of("کرایه", String.valueOf(fare("taxi", meters))))))),
                "start", place(line.stops.get(i), board), "end", place(line.stops.get(j), leave)));
        sections.add(obj("type", "walk", "dist", Math.round(Store.meters(leave[0], leave[1], to[0], to[1])), "end", place("مقصد", to)));
        return ok(r, List.of(sections));
    }

    /** Seconds as minutes with one decimal. */
    private static double minutes(double seconds) {
        return Math.round(seconds / 6) / 10.0;
    }

    private static Map<String, Object> place(String name, double[] lngLat) {
        return obj("lat", lngLat[1], "lng", lngLat[0], "metadata", obj("name", name));
    }

    // ---- live times ----

    /** Seconds since today's service start (Tehran time), and the service's length in seconds. */
    private long[] serviceClock(String mode) {
        JsonObject m = mode(mode);
        ZonedDateTime now = now();
        long start = m.get("firstMinute").getAsLong() * 60, end = m.get("lastMinute").getAsLong() * 60;
        if (now.getDayOfWeek() == DayOfWeek.FRIDAY) start += m.get("fridayDelayMinutes").getAsLong() * 60;
        return new long[]{now.toLocalTime().toSecondOfDay() - start, end - start, start};
    }

    /** Seconds until the next vehicle passes a point offset seconds from its terminus; -1 outside the service. */
    private long nextPass(String mode, double offset) {
        long[] clock = serviceClock(mode);
        long headway = mode(mode).get("headway").getAsLong() * 60;
        long since = clock[0] - Math.round(offset);
        if (since > clock[1]) return -1;
        if (since <= 0) return -since;
        long wait = (headway - since % headway) % headway;
        return since + wait > clock[1] ? -1 : wait;
    }

    private static String clockText(long secondOfDay) {
        return String.format(Locale.US, "%02d:%02d", secondOfDay / 3600 % 24, secondOfDay / 60 % 60);
    }

    /** getStation: a bus stop's lines with the minutes until their next bus, or the first bus's time outside service hours. */
    Reply station(Request r) {
        int stopId = r.getInt("stopId", 0);
        Map<String, Object> stop = db.first("SELECT ID, TITLE, ST_AsText(GEOMETRY) AS WKT FROM BUS_STATIONS WHERE ID = ?", stopId);
        if (stop == null) return Reply.status(404);
        double speed = mode("bus").get("speed").getAsDouble();
        List<Object> buses = new ArrayList<>();
        for (Map<String, Object> l : db.query("SELECT L.ID, L.LINE_NUMBER, L.TITLE, L.BRT FROM STATION_LINE SL JOIN BUS_LINES L ON L.ID = SL.LINE_ID WHERE SL.STATION_ID = ? ORDER BY L.ID", stopId)) {
            double meters = 0;
            double[] last = null;
            for (Map<String, Object> st : db.query("SELECT S.ID, ST_AsText(S.GEOMETRY) AS WKT FROM STATION_LINE SL JOIN BUS_STATIONS S ON S.ID = SL.STATION_ID WHERE SL.LINE_ID = ? ORDER BY SL.\"ORDER\"", l.get("ID"))) {
                double[] xy = Store.coords((String) st.get("WKT")).get(0), p = Store.toLngLat(xy[0], xy[1]);
                if (last != null) meters += Store.meters(last[0], last[1], p[0], p[1]);
                last = p;
                if (st.get("ID").equals(stopId)) break;
            }
            long wait = nextPass("bus", meters / speed);
            Map<String, Object> bus = obj("code", lineNumber(l.get("LINE_NUMBER")), "title", l.get("TITLE"), "routeType", Boolean.TRUE.equals(l.get("BRT")) ? 1 : 0);
            if (wait >= 0) bus.put("arrival", String.valueOf(wait / 60));
            else bus.put("departure", clockText(serviceClock("bus")[2] + Math.round(meters / speed)));
            buses.add(bus);
        }
        double[] xy = Store.coords((String) stop.get("WKT")).get(0);
        return Reply.json(obj("code", String.valueOf(stopId), "name", stop.get("TITLE"), "x", xy[0], "y", xy[1], "busList", buses));
    }

    /** getMetroArrival: minutes until the next train at a station, towards the line's last station (direction true) or its first; "-1" for none. */
    Reply metroArrival(Request r) {
        Map<String, Object> station = db.first("SELECT LINENUMBER, STATION_ORDER FROM METRO_STATIONS WHERE ID = ?", r.getInt("stationId", 0));
        if (station == null) return Reply.status(404);
        int order = (Integer) station.get("STATION_ORDER");
        int count = ((Number) db.first("SELECT COUNT(*) AS N FROM METRO_STATIONS WHERE LINENUMBER = ?", station.get("LINENUMBER")).get("N")).intValue();
        int stops = r.flag("direction") ? order - 1 : count - order;
        boolean terminus = r.flag("direction") ? order == count : order == 1;
        long wait = terminus ? -1 : nextPass("metro", stops * mode("metro").get("stationSeconds").getAsDouble());
        return Reply.json(obj("time", wait < 0 ? "-1" : String.valueOf(wait / 60)));
    }

    /** The buses on the road now along one line: {x, y, distance index}. */
    private List<double[]> runningBuses(List<double[]> line) {
        double length = 0;
        for (int i = 1; i < line.size(); i++) length += Math.hypot(line.get(i)[0] - line.get(i - 1)[0], line.get(i)[1] - line.get(i - 1)[1]);
        long[] clock = serviceClock("bus");
        long headway = mode("bus").get("headway").getAsLong() * 60;
        // map units along the line per second (the mercator scale at the line's latitude)
        double scale = 1 / Math.cos(Math.toRadians(Store.toLngLat(line.get(0)[0], line.get(0)[1])[1]));
        double speed = mode("bus").get("speed").getAsDouble() * scale;
        List<double[]> buses = new ArrayList<>();
        for (long k = 0; k * headway <= Math.min(clock[0], clock[1]); k++) {
            double[] p = along(line, (clock[0] - k * headway) * speed);
            if (p != null) buses.add(new double[]{p[0], p[1], k});
        }
        return buses;
    }

    /**
     * getBusLocations: the running buses of a line number; direction "true" is its even-id row, as
     * the app picks. A bus's number (machineId, which the app reads as a number) is the line's
     * followed by its place in the line's order of departures.
     */
    Reply busLocations(Request r) {
        double number = r.getDouble("lineNumber", -1);
        int parity = r.flag("direction") ? 0 : 1;
        Map<String, Object> l = db.first("SELECT ID, ST_AsText(GEOMETRY) AS WKT FROM BUS_LINES WHERE LINE_NUMBER = ? ORDER BY CASE WHEN MOD(ID, 2) = ? THEN 0 ELSE 1 END, ID", number, parity);
        if (l == null) return Reply.json(List.of());
        List<Object> list = new ArrayList<>();
        int every = data.get("accessibleEvery").getAsInt();
        for (double[] bus : runningBuses(Store.coords((String) l.get("WKT"))))
            list.add(obj("x", bus[0], "y", bus[1], "machineId", lineNumber(number) + String.format("%02d", (long) bus[2]), "is_accessibility", (long) bus[2] % every == 0));
        return Reply.json(list);
    }

    /** The live bus layer's points (getLayerPoints): every running bus as a lng/lat point. */
    List<Object> liveBuses() {
        List<Object> points = new ArrayList<>();
        for (Map<String, Object> l : db.query("SELECT LINE_NUMBER, TITLE, ST_AsText(GEOMETRY) AS WKT FROM BUS_LINES ORDER BY ID")) {
            for (double[] bus : runningBuses(Store.coords((String) l.get("WKT")))) {
                double[] p = Store.toLngLat(bus[0], bus[1]);
                String wkt = String.format(Locale.US, "POINT (%f %f)", p[0], p[1]);
                points.add(obj("center", wkt, "geometry", wkt, "title", "اتوبوس خط " + lineNumber(l.get("LINE_NUMBER")),
                        "metadata", List.of(obj("key", "line", "name", "خط", "value", lineNumber(l.get("LINE_NUMBER"))),
                                obj("key", "route", "name", "مسیر", "value", l.get("TITLE")))));
            }
        }
        return points;
    }

    /**
     * getColors: the traffic of each road of zurich.sql's TRAFFIC table, as the app's
     * BinaryMapReader reads it: the default colour, then per colour its road ids (delta coded).
     * A road's level is its level in transit.json, one more at peak hours.
     */
    Reply trafficColors() {
        JsonObject traffic = data.getAsJsonObject("traffic");
        JsonArray colors = traffic.getAsJsonArray("colors");
        int hour = now().getHour();
        boolean peak = false;
        for (JsonElement e : traffic.getAsJsonArray("peakHours"))
            if (hour >= e.getAsJsonArray().get(0).getAsInt() && hour < e.getAsJsonArray().get(1).getAsInt()) peak = true;
        Map<Integer, List<Integer>> byColor = new TreeMap<>();
        for (Map<String, Object> row : db.query("SELECT ID FROM TRAFFIC ORDER BY ID")) {
            int id = (Integer) row.get("ID");
            JsonElement level = traffic.getAsJsonObject("levels").get(String.valueOf(id));
            int l = Math.min(colors.size() - 1, (level == null ? 0 : level.getAsInt()) + (peak ? 1 : 0));
            byColor.computeIfAbsent(Integer.parseInt(colors.get(l).getAsString().substring(1), 16), k -> new ArrayList<>()).add(id);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(Integer.parseInt(colors.get(0).getAsString().substring(1), 16));
            out.writeByte(byColor.size());
            for (Map.Entry<Integer, List<Integer>> e : byColor.entrySet()) {
                out.writeInt(e.getKey());
                writeValue(out, e.getValue().size());
                int last = 0;
                for (int id : e.getValue()) {
                    writeValue(out, id - last);
                    last = id;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Reply.bytes("application/octet-stream", bytes.toByteArray());
    }

    private static void writeValue(DataOutputStream out, int value) throws IOException {
        if (value >= 0 && value < 256) {
            out.writeByte(1);
            out.writeByte(value);
        } else if (value >= 0 && value < 65536) {
            out.writeByte(2);
            out.writeShort(value);
        } else {
            out.writeByte(4);
            out.writeInt(value);
        }
    }
}
