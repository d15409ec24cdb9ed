/*
 * Turns one JSON route section into transit or walking guidance and map overlays. The constructor
 * hands the object to parseSection, which reads the mode, travel time, headway and cost, then
 * dispatches to parseMetro, parseBus (also used for BRT) or parseWalk. The transit parsers read
 * station ids and the stroke color before building the path line and the stop markers. Getters
 * then expose the parsed fields, the line, the markers and an HTML-formatted instruction string
 * through RouteSection2.
 */
package app.instruction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.rallevia.core.MapPos;
import com.rallevia.core.MapPosVector;
import com.rallevia.styles.LineStyle;
import com.rallevia.styles.LineStyleBuilder;
import com.rallevia.styles.MarkerStyle;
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

import app.routing.PriceItem2;
import app.util2.BitmapHelper;
import app.image.BitmapUtils2;

public class RouteSection implements RouteSection2 {
    public final Context context;
    /**
     * Filled only by parseStops, so it stays empty for walking sections.
     */
    public final List<Marker> markers = new ArrayList<Marker>();
    public Mode mode;
    /**
     * Set only by parseWalk; transit sections leave it at 0.
     */
    public int distance;
    public String lineName;
    public int stationsBetween;
    public String startId;
    public String endId;
    /**
     * Stays null for walking sections and for transit sections whose "path" is null.
     */
    public Line path = null;
    public List<PriceItem2> fares;
    public double travelTime = 0;
    /**
     * Raw color string taken from the first path entry's metadata; null makes getColor3 fall back
     * to the theme color.
     */
    public String strokeColor;
    /**
     * Read from the optional "headway" key, 0 when absent; getStationCount returns this value.
     */
    public int headway = 0;

    public RouteSection(Context context, JSONObject section) throws JSONException {
        this.context = context;
        fares = new ArrayList<>();
        parseSection(section);
    }


    /**
     * Wraps a number in bold green HTML font tags for the instruction text; highlightValue and
     * highlightStation do the same for strings.
     */
    public final String highlightInt(int d) {
        return "<font color='#10c074'><b>" + String.valueOf(d) + "</b></font>";
    }

    public final String highlightValue(String d) {
        return "<font color='#10c074'><b>" + d + "</b></font>";
    }

    public final String highlightStation(String d) {
        return "<font color='#10c074'><b>" + d + "</b></font>";
    }

    @Override
    public String getInstruction() {
        // mode is set by parseSection during construction, and an unknown type throws there before
        // any object exists.
        switch (mode) {
            case METRO:
                return String.format("در ایستگاه %s سوار متروی خط %s شده و پس از گذشت %s ایستگاه، در ایستگاه %s از مترو پیاده شوید.", highlightValue(startId), highlightValue(lineName), highlightInt(stationsBetween), highlightStation(endId));
            case BUS:
                return String.format("در ایستگاه %s سوار اتوبوس  خط  %s شده و پس از گذشت  %s ایستگاه در ایستگاه %s از اتوبوس  پیاده شوید.", highlightValue(startId), highlightValue(lineName), highlightInt(stationsBetween), highlightStation(endId));
            case BRT:
                return String.format("در ایستگاه %s سوار BRT  خط  %s شده و پس از گذشت  %s ایستگاه در ایستگاه %s از BRT  پیاده شوید.", highlightValue(startId), highlightValue(lineName), highlightInt(stationsBetween), highlightStation(endId));
            case WALK:
                // Round the walking distance to the nearest 100 meters
                int dif = (this.distance + 50)/100*100;
                // An end text containing that word gets the phrasing without the word for station;
                // any other end is treated as a station name.
                if (this.endId.contains("مقصد")) {
                    return String.format("حدود %s متر به سمت %s پیاده روی کنید.", highlightInt(dif), highlightStation(this.endId));
                } else {
                    return String.format("حدود %s  متر به سمت ایستگاه %s  پیاده روی کنید", highlightInt(dif), highlightStation(this.endId));
                }
            default:
                return null;
        }
    }

    @Override
    public List<Marker> getMarkers() {
        // Returns the field itself, so callers share the list that parseStops filled.
        return this.markers;
    }

    @Override
    public List<PriceItem2> getPrices() {
        return fares;
    }

    @Override
    public double getTravelTime() {
        return travelTime;
    }

    @Override
    public int getStationCount() {
        return headway;
    }

    @Override
    public int getIcon() {
        // BRT has no case here and gets 0, like any other unlisted mode.
        switch (mode) {
            case METRO:
                return R.drawable.ic_directions_transit_white_24dp;
            case BUS:
                return R.drawable.ic_directions_bus_white_24dp;
            case WALK:
                return R.drawable.ic_directions_walk_white_24dp;
            default:
                return 0;
        }
    }

    @Override
    public Line getLine() {
        return this.path;
    }

    /**
     * Only the main line is provided; the outline, secondary, highlight and shadow lines are
     * always null.
     */
    @Override
    public Line getOutlineLine() {
        return null;
    }

    @Override
    public Line getSecondaryLine() {
        return null;
    }

    @Override
    public Line getHighlightLine() {
        return null;
    }

    @Override
    public Line getShadowLine() {
        return null;
    }

