/*
 * Puts culture event markers on the map from one server request and opens a detail sheet when a
 * marker is tapped. The constructor builds the shared marker style and then posts the request that
 * buildParams describes. parseEvents receives the response and calls addEventMarker for each item,
 * which stores every field as string metadata on the marker. accept reads that metadata back by
 * its class-name tag and hands the fields to the hosting activity on the UI thread.
 */
package app.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rallevia.core.MapPos;
import com.rallevia.core.Variant;
import com.rallevia.styles.MarkerStyle;
import com.rallevia.styles.MarkerStyleBuilder;
import com.rallevia.vectorelements.Marker;
import com.rallevia.vectorelements.VectorElement;

import app.map.overlay.MarkerLayer;
import app.map.overlay.VectorElementFilter;
import api.ApiClient;
import app.util.AppUtils;
import app.util2.BitmapHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;

/**
 * Map layer that displays culture events fetched from the server.
 */
public class CultureEventsLayer extends MarkerLayer implements VectorElementFilter {

    /**
     * Must be the hosting MainActivity2, because accept and showEventInfo cast it to that type.
     */
    public final Context context;

    /**
     * Shared by every marker of this layer; initStyle sets it once and addEventMarker reads it.
     */
    public MarkerStyle markerStyle;

    public CultureEventsLayer(Context context) {
        super(MapView.webMercatorProjection);
        this.context = context;
        // The style has to exist before any marker is built, so initStyle runs before the request
        // is sent.
        initStyle();
        loadEvents();
    }

    @Override
    public boolean accept(VectorElement element) {
        String className = element.getMetaDataElement("__class_name").getString();
        // Only markers tagged by addEventMarker are handled, and true marks the tap as consumed;
        // other elements fall through with false.
        if ("CULTURE_EVENTS_LAYER".equals(className)) {
            ((MainActivity2) context).runOnUiThread(() -> showEventInfo(element));
            return true;
        }
        return false;
    }

    // Show native culture event info sheet.
    private void showEventInfo(VectorElement element) {
        ((MainActivity2) context).showCultureEventDetail(Integer.parseInt(element.getMetaDataElement("id").getString()), element.getGeometry().getCenterPos(), element.getMetaDataElement("name").getString(), element.getMetaDataElement("description").getString(), element.getMetaDataElement("unit").getString(), element.getMetaDataElement("date").getString(), element.getMetaDataElement("link").getString());
    }

    // Load event markers from the server.
    public final void loadEvents() {
        // parseEvents is the success callback and logError is the failure callback.
        ApiClient.post(buildParams(), CultureEventsLayer.this::parseEvents, CultureEventsLayer::logError);
    }

    // Build map elements from the server response.
    public final void parseEvents(JSONObject response) {
        try {
            // The events sit under res.data, which matches the resName sent in buildParams. One
            // try wraps the whole loop, so a bad item stops the rest: if the third item lacks url,
            // the first two markers stay and later items are dropped.
            JSONArray items = response.getJSONObject("res").getJSONArray("data");
            for (int index = 0; index < items.length(); ++index) {
                JSONObject item = items.getJSONObject(index);
                // Server keys map to other metadata keys: dec becomes description, vahed becomes
                // unit and url becomes link. x and y are used as given, with no projection
                // conversion.
                addEventMarker(item.getInt("id"), new MapPos(item.getDouble("x"), item.getDouble("y")), item.getString("name"), item.getString("dec"), item.getString("vahed"), item.getString("date"), item.getString("url"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void logError(Exception e) {
        new StringBuilder().append("").append(e);
    }

    // Add an event marker to the layer.
    public final void addEventMarker(int id, MapPos position, String name, String description, String unit, String date, String link) {
        VectorElement marker = new Marker(position, markerStyle);
        marker.setMetaDataElement("__class_name", new Variant("CULTURE_EVENTS_LAYER"));
        // The id is stored as a string, and showEventInfo parses it back to an int.
        marker.setMetaDataElement("id", new Variant(String.valueOf(id)));
        marker.setMetaDataElement("name", new Variant(name));
        marker.setMetaDataElement("description", new Variant(description));
        marker.setMetaDataElement("unit", new Variant(unit));
        marker.setMetaDataElement("date", new Variant(date));
        marker.setMetaDataElement("link", new Variant(link));
        this.add(marker);
    }

    // Load culture event marker appearance.
    public final void initStyle() {
        Bitmap resBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_culture_event_marker);
        MarkerStyleBuilder styleBuilder = new MarkerStyleBuilder();
        styleBuilder.setBitmap(BitmapHelper.toCartoBitmap(resBitmap));
        styleBuilder.setSize(15);
        markerStyle = styleBuilder.buildStyle();
    }

    // Build server request parameters.
    public final Map<String, String> buildParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV5");
        params.put("method", "getOnlineLayer");
        params.put("id", "229");
        params.put("uuid", AppUtils.getLoginToken(context));
        params.put("resName", "res");
        return params;
    }
}
