/*
 * Shows the points of one stored layer as markers. Each marker's icon colour comes from server
 * data, and for the airpollution type a number is drawn on it too. The constructor loads the icon
 * and starts LayerLoadTask. In the background the task clears this layer's online metadata and
 * reads point ids and coordinates from the local database. It styles each point from the last
 * response kept in shared preferences, falling back to grey, adds all markers at once and then
 * requests fresh data. saveLayerData stores that response, restyles the markers in place,
 * batch-inserts their metadata and notifies the data source. Server point ids are mapped to local
 * ids through the points table.
 */
package app.layers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.util.Pair;

import app.data.LayerStyles;
import app.map.overlay.MarkerLayer;
import app.map.overlay.VectorElementFilter;
import app.util.AppUtils;
import app.util2.BitmapHelper;
import app.util2.FontManager;
import app.util2.StringUtils;

import com.rallevia.core.MapPos;
import com.rallevia.core.Variant;
import com.rallevia.styles.MarkerStyle;
import com.rallevia.styles.MarkerStyleBuilder;
import com.rallevia.vectorelements.Marker;
import com.rallevia.vectorelements.VectorElement;
import com.rallevia.vectorelements.VectorElementVector;

import app.image.BitmapUtils2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;

import database.DatabaseHelper;

import api.ApiClient;

public class OnlineLayer extends MarkerLayer implements VectorElementFilter {

    public final int layerId;
    public final String layerType;
    public final Context context;
    public final Drawable icon;
    /**
     * Written to each marker and matched in accept, so a layer of one type claims only markers
     * carrying its own tag.
     */
    public final String classNameTag;

    /**
     * Holds up to five recoloured icon styles keyed by a colour string, and create runs on a cache
     * miss. Any key must be a colour that Color.parseColor accepts, or it throws
     * IllegalArgumentException.
     */
    public final LruCache<String, MarkerStyle> styleCache = new LruCache<String, MarkerStyle>(5) {
        @Override
        public MarkerStyle create(String key) {

            MarkerStyleBuilder builder = new MarkerStyleBuilder();
            builder.setSize(15f);
            int baseColor = Color.parseColor("#000000");
            int desColor = Color.parseColor(key);

            android.graphics.Bitmap bitmap = BitmapUtils2.drawableToBitmap(icon);
            // The icon is recoloured by passing black as the colour to replace and the key colour
            // as its substitute.
            Bitmap newBitmap = BitmapHelper.replaceColor(bitmap, baseColor, desColor);
            builder.setBitmap(BitmapHelper.toCartoBitmap(newBitmap));

            return builder.buildStyle();

        }
    };
    /**
     * The airpollution variant of styleCache, keyed by a colour and a label text. Pair equality
     * compares both parts, so each colour and value combination gets its own entry among the five.
     */
    public final LruCache<Pair<String, String>, MarkerStyle> pairStyleCache = new LruCache<Pair<String, String>, MarkerStyle>(5) {
        @Override
        public MarkerStyle create(Pair<String, String> key) {

            MarkerStyleBuilder builder = new MarkerStyleBuilder();
            builder.setSize(15f);
            int baseColor = Color.parseColor("#000000");
            int desColor = Color.parseColor(key.first);

            Bitmap bitmap = BitmapUtils2.drawableToBitmap(icon);
            Bitmap newBitmap = BitmapHelper.replaceColor(bitmap, baseColor, desColor);
            bitmap = Bitmap.createBitmap(newBitmap);

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            // SRC_IN with black draws the text in solid black, whatever colour the paint has.
            paint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
            paint.setAntiAlias(true);
            paint.setTypeface(FontManager.getInstance(context).getBoldTypeface());
            paint.setTextSize(32.0f);
            paint.setTextAlign(Paint.Align.CENTER);
            String text = key.second;
            // Only the integer part is drawn, so "57.8" becomes "57". The empty label used for the
            // grey default draws nothing.
            if (text.contains(".")) {
                text = text.substring(0, text.indexOf("."));
            }
            float x = bitmap.getWidth() / 2.0f;
            // Centres the text horizontally and puts its baseline about 69% of the way down the
            // icon. For example, a bitmap 100 pixels high gives y ≈ 68.97.
            float y = bitmap.getHeight() / 1.45f;
            canvas.drawText(text, x, y, paint);

            builder.setBitmap(BitmapHelper.toCartoBitmap(bitmap));

            return builder.buildStyle();

        }
    };

    /**
     * The icon is loaded before the task is started, as the styles the task builds draw it.
     */
    public OnlineLayer(Context context, int layerId, String layerType) {
        super(MapView.webMercatorProjection);
        this.context = context;
        this.layerId = layerId;
        this.layerType = layerType;
        // Set before the task starts, because doInBackground tags every marker with it.
        classNameTag = "LAYER_" + layerType;

        icon = LayerStyles.loadIcon(context, layerType);
        LayerLoadTask loadTask = new LayerLoadTask();
        // The task reads layerId and layerType, so both are assigned above.
        loadTask.execute();
    }