    /**
     * Builds a new bitmap from resources on each call; walking and every unlisted mode, including
     * BRT, share the flag drawable.
     */
    public final Bitmap getModeBitmap() {
        switch (mode) {
            case BUS:
                return BitmapUtils2.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_bus));
            case METRO:
                return BitmapUtils2.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_metro));
            case WALK:
                return BitmapUtils2.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
            default:
                return BitmapUtils2.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
        }
    }

    /**
     * Width 4 and stretch factor 5 apply to every section line, so only the color differs between
     * sections.
     */
    public LineStyle buildLineStyle(int color) {
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setColor(new com.rallevia.graphics.Color(color));
        lineStyleBuilder.setWidth(4);
        lineStyleBuilder.setStretchFactor(5);
        return lineStyleBuilder.buildStyle();
    }

    @Override
    public int getColor3() {
        try {
            // Keep the RGB part of the color and apply a fixed alpha of 0xA0
            return  strokeColor==null? context.getResources().getColor(R.color.theme_color):Color.parseColor(strokeColor)  & 0x00ffffff | 0xa0000000;
        } catch (Exception e){
            e.printStackTrace();
            return  context.getResources().getColor(R.color.theme_color);
        }
        
    }

    public final void parseSection(JSONObject section) throws JSONException {
        // Mode and distance live in the nested "section" object, while travel_time, headway, cost,
        // path and point sit on the outer object.
        JSONObject details = section.getJSONObject("section");
        // Upper-casing makes "bus" map to BUS; a type outside the enum throws
        // IllegalArgumentException rather than JSONException.
        mode = Mode.valueOf(details.getString("type").toUpperCase());
        travelTime = section.has("travel_time") ? section.getDouble("travel_time") : 0;
        headway = section.has("headway") ? section.getInt("headway") : 0;
        // Only a positive cost adds a fare row, so a zero or missing cost leaves fares empty.
        Integer cost = section.has("cost") ? section.getInt("cost") : 0;
        if (cost > 0) {
            fares.add(new PriceItem2("هزینه مسیر", cost.toString()));
        }
        // BRT sections are parsed the same way as bus sections.
        switch (mode) {
            case METRO:
                parseMetro(section);
                break;
            case BUS:
            case BRT:
                parseBus(section);
                break;
            case WALK:
                parseWalk(section);
                break;
        }
    }

    public final void parseBus(JSONObject section) throws JSONException {
        // A missing line_name, station_between, start or end key throws JSONException and aborts
        // the whole section.
        lineName = section.getString("line_name");
        stationsBetween = section.getInt("station_between");
        startId = section.getJSONObject("start").getString("unique_id");
        endId = section.getJSONObject("end").getString("unique_id");
        // strokeColor must be read before parsePath, because parsePath styles the line through
        // getColor3. A null path leaves strokeColor null, as parsePath allows a null path.
        strokeColor = section.isNull("path") ? null : section.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata").getString("strokeColor");
        parsePath(section);
        parseStops(section);
    }

    /**
     * Reads the same keys in the same order as parseBus, including setting strokeColor before
     * parsePath.
     */
    public final void parseMetro(JSONObject section) throws JSONException {
        lineName = section.getString("line_name");
        stationsBetween = section.getInt("station_between");
        startId = section.getJSONObject("start").getString("unique_id");
        endId = section.getJSONObject("end").getString("unique_id");
        strokeColor = section.isNull("path") ? null : section.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata").getString("strokeColor");
        parsePath(section);
        parseStops(section);
    }

    public final void parsePath(JSONObject section) throws JSONException {
        if (section.isNull("path")) return;
        // Only the first entry of path.list is drawn; its points are WGS84 lng/lat pairs, passed
        // with lng as x and projected into the map's Web Mercator coordinates.
        JSONArray jsonPath = section.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONArray("path");
        MapPosVector mapVector = new MapPosVector();
        for (int i = 0; i < jsonPath.length(); i++)
            mapVector.add(MapView.webMercatorProjection.fromWgs84(new MapPos(jsonPath.getJSONObject(i).getDouble("lng"), jsonPath.getJSONObject(i).getDouble("lat"))));
        path = new Line(mapVector, buildLineStyle(getColor3()));
    }

    public final void parseStops(JSONObject section) throws JSONException {
        // Sections without a "point" object get no markers.
        if (section.isNull("point")) return;
        JSONArray stopList = section.getJSONObject("point").getJSONArray("list");
        for (int i = 0; i < stopList.length(); i++) {
            // Entries with a null lat are skipped instead of failing the parse.
            if (stopList.getJSONObject(i).isNull("lat")) continue;
            final MapPos posMap = MapView.webMercatorProjection.fromWgs84(new MapPos(stopList.getJSONObject(i).getDouble("lng"), stopList.getJSONObject(i).getDouble("lat")));
            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
            markerStyleBuilder.setSize(12);
            // Each marker gets its own size-12 style with a fresh mode bitmap, and
            // setHideIfOverlapped(false) keeps stops visible when markers crowd together.
            markerStyleBuilder.setBitmap(BitmapHelper.toCartoBitmap(getModeBitmap()));
            markerStyleBuilder.setHideIfOverlapped(false);
            final MarkerStyle markerStyle = markerStyleBuilder.buildStyle();
            final Marker addMarker = new Marker(posMap, markerStyle);
            markers.add(addMarker);
        }
    }

    public final void parseWalk(JSONObject section) throws JSONException {
        // When "end" is a plain string it becomes endId directly and the object lookup is
        // short-circuited; otherwise endId comes from the object's unique_id. Distance is read
        // from the nested section object either way.
        if (section.get("end").getClass() == String.class||section.getJSONObject("end").getString("unique_id")==null) {
            this.distance = section.getJSONObject("section").getInt("distance");
            this.endId = section.getString("end");
        } else {
            this.distance = section.getJSONObject("section").getInt("distance");
            this.endId = section.getJSONObject("end").getString("unique_id");
        }
    }


    /**
     * Matched against the upper-cased "type" string, so the constant names must equal the JSON
     * values.
     */
    public enum Mode {
        WALK,
        BUS,
        METRO,
        BRT
    }
}
