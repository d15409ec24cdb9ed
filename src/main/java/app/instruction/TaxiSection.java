/*
 * Builds one step of a taxi route from its JSON object, keeping the parsed values in public fields
 * that the RouteSection2 getters read. The constructor calls parseSection, which reads the
 * optional travel time and maps type to WALK or TAXI. A WALK step keeps only a rounded distance
 * and the end name. A TAXI step reads its route name and stroke color first, then builds the
 * colored polyline, two endpoint markers and the price list, in that order, because the line style
 * depends on the color.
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

import app.image.BitmapUtils2;
import app.routing.PriceItem2;
import app.util2.BitmapHelper;

public class TaxiSection implements RouteSection2 {

    /**
     * Holds the start and end markers of a TAXI step; stays empty for a WALK step.
     */
    public final List<Marker> markers = new ArrayList<>();
    public final List<PriceItem2> prices = new ArrayList<>();
    /**
     * Set in parseSection from the upper-cased type; getInstruction and getIcon branch on it.
     */
    public TaxiMode mode;
    public int distance;
    public String startName;
    public String endName;
    public String routeName;
    public String strokeColor;
    public Line line = null;
    public double travelTime = 0;
    public final Context context;

    public TaxiSection(Context context, JSONObject sectionJson) throws JSONException {
        this.context = context;
        parseSection(sectionJson);
    }

    @Override
    public String getInstruction() {
        // WALK text uses the rounded distance and end name; the other branch uses the start, route
        // and end names, which only parseTaxi fills.
        if (mode == TaxiMode.WALK)
            return String.format(context.getString(R.string.routing_taxi_walk_new), distance, endName);
        else
            return String.format(context.getString(R.string.taxi_routing_taxi_new), startName, routeName, endName);
    }

    @Override
    public List<Marker> getMarkers() {
        return markers;
    }

    @Override
    public List<PriceItem2> getPrices() {
        return prices;
    }


    @Override
    public double getTravelTime() {
        return travelTime;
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
    public int getIcon() {
        switch (mode) {
            case WALK:
                return R.drawable.ic_directions_walk_white_24dp;
            case TAXI:
                return R.drawable.ic_directions_taxi_white_24dp;
            default:
                return 0;
        }
    }

    @Override
    public Line getLine() {
        return line;
    }

    @Override
    public int getColor3() {
        // For example strokeColor #FF0000 parses to 0xFFFF0000, masking gives 0x00FF0000 and the
        // OR yields 0xA0FF0000, the same red at alpha 160 of 255. A null color, as in WALK steps,
        // or an unparseable one falls back to the theme color.
        try {
            // keep the RGB part of the stroke color and apply a fixed alpha
            return strokeColor != null ? (Color.parseColor(strokeColor) & 0x00FFFFFF) | 0xA0000000 : context.getResources().getColor(R.color.theme_color);
        } catch (Exception e) {
            e.printStackTrace();
            return context.getResources().getColor(R.color.theme_color);
        }
    }

    public final Bitmap getIconBitmap() {
        // Always the taxi drawable, shared by both endpoint markers.
        return BitmapUtils2.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_taxi));
    }

    public LineStyle createStyle(int color) {
        final LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setColor(new com.rallevia.graphics.Color(color));
        lineStyleBuilder.setWidth(4);
        lineStyleBuilder.setStretchFactor(5);
        return lineStyleBuilder.buildStyle();
    }

    public final void parseSection(JSONObject sectionJson) throws JSONException {
        // travel_time is optional and defaults to 0.
        if (sectionJson.has("travel_time"))
            travelTime = sectionJson.getDouble("travel_time");
        else
            travelTime = 0;
        // An unknown type makes valueOf throw IllegalArgumentException, which nothing here or in
        // the constructor catches.
        mode = TaxiMode.valueOf(sectionJson.getString("type").toUpperCase());
        switch (mode) {
            case WALK:
                parseWalk(sectionJson);
                break;

            case TAXI:
                parseTaxi(sectionJson);
                break;
            default:
                break;
        }
    }

    public final void parsePath(JSONObject sectionJson) throws JSONException {
        // Only the first entry of path.list is drawn; each point is built with longitude as x and
        // latitude as y, then projected from WGS84 to web Mercator.
        if (sectionJson.isNull("path"))
            return;

        JSONArray pathJsonArray = sectionJson.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONArray("path");
        MapPosVector linePoints = new MapPosVector();

        for (int i = 0; i < pathJsonArray.length(); i++) {
            linePoints.add(MapView.webMercatorProjection.fromWgs84(new MapPos(pathJsonArray.getJSONObject(i).getDouble("lng"), pathJsonArray.getJSONObject(i).getDouble("lat"))));
        }

        // getColor3 reads strokeColor, so strokeColor must be assigned before this runs, as
        // parseTaxi does.
        line = new Line(linePoints, createStyle(getColor3()));
    }

    public final void parsePrices(JSONObject sectionJson) throws JSONException {
        // Each price entry is an array whose first two strings are passed to PriceItem2 in order;
        // any further elements are ignored.
        JSONArray priceJsonArray = sectionJson.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONArray("price");
        if (priceJsonArray.length() > 0) {
            for (int i = 0; i < priceJsonArray.length(); i++)
                prices.add(new PriceItem2(priceJsonArray.getJSONArray(i).getString(0), priceJsonArray.getJSONArray(i).getString(1)));
        }
    }

    public final void addEndpointMarkers(JSONObject sectionJson) throws JSONException {
        MapPos mapPosStart = MapView.webMercatorProjection.fromWgs84(new MapPos(sectionJson.getJSONObject("start").getDouble("lng"), sectionJson.getJSONObject("start").getDouble("lat")));
        final MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        // One style is built and shared by both markers; setHideIfOverlapped(false) keeps them
        // shown when they overlap other markers.
        markerStyleBuilder.setSize(12);
        markerStyleBuilder.setBitmap(BitmapHelper.toCartoBitmap(getIconBitmap()));
        markerStyleBuilder.setHideIfOverlapped(false);
        final MarkerStyle markerStyle = markerStyleBuilder.buildStyle();
        Marker markerStar = new Marker(mapPosStart, markerStyle);
        markers.add(markerStar);

        MapPos mapPosEnd = MapView.webMercatorProjection.fromWgs84(new MapPos(sectionJson.getJSONObject("end").getDouble("lng"), sectionJson.getJSONObject("end").getDouble("lat")));
        Marker markerEnd = new Marker(mapPosEnd, markerStyle);
        markers.add(markerEnd);
    }

    public final void parseTaxi(JSONObject taxiSection) throws JSONException {
        // The metadata object of the first path entry supplies both the route name and the stroke
        // color. path is read here without a null check, so a null path throws before parsePath's
        // own check is reached.
        JSONObject strokeColorJson = taxiSection.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata");
        routeName = strokeColorJson.getString("name");
        strokeColor = strokeColorJson.getString("strokeColor");
        startName = taxiSection.getJSONObject("start").getJSONObject("metadata").getString("name");
        endName = taxiSection.getJSONObject("end").getJSONObject("metadata").getString("name");

        // Order matters: strokeColor is assigned above, before parsePath styles the line with it.
        parsePath(taxiSection);
        addEndpointMarkers(taxiSection);
        parsePrices(taxiSection);
    }

    public final void parseWalk(JSONObject walkSection) throws JSONException {
        // Math.round then a cast to int, e.g. 123.6 becomes 124 and 123.4 becomes 123.
        distance = (int) Math.round(walkSection.getDouble("dist"));
        endName = walkSection.getJSONObject("end").getJSONObject("metadata").getString("name");
    }

    public enum TaxiMode {
        WALK, TAXI
    }

}
