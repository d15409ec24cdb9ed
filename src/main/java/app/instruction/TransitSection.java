/*
 * Builds one step of a transit route from its JSON object and exposes it through the RouteSection2
 * getters. The constructor calls parseSection, which maps section.type to WALK, BUS, TAXI or METRO
 * and runs the matching parser. Ride modes read line name, station count, start and end ids and
 * stroke color, then build a polyline and stop markers; WALK reads only distance and destination.
 * getInstruction turns those fields into HTML-highlighted text, and getIcon, getIconBitmap and
 * getColor3 pick visuals from the mode and color.
 */
package app.instruction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.rallevia.core.MapPos;
import com.rallevia.core.MapPosVector;
import com.rallevia.styles.LineStyleBuilder;
import com.rallevia.styles.MarkerStyleBuilder;
import com.rallevia.vectorelements.Line;
import com.rallevia.vectorelements.Marker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;

import app.image.BitmapUtils2;
import app.routing.PriceItem2;
import app.util2.BitmapHelper;

public class TransitSection implements RouteSection2 {

    /**
     * One marker per usable point of a BUS, TAXI or METRO step; empty for WALK.
     */
    public final List<Marker> markers = new ArrayList<>();
    public TransitMode mode;
    public int distance;
    public String startStation;
    public String lineName;
    public String strokeColor;
    public Line line = null;
    /**
     * Read from station_between and shown in the instruction through formatDistance.
     */
    public int stationsBetween;
    public String endStation;
    public final Context context;

    public TransitSection(Context context, JSONObject sectionJson) throws JSONException {
        this.context = context;
        new StringBuilder().append("result: ").append(sectionJson.toString());
        parseSection(sectionJson);
    }

    @Override
    public String getInstruction() {
        // mode is never null here, because parseSection throws out of the constructor when the
        // type is missing or unknown.
        switch (mode) {
            case WALK:
                // round to the nearest 100 meters
                int roundedDistance = (distance + 50) / 100 * 100;
                // The choice between the two walk templates rests only on whether endStation
                // contains the fixed word. endStation must be set, which both branches of
                // parseWalk do, or contains throws NullPointerException.
                if (this.endStation.contains("مقصد")) {
                    return String.format("حدود %s متر به سمت %s پیاده روی کنید.", formatDistance(roundedDistance), formatName(endStation));
                } else {
                    return String.format("حدود %s  متر به سمت ایستگاه %s  پیاده روی کنید", formatDistance(roundedDistance), formatName(endStation));
                }
            case BUS:
                // BUS and METRO share one shape: start station, line name, station count and end
                // station, each wrapped in highlight markup; the count goes through formatDistance
                // because it is an int.
                return String.format("در ایستگاه %s سوار اتوبوس  خط  %s شده و پس از گذشت  %s ایستگاه در ایستگاه %s از اتوبوس  پیاده شوید.", formatStation(startStation), formatStation(lineName), formatDistance(stationsBetween), formatName(endStation));
            case TAXI:
                // TAXI uses a string resource and inserts the raw values without highlight markup.
                return String.format(context.getString(R.string.taxi_routing_taxi), startStation, lineName, endStation);
            case METRO:
                return String.format("در ایستگاه %s سوار متروی خط %s شده و پس از گذشت %s ایستگاه، در ایستگاه %s از مترو پیاده شوید.", formatStation(startStation), formatStation(lineName), formatDistance(stationsBetween), formatName(endStation));

            default: {
                return null;
            }
        }
    }

    @Override
    public List<Marker> getMarkers() {
        return markers;
    }

    @Override
    public List<PriceItem2> getPrices() {
        // Returns null rather than an empty list, so callers must check before iterating.
        return null;
    }

    @Override
    public double getTravelTime() {
        // Always 0; transit steps carry no travel time.
        return 0;
    }

    @Override
    public int getIcon() {
        switch (mode) {
            case WALK:
                return R.drawable.ic_directions_walk_white_24dp;

            case BUS:
                return R.drawable.ic_directions_bus_white_24dp;

            case TAXI:
                return R.drawable.ic_directions_taxi_white_24dp;

            case METRO:
                return R.drawable.ic_directions_transit_white_24dp;

            default:
                return 0;
        }
    }

    @Override
    public Line getLine() {
        return line;
    }

    @Override
    public Line getShadowLine() {
        return null;
    }

    @Override
    public int getStationCount() {
        return 0;
    }

    @Override
    public Line getHighlightLine() {
        return null;
    }

    @Override
    public Line getOutlineLine() {
        return null;
    }

    @Override
    public Line getSecondaryLine() {
        return null;
    }


    @Override
    public int getColor3() {
        // WALK steps never set strokeColor, so they always get the theme color; an invalid color
        // string makes parseColor throw and lands in the catch.
        try {
            // keep the RGB part of the stroke color and apply a fixed alpha
            return strokeColor != null ? (Color.parseColor(strokeColor) & 0x00FFFFFF) | 0xA0000000 : context.getResources().getColor(R.color.theme_color);

        } catch (Exception e) {
            e.printStackTrace();
            return context.getResources().getColor(R.color.theme_color);
        }
    }

    /**
     * All three helpers wrap the value in the same HTML font and bold markup without escaping, so
     * the instruction text is meant to be rendered as HTML and any markup characters in a value
     * pass through unchanged.
     */
    public final String formatDistance(int distance) {
        return "<font color='#10c074'><b>" + distance + "</b></font>";
    }

    public final String formatStation(String station) {
        return "<font color='#10c074'><b>" + station + "</b></font>";
    }

    public final String formatName(String name) {
        return "<font color='#10c074'><b>" + name + "</b></font>";
    }