    /**
     * The id metadata holds the local point id written in doInBackground, not the server id.
     */
    private void openElementDetail(VectorElement element) {

        ((MainActivity2) context).showOnlinePointDetail(
                Integer.parseInt(element.getMetaDataElement("id").getString())
        );
    }


    /**
     * Runs the load on a background thread through AsyncTask. Every member reads the outer layer's
     * fields and context.
     */
    public class LayerLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Callback for fetchLayer. A JSONException stops saveLayerData part way. If res was
         * present, the response is already stored in preferences by then.
         */
        private void onResponse(JSONObject response) {
            try {
                saveLayerData(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        /**
         * Maps each server_id of this layer's points to its local id, which is the id the markers
         * carry. If server_id repeats, the later row wins. On an SQL failure the map is empty, so
         * no server data matches any marker.
         */
        public final Map<Integer, Integer> loadServerIdMap() {
            Map<Integer, Integer> serverIdMap = new HashMap<>();
            try {
                Connection db = DatabaseHelper.getConnection(context);
                PreparedStatement ps = db.prepareStatement("SELECT id,server_id from points WHERE layer_id=?");
                ps.setInt(1, layerId);
                ResultSet serverIdRs = ps.executeQuery();

                while (serverIdRs.next()) {
                    serverIdMap.put(serverIdRs.getInt("server_id"), serverIdRs.getInt("id"));
                }

                return serverIdMap;
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return new HashMap<>();
        }
        public final void deleteOldMetadata() {
            try {
                Connection db = DatabaseHelper.getConnection(context);
                // Removes stored metadata whose dictionary entry belongs to this layer with type
                // online, plus one fixed dictionary id.
                String query = "DELETE FROM metadata\n" +
                        "WHERE dic_id in(SELECT id from METADATA_DIC as mtd WHERE (LAYER_ID=?1 and mtd.type='online') or id=645) ";
                PreparedStatement deleteMetadata = db.prepareStatement(query);
                deleteMetadata.setInt(1, layerId);
                deleteMetadata.execute();

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public Void doInBackground(Void... voids) {

            SharedPreferences prefs = context.getSharedPreferences("NESHAN", 0);

            // Runs before the refresh, so the rows that saveLayerData inserts replace the previous
            // ones instead of adding to them.
            deleteOldMetadata();

            try {
                Connection db = DatabaseHelper.getConnection(context);
                PreparedStatement ps = db.prepareStatement("select points.id, ST_X(geometry) as x, ST_Y(geometry) as y  from points WHERE layer_id=?");
                ps.setInt(1, layerId);
                ResultSet rs = ps.executeQuery();
                VectorElementVector markers = new VectorElementVector();
                Map<Integer, JSONObject> dataMap = new HashMap<>();

                // The res object that saveLayerData saved last time. It colours the markers before
                // the network answer arrives.
                String onlineData = prefs.getString("online_layer_" + layerId, null);
                if (StringUtils.isNotEmpty(onlineData)) {
                    try {
                        JSONObject data = new JSONObject(onlineData);
                        JSONArray dataList = data.getJSONArray("data");

                        Map<Integer, Integer> serverIdMap = loadServerIdMap();
                        for (int i = 0; i < dataList.length(); i++) {
                            JSONObject item = dataList.getJSONObject(i);
                            // Entries whose point_id has no local point are dropped.
                            Integer id = serverIdMap.get(item.getInt("point_id"));
                            if (id != null) {
                                dataMap.put(id, item);
                            }
                        }

                    } catch (Exception err) {
                        // A parse failure leaves dataMap only partly filled. Markers without data
                        // keep the grey default.
                        err.printStackTrace();
                    }
                }

                while (rs.next()) {
                    MapPos pos = new MapPos(rs.getDouble("X"), rs.getDouble("Y"));

                    int pointId = rs.getInt("id");
                    MarkerStyle style;
                    // The grey default. Airpollution markers use the pair cache with an empty
                    // label, so no number is drawn.
                    if (!layerType.equals("airpollution")) {
                        style = styleCache.get("#898989");
                    } else {
                        Pair<String, String> pair = new Pair<>("#898989", "");
                        style = pairStyleCache.get(pair);
                    }
                    try {
                        JSONObject properties = dataMap.get(pointId);
                        if (properties != null) {
                            if (!layerType.equals("airpollution")) {
                                style = styleCache.get(properties.getString("color"));
                            } else {
                                Pair<String, String> pair = new Pair<>(properties.getString("color"), properties.getString("aqi"));
                                style = pairStyleCache.get(pair);
                            }
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    Marker marker = new Marker(pos, style);

                    marker.setMetaDataElement("__class_name", new Variant(classNameTag));
                    marker.setMetaDataElement("id", new Variant("" + pointId));
                    markers.add(marker);
                }

                // All markers go in as one batch after the loop, rather than one add call per
                // point.
                OnlineLayer.this.addAll(markers);

            } catch (SQLException e) {
                e.printStackTrace();
            }
            // The request is sent even when the local query failed, so saveLayerData still stores
            // the response for the next load.
            fetchLayer();
            return null;
        }
        public final Map<String, String> buildRequestParams() {
            Map<String, String> req_url_params = new HashMap<>();
            req_url_params.put("module", "NativeV5");
            req_url_params.put("method", "getOnlineLayer");
            req_url_params.put("id", "" + layerId);
            req_url_params.put("uuid", AppUtils.getLoginToken(context));
            req_url_params.put("resName","res");
            return req_url_params;
        }

        public final void saveLayerData(JSONObject response) throws JSONException {
            SharedPreferences prefs = context.getSharedPreferences("NESHAN", 0);
            SharedPreferences.Editor editor = prefs.edit();
            // Only the res object is cached, which is exactly what doInBackground reads back. The
            // time of this request is stored alongside it.
            editor.putString("online_layer_" + layerId, response.getJSONObject("res").toString());
            editor.putLong("online_layer_last_request_" + layerId, System.currentTimeMillis());
            editor.apply();

            JSONArray dataList = response.getJSONObject("res").getJSONArray("data");
            Map<Integer, JSONObject> dataMap = new HashMap<>();

            Map<Integer, Integer> serverIdMap = loadServerIdMap();
            for (int i = 0; i < dataList.length(); i++) {
                JSONObject item = dataList.getJSONObject(i);
                Integer id = serverIdMap.get(item.getInt("point_id"));
                if (id != null) {
                    dataMap.put(id, item);
                }
            }

            List<Object[]> metadataRows = new ArrayList<>();

            VectorElementVector all = OnlineLayer.this.getAll();

            // Restyles markers in place. Each marker's id metadata is the local point id, so it
            // keys directly into dataMap.
            for (int i = 0; i < all.size(); i++) {
                int id = Integer.parseInt(all.get(i).getMetaDataElement("id").getString());
                JSONObject properties = dataMap.get(id);
                if (properties != null) {
                    if (!layerType.equals("airpollution")) {
                        ((Marker) all.get(i)).setStyle(styleCache.get(properties.getString("color")));
                    } else {
                        Pair<String, String> pair = new Pair<>(properties.getString("color"), properties.getString("aqi"));
                        ((Marker) all.get(i)).setStyle(pairStyleCache.get(pair));
                    }
                    // Every key under metadata must be an integer dictionary id. Otherwise
                    // parseInt throws NumberFormatException, which is not caught by saveLayerData
                    // or onResponse.
                    collectMetadataValues(metadataRows, id, properties.getJSONObject("metadata"));
                }
            }

            // All rows go through one prepared statement as a batch, and a null value is bound as
            // SQL NULL.
            if (!metadataRows.isEmpty()) {
                try {
                    Connection db = DatabaseHelper.getConnection(context);
                    PreparedStatement insert = db.prepareStatement("insert into metadata (point_id,dic_id,value) values (?,?,?)");
                    for (Object[] row : metadataRows) {
                        insert.setInt(1, (Integer) row[0]);
                        insert.setInt(2, (Integer) row[1]);
                        if (row[2] == null) {
                            insert.setNull(3, Types.VARCHAR);
                        } else {
                            insert.setString(3, (String) row[2]);
                        }
                        insert.addBatch();
                    }
                    insert.executeBatch();

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // Runs even when no metadata was written, so the restyled markers are always reported
            // as changed.
            OnlineLayer.this.notifyElementsChanged();
        }
        /**
         * Turns each metadata entry into one row of {pointId, dictionary id, value or null}. For
         * example, {"12":"5"} for point 7 gives {7,12,"5"}.
         */
        private void collectMetadataValues(List<Object[]> rows, int pointId, JSONObject metadata) throws JSONException {
            Iterator<String> i = metadata.keys();
            while (i.hasNext()) {
                String key = i.next();
                String value = metadata.isNull(key) ? null : metadata.getString(key);
                rows.add(new Object[]{pointId, Integer.parseInt(key), value});
            }
        }
        public final void appendMetadataValues(StringBuilder query, int pointId, JSONObject metadata) throws JSONException {
            Iterator<String> i = metadata.keys();
            while (i.hasNext()) {
                String key = i.next();
                if (metadata.isNull(key)) {
                    query.append(String.format(Locale.US, "(%d,%d,NULL),\n", pointId, Integer.parseInt(key)));
                    continue;
                }
                query.append(String.format(Locale.US, "(%d,%d,'%s'),\n", pointId, Integer.parseInt(key), metadata.getString(key).replace("'", "''")));
            }
        }

        public final void fetchLayer() {
            LayerLoadTask that = this;
            ApiClient.request(that.buildRequestParams(), that::onResponse,
                    null);
        }
    }

    @Override
    public boolean accept(VectorElement element) {
        // Compared with the type-specific tag, so each layer claims only its own markers.
        if (classNameTag.equals(element.getMetaDataElement("__class_name").getString())) {

            OnlineLayer that = this;
            ((MainActivity2) context).runOnUiThread(() -> that.openElementDetail(element));

            return true;
        }
        return false;
    }
}
