/*
 * Parses a point object received during sync into id, player, layer, version, metadata, position,
 * geometry, trap flag, editor and group values. These are passed to
 * PointStore.saveOrUpdatePointWithGeometry. The lat/lng pair is projected from WGS84 to web
 * mercator before saving. When checkContent is true and the current user is neither the editor nor
 * the player, a Validation_count value in the NESHAN preferences is incremented under a static
 * lock. handle passes true, and the insert subclass passes false.
 */
package app.sync;

import android.content.Context;

import com.rallevia.core.MapPos;
import com.rallevia.projections.Projection;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.data.recent.PointCallback;
import app.data.recent.PointStore;
import app.base.BaseSyncHandler;
import app.session.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;

public class PointSaveHandler extends BaseSyncHandler {

    public PointSaveHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(JSONObject data, PointCallback callback) throws IOException, JSONException {
        if (callback instanceof PointStore) {
            savePoint(data, true, (PointStore)callback);
        }
    }

    /**
     * Saves (inserts or updates) poi object received from server
     *
     * @param data         received json data
     * @param checkContent true if content needs check; then the validation count is updated too
     * @param store        poi store
     */
    public void savePoint(JSONObject data, boolean checkContent, PointStore store) throws IOException, JSONException {

        // id
        int server_id = data.getInt("point_id");
        // A null or absent player_id leaves 0 and an empty name. When player_id is present,
        // player_name must also be present, or getString throws.
        int player_id = 0;
        String player_name = "";
        if (!data.isNull("player_id")) {
            player_id = data.getInt("player_id");
            player_name = data.getString("player_name");

        }
        // layer_id, version, metadata and shape with lat and lng are required. A missing one
        // throws JSONException before anything is saved.
        int layer_id = data.getInt("layer_id");
        int version = data.getInt("version");

        // metadata
        JSONObject metadata = data.getJSONObject("metadata");
        // Keys become Integers and JSON nulls stay null, so {"3":"x","7":null} yields {3:"x",
        // 7:null}.
        Map<Integer, String> flatten_metadata = parseMetadata(metadata);

        // location and geometry
        Projection projection = MapView.webMercatorProjection;
        JSONObject shape = data.getJSONObject("shape");
        double shape_lat = shape.getDouble("lat");

        double shape_lng = shape.getDouble("lng");

        boolean isTrap = false;
        try {
            // isTrap must be present and integer; 1 means true, and any other value means false. A
            // parse failure is rethrown to the caller.
            isTrap = data.getInt("isTrap") == 1;
        } catch (Exception e) {
            new StringBuilder().append("data:").append(data.toString());
            throw e;
        }

        // A null or absent editor_id leaves 0, which the counter check below compares against the
        // user id.
        int editorId = 0;
        if (!data.isNull("editor_id")) {
            editorId = data.getInt("editor_id");
        }

        String editorName = null;
        if (!data.isNull("editor_name")) {
            editorName = data.getString("editor_name");
        }

        int group_id = 0;

        // Presence is checked with has(), unlike the editor fields, so an explicit null value
        // reaches getInt and throws JSONException.
        if (data.has("group_id")) {
            group_id = data.getInt("group_id");
        }


        if (data.has("zoom_level_icon_visibility")) {
            data.getInt("zoom_level_icon_visibility");
        }
        if (data.has("zoom_level_text_visibility")) {
            data.getInt("zoom_level_text_visibility");
        }
        if (data.has("title_id")) {
            data.getInt("title_id");
        }

        String shapeString = null;
        // optString gives "" for a missing type, so only an explicit "point" type in any letter
        // case skips loading the shp geometry. A missing shp also gives "".
        if (!data.optString("type").toLowerCase().equals("point")) {
            shapeString = data.getJSONObject("shape").optString("shp");
        }

        try {
            // MapPos takes x first, so longitude precedes latitude here.
            MapPos webPosition = projection.fromWgs84(new MapPos(shape_lng, shape_lat));
            store.saveOrUpdatePointWithGeometry(webPosition, shapeString, layer_id, checkContent, player_id, player_name, server_id, version, editorId, editorName, group_id, flatten_metadata, isTrap);
            // The counter counts only content made by others. For example, with editorId 0,
            // player_id 0 and user id 5, the value goes up by one; if either id is 5, it does not.
            if (checkContent) {
                int userId = UserProfile.getInstance(context).getPlayerId();
                if (editorId != userId && player_id != userId) {
                    // The lock is static, so every handler instance serializes the read and
                    // increment of the counter. Two concurrent saves could otherwise read the same
                    // count and lose an increment.
                    synchronized (lock) {
                        int count = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getInt("Validation_count", 0);
                        context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putInt("Validation_count", ++count).apply();
                    }
                }
            }
        } catch (SQLException e) {
            new StringBuilder().append("server_id:").append(server_id);
            e.printStackTrace();
        }

    }

    /**
     * Every key must parse as an integer, or Integer.valueOf throws NumberFormatException. Values
     * that are JSON null are stored as null rather than as text.
     */
    public final Map<Integer, String> parseMetadata(JSONObject metadata) throws JSONException {
        Map<Integer, String> flatten_metadata = new HashMap<>();

        Iterator<String> iter = metadata.keys();
        while (iter.hasNext()) {
            String metaKey = iter.next();
            if (metadata.isNull(metaKey)) {
                flatten_metadata.put(Integer.valueOf(metaKey), null);
            } else {
                flatten_metadata.put(Integer.valueOf(metaKey), metadata.getString(metaKey));
            }
        }
        return flatten_metadata;
    }

    /**
     * A lock object which needs to be locked for validation count updates
     */
    public static final Object lock = new Object();
}