    public final Bitmap getIconBitmap() {
        // Picks the marker bitmap by mode; WALK and any other mode fall to the flag drawable,
        // though only BUS, TAXI and METRO steps build markers.
        switch (mode) {

            case BUS:
                return BitmapUtils2.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_bus));


            case TAXI:
                return BitmapUtils2.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_taxi));


            case METRO:
                return BitmapUtils2.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_metro));


            default:
                return BitmapUtils2.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_flag));

        }
    }

    public final void parseSection(JSONObject sectionJson) throws JSONException {
        // Reading section.type sits outside the try, so a missing section or an unknown type
        // throws out of the constructor. Failures inside the per-mode parsers are printed and
        // swallowed, keeping fields set before the failure and leaving later ones null or 0.
        mode = TransitMode.valueOf(sectionJson.getJSONObject("section").getString("type").toUpperCase());
        try {
            switch (mode) {
                case WALK:
                    parseWalk(sectionJson);
                    break;

                case BUS:
                    parseBus(sectionJson);
                    break;

                case TAXI:
                    parseTaxi(sectionJson);
                    break;

                case METRO:
                    parseMetro(sectionJson);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields are read in order, so a missing key stops the rest: for example a missing end leaves
     * endStation null and skips the path and markers.
     */
    public final void parseBus(JSONObject busSection) throws JSONException {
        lineName = busSection.getString("line_name");
        stationsBetween = busSection.getInt("station_between");
        startStation = busSection.getJSONObject("start").getString("unique_id");
        endStation = busSection.getJSONObject("end").getString("unique_id");
        // Reads the color of the first path entry only; a null "path" leaves it null, as parsePath
        // skips it.
        strokeColor = busSection.isNull("path") ? null : busSection.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata").getString("strokeColor");
        parsePath(busSection);
        parseMarkers(busSection);
    }

    /**
     * Same field order as parseBus, including the null-path guard on strokeColor.
     */
    public final void parseMetro(JSONObject metroSection) throws JSONException {
        lineName = metroSection.getString("line_name");
        stationsBetween = metroSection.getInt("station_between");
        startStation = metroSection.getJSONObject("start").getString("unique_id");
        endStation = metroSection.getJSONObject("end").getString("unique_id");
        strokeColor = metroSection.isNull("path") ? null : metroSection.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata").getString("strokeColor");
        parsePath(metroSection);
        parseMarkers(metroSection);
    }

    /**
     * Uses line width 5, against 4 in TaxiSection. The color comes from getColor3, so strokeColor
     * must be assigned first, as each caller here does.
     */
    public final void parsePath(JSONObject sectionJson) throws JSONException {
        if (sectionJson.isNull("path"))
            return;


        JSONArray pathJsonArray = sectionJson.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONArray("path");
        MapPosVector linePoints = new MapPosVector();

        for (int i = 0; i < pathJsonArray.length(); i++) {
            linePoints.add(MapView.webMercatorProjection.fromWgs84(new MapPos(pathJsonArray.getJSONObject(i).getDouble("lng"), pathJsonArray.getJSONObject(i).getDouble("lat"))));
        }

        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setColor(new com.rallevia.graphics.Color(getColor3()));
        lineStyleBuilder.setWidth(5);
        lineStyleBuilder.setStretchFactor(5);
        line = new Line(linePoints, lineStyleBuilder.buildStyle());

    }

    public final void parseMarkers(JSONObject sectionJson) throws JSONException {
        // isNull is true both when point is absent and when it is JSON null, so either case adds
        // no markers.
        if (sectionJson.isNull("point"))
            return;


        JSONArray markerArray = sectionJson.getJSONObject("point").getJSONArray("list");

        for (int i = 0; i < markerArray.length(); i++) {

            // Only lat is checked; a point with lat but a null lng makes getDouble throw, which
            // parseSection catches, keeping the markers added so far.
            if (markerArray.getJSONObject(i).isNull("lat")) {
                //skip this point and parse the next one.
                continue;
            }
            MapPos mapPos = MapView.webMercatorProjection.fromWgs84(new MapPos(markerArray.getJSONObject(i).getDouble("lng"), markerArray.getJSONObject(i).getDouble("lat")));
            // A new style and bitmap are built for each point, all from the same mode-based icon.
            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
            markerStyleBuilder.setSize(12);
            markerStyleBuilder.setBitmap(BitmapHelper.toCartoBitmap(getIconBitmap()));
            markerStyleBuilder.setHideIfOverlapped(false);
            Marker marker = new Marker(mapPos, markerStyleBuilder.buildStyle());
            markers.add(marker);

        }
    }

    public final void parseTaxi(JSONObject taxiSection) throws JSONException {
        lineName = taxiSection.getString("line_name");
        stationsBetween = taxiSection.getInt("station_between");
        startStation = taxiSection.getJSONObject("start").getString("unique_id");
        endStation = taxiSection.getJSONObject("end").getString("unique_id");
        // Unlike parseBus and parseMetro, strokeColor is read without a null check on path, so a
        // null path throws here and parseSection's catch leaves the path and markers unbuilt.
        strokeColor = taxiSection.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata").getString("strokeColor");
        parsePath(taxiSection);
        parseMarkers(taxiSection);
    }

    public final void parseWalk(JSONObject walkSection) throws JSONException {
        // end comes either as an object with unique_id or as a plain string used directly as the
        // end name; get throws if end is missing. Both branches read distance from
        // section.distance.
        if (walkSection.get("end").getClass() != String.class) {
            distance = walkSection.getJSONObject("section").getInt("distance");
            endStation = walkSection.getJSONObject("end").getString("unique_id");
        } else {
            distance = walkSection.getJSONObject("section").getInt("distance");
            endStation = walkSection.getString("end");
        }
    }

    public enum TransitMode {
        WALK, BUS, TAXI, METRO
    }

}
