/*
 * Loads one layer's features from a spatial JDBC database on background AsyncTasks and adds them
 * to this marker layer, then reacts to clicks on them. Point layers go through PointLoader, which
 * builds one marker per row and asks resolveRowStyle for its style. Every other geometry type goes
 * through ElementLoader, which builds lines, polygons or text labels from the layer's style JSON.
 * Clicked lines and polygons are tracked in a static selection shared by all instances and redrawn
 * highlighted, while tagged markers are handed to the subclass. buildMarkerStyle must run before
 * any point row is styled.
 */
package app.layers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.rallevia.core.MapPos;
import com.rallevia.datasources.LocalSpatialIndexType;
import com.rallevia.graphics.Color;
import com.rallevia.styles.MarkerStyle;
import com.rallevia.styles.MarkerStyleBuilder;
import com.rallevia.styles.Style;
import com.rallevia.styles.TextStyle;
import com.rallevia.vectorelements.Line;
import com.rallevia.vectorelements.Marker;
import com.rallevia.vectorelements.Polygon;
import com.rallevia.vectorelements.Text;
import com.rallevia.vectorelements.VectorElement;
import com.rallevia.vectorelements.VectorElementVector;
import com.vividsolutions.jts.geom.Geometry;

import app.map.overlay.DbMarkerItem;
import app.map.overlay.MarkerLayer;
import app.map.overlay.VectorElementFilter;
import app.data.LayerStyles;
import app.util2.BitmapHelper;
import app.util2.StringUtils;
import app.image.BitmapUtils2;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.map.tools.GeoType;

public abstract class GeoTypeOverlay extends MarkerLayer implements VectorElementFilter {
    /**
     * Must be an Activity for accept and a MainActivity2 for openElementDetails, because both cast
     * it.
     */
    public final Context context;

    /**
     * Both are filled by buildMarkerStyle and read by resolveRowStyle; they stay null for
     * non-point layers.
     */
    public MarkerStyle transparentStyle;
    public MarkerStyleBuilder styleBuilder;

    /**
     * Static, so one selection is shared by every overlay instance; selecting in one layer resets
     * the highlight set by another.
     */
    public static VectorElement selectedElement;

    public abstract boolean onMarkerSelected(DbMarkerItem clickedItem);

    /**
     * Rebuilds the selected element's style from its "style" metadata, with or without the
     * highlight. Markers are left alone, and any failure, including the null access before
     * anything is selected, is swallowed, making the call a no-op.
     */
    public static void refreshSelectionStyle(boolean isSelected) {
        try {
            String style = selectedElement.getMetaDataElement("style").getString();
            if (selectedElement instanceof Line) {
                ((Line) selectedElement).setStyle(LayerStyles.createLineStyle(style, isSelected));
            } else if (selectedElement instanceof Polygon) {
                ((Polygon) selectedElement).setStyle(LayerStyles.createPolygonStyle(style, isSelected));
            }
        } catch (Throwable e) {
        }
    }

    public GeoTypeOverlay(Context context, String tableName, GeoType geoType, Drawable pinDrawable, Connection conn, int dbVersion, boolean labeled) {


        // Uses a KD-tree spatial index for the elements loaded below.
        super(MapView.webMercatorProjection, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);

        this.context = context;
        String geoStyle = LayerStyles.getLayerStyle(context, tableName);

        // Loaders call addAll straight from doInBackground, so elements are added on the
        // background thread.
        ElementLoader.LoadedListener listener = this::addAll;

        try {
            if (geoType == GeoType.Point) {
                // A point layer with no pin drawable, or one that cannot become a bitmap, loads
                // nothing.
                if (pinDrawable != null) {
                    Bitmap bitmap = BitmapUtils2.drawableToBitmap(pinDrawable);
                    if (bitmap != null) {
                        // Must run before the loader starts, since resolveRowStyle reads
                        // transparentStyle and styleBuilder for every row.
                        buildMarkerStyle(bitmap);
                        // Arguments to execute must come in the order PointLoader.doInBackground
                        // casts them: connection, table name, database version.
                        new PointLoader(new PointLoader.PointLoaderListener() {
                            @Override
                            public void onElementsLoaded(VectorElementVector elements) {
                                addAll(elements);
                            }

                            @Override
                            public MarkerStyle resolveRowStyle(final ResultSet res, final int pointID, final int isTransparentIndex) throws SQLException {
                                return GeoTypeOverlay.this.resolveRowStyle(res, pointID, isTransparentIndex);
                            }
                        }).execute(conn, tableName, dbVersion);
                    }
                }
            } else {
                // Argument order must match ElementLoader.doInBackground: connection, table name,
                // geometry type, style JSON, labeled flag.
                new ElementLoader(listener).execute(conn, tableName, geoType, geoStyle, labeled);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean accept(VectorElement element) {
        // Clears the previous highlight first, whatever kind of element was clicked.
        refreshSelectionStyle(false);
        if (element instanceof Marker) {
            // Only markers tagged with class name "OverlayItemDb" are passed on, and the
            // subclass's answer becomes the return value.
            if ("OverlayItemDb".equals(element.getMetaDataElement("__class_name").getString()))
                return onMarkerSelected(new DbMarkerItem((Marker) element));
        } else if (element instanceof Line || element instanceof Polygon) {
            ((Activity) context).runOnUiThread(() -> openElementDetails(element));
            // Remembered after the details request is posted to the UI thread, then redrawn with
            // the highlighted style.
            selectedElement = element;
            refreshSelectionStyle(true);
        }

        // Lines, polygons and untagged markers always return false.
        return false;
    }

    private void openElementDetails(VectorElement element) {
        // The "data_id" metadata is read as a long and narrowed to int for the detail screen.
        int id = (int) element.getMetaDataElement("data_id").getLong();
        ((MainActivity2) context).showPointDetail(id, false);
    }

    public MarkerStyle resolveRowStyle(final ResultSet res, final int pointID, final int isTransparentIndex) throws SQLException {

        // An index of -1 means the result set has no is_transparent column, so the row is drawn
        // normally.
        boolean isTransparent = isTransparentIndex != -1 && res.getInt(isTransparentIndex) != 0;
        if (isTransparent) {
            return transparentStyle;
        }

        // Mutates the shared builder per row, giving a smaller ID a larger priority value: ID 5
        // gets -5 and ID 12 gets -12. Bitmap, size and overlap settings carry over from
        // buildMarkerStyle.
        styleBuilder.setPlacementPriority(-pointID);
        return styleBuilder.buildStyle();
    }


    public void buildMarkerStyle(Bitmap bitmap) {
        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setBitmap(BitmapHelper.toCartoBitmap(bitmap));
        // Size 15 with overlap hiding off, so markers stay drawn even when pins collide.
        markerStyleBuilder.setSize(15);
        markerStyleBuilder.setHideIfOverlapped(false);
        // The transparent style is built first, while the colour is white at alpha 100 of 255.
        markerStyleBuilder.setColor(new Color((short) 255, (short) 255, (short) 255, (short) 100));

        transparentStyle = markerStyleBuilder.buildStyle();

        // The same builder is then switched to opaque white and kept for resolveRowStyle, so the
        // order of these two builds matters.
        markerStyleBuilder.setColor(new Color(0xffffffff));
        this.styleBuilder = markerStyleBuilder;
    }

    // Doubles single quotes so the value stays inside its SQL string literal.
    private static String quoteSql(String value) {
        // Null input returns null.
        return value == null ? null : value.replace("'", "''");
    }

    // Looks the table up in the database metadata and returns its quoted identifier.
    private static String resolveTableIdentifier(Connection conn, String tableName) throws SQLException {
        // Scans every table in the catalogue and compares names ignoring case; the first match
        // wins.
        ResultSet tables = conn.getMetaData().getTables(null, null, null, null);
        try {
            while (tables.next()) {
                String name = tables.getString("TABLE_NAME");
                if (name != null && name.equalsIgnoreCase(tableName)) {
                    // Embedded double quotes are doubled so the name stays one quoted identifier:
                    // a"b becomes "a""b".
                    return "\"" + name.replace("\"", "\"\"") + "\"";
                }
            }
        } finally {
            tables.close();
        }
        // PointLoader catches this SQLException and falls back to the shared points table.
        throw new SQLException("Table not found: " + tableName);
    }


    /**
     * Builds line, polygon or label elements for one layer off the UI thread and hands them to the
     * listener in one batch.
     */
    public static class ElementLoader extends AsyncTask<Object, Void, Void> {
        public LoadedListener listener;

        public ElementLoader(LoadedListener listener) {
            this.listener = listener;
        }

        @Override
        public Void doInBackground(Object... params) {
            try {
                final Connection conn = (Connection) params[0];
                final String tableName = (String) params[1];
                final GeoType geoType = (GeoType) params[2];
                final String geoStyle = (String) params[3];
                final boolean labeled = (boolean) params[4];

                Style lineOrLineStyle;
                // Only Line gets a line style; every other geometry type is styled as a polygon.
                if (geoType == GeoType.Line)
                    lineOrLineStyle = LayerStyles.createLineStyle(geoStyle, false);
                else
                    lineOrLineStyle = LayerStyles.createPolygonStyle(geoStyle, false);

                TextStyle textStyle = LayerStyles.createTextStyle(geoStyle);

                // Starts empty. It becomes the JSON text.field value, or null when that value is
                // empty, and stays empty if parsing fails.
                String LabelField = "";
                if (textStyle != null && labeled) {
                    try {
                        LabelField = new JSONObject(geoStyle).getJSONObject("text").getString("field");
                        if (LabelField.length() == 0)
                            LabelField = null;
                    } catch (Throwable e) {
                    }
                }

                SpatialResultSet spatialResultSet = null;
                try {

                    final Statement st = conn.createStatement();
                    // Unlabeled layers always get the geometry query; labeled ones get the label
                    // query for LabelField.
                    String sqlStr = buildQuery(tableName, labeled ? LabelField : null);
                    spatialResultSet = st.executeQuery(sqlStr).unwrap(SpatialResultSet.class);

                    spatialResultSet.beforeFirst();
                } catch (Exception e) {
                    // A failed query leaves spatialResultSet null, so nothing is delivered to the
                    // listener.
                    e.printStackTrace();
                }

                // An empty result also skips the listener call; next() here moves onto the first
                // row for the do-while loop.
                if (spatialResultSet != null && spatialResultSet.next()) {

                    final VectorElementVector elements = new VectorElementVector();

                    do {
                        if (!labeled) {
                            // getGeometry with no column name reads the first geometry column of
                            // the row.
                            Geometry geom = spatialResultSet.getGeometry();
                            int pointId = spatialResultSet.getInt("id");

                            LayerStyles.addElements(elements, geoType, geom, pointId, lineOrLineStyle, geoStyle);

                        } else if (textStyle != null) {

                            // Labels are placed at the X and Y the label query computes. A labeled
                            // layer without a text style adds nothing for its rows.
                            final MapPos mapPos = new MapPos(
                                    spatialResultSet.getDouble("X"),
                                    spatialResultSet.getDouble("Y"));

                            elements.add(new Text(
                                    mapPos,
                                    textStyle,
                                    StringUtils.normalizeText(spatialResultSet.getString("text"))
                            ));
                        }
                    } while (spatialResultSet.next());

                    // Called on the background thread with all rows' elements together.
                    listener.onElementsLoaded(elements);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * A null labelField gives the geometry query: id and geometry of the layer's points that
         * are neither traps nor transparent. Otherwise each metadata value for that field is
         * joined to its point and to an anchor on the shape.
         */
        public final String buildQuery(String tableName, String labelField) {
            if (labelField == null) {
                return "select P.ID as id, GEOMETRY as geom " +
                        "from POINTS P " +
                        " left join LAYERS L on L.ID = P.LAYER_ID " +
                        "where L.`table` = '" + quoteSql(tableName) + "' " +
                        "  and P.IS_TRAP = 0 " +
                        "  and P.IS_TRANSPARENT = 0";
            } else {
                // The anchor is the centroid when the geometry contains it, else
                // ST_POINTONSURFACE, so a label on a C-shaped polygon still sits on the shape. The
                // aliases match the column names read in doInBackground.
                return "SELECT M.VALUE AS TEXT, ST_X(CENTER.GEOM) AS X, ST_Y(CENTER.GEOM) AS Y, P.ID AS ID, GEOMETRY AS GEOM " +
                        " FROM METADATA M " +
                        " LEFT JOIN POINTS P ON P.ID = M.POINT_ID " +
                        " LEFT JOIN (SELECT ID, " +
                        " CASE " +
                        " WHEN (ST_CONTAINS(GEOMETRY, ST_CENTROID(GEOMETRY))) IS TRUE THEN ST_CENTROID(GEOMETRY) " +
                        " ELSE ST_POINTONSURFACE(GEOMETRY) END AS GEOM " +
                        " FROM POINTS) CENTER ON P.ID = CENTER.ID " +
                        "WHERE P.IS_TRAP = 0 " +
                        "  AND P.IS_TRANSPARENT = 0 " +
                        "  AND M.DIC_ID = (SELECT ID " +
                        "  FROM METADATA_DIC MD " +
                        " WHERE MD.FIELDNAME = '" + quoteSql(labelField) + "' " +
                        "   AND LAYER_ID = (SELECT ID FROM LAYERS L WHERE L.TABLE = '" + quoteSql(tableName) + "' LIMIT 1) " +
                        "   LIMIT 1)";
            }
        }

        public interface LoadedListener {
            void onElementsLoaded(VectorElementVector elements);

        }

    }

    /**
     * Loads point markers for one layer in the background, asking the listener for each row's
     * style.
     */
    public static class PointLoader extends AsyncTask<Object, Void, Void> {

        public PointLoaderListener listener;

        public PointLoader(PointLoaderListener pointLoaderListener) {
            this.listener = pointLoaderListener;
        }

        @Override
        public Void doInBackground(Object... params) {
            try {
                final Connection conn = (Connection) params[0];
                final String tableName = (String) params[1];
                final int dbVersion = (int) params[2];
                String sql;
                ResultSet res = null;
                // Set when the dedicated-table query fails with an SQLException, including when
                // resolveTableIdentifier finds no such table.
                boolean useLayerQuery = false;
                try {
                    final Statement st = conn.createStatement();
                    sql = "SELECT *,ST_X(GEOMETRY) as x ,ST_Y(GEOMETRY) as y from " + resolveTableIdentifier(conn, tableName);
                    res = st.executeQuery(sql);

                } catch (java.sql.SQLException e) {
                    // Fall back to the layer's rows in the shared points table
                    useLayerQuery = true;
                } catch (Exception e) {
                    // Any other failure leaves res null and skips the fallback, so nothing loads.
                    e.printStackTrace();
                }
                if (useLayerQuery)
                    try {
                        final Statement st = conn.createStatement();
                        // Above version 1, transparent points are kept and styled through
                        // resolveRowStyle; version 1 and below drop them in the query.
                        if (dbVersion > 1) {
                            sql = "SELECT points.*,ST_X(GEOMETRY) as x ,ST_Y(GEOMETRY) as y from points join layers on(points.layer_id=layers.id) " +
                                    "where layers.`table`='" + quoteSql(tableName) + "' and points.is_trap = 0";
                        } else
                            sql = "SELECT points.*,ST_X(GEOMETRY) as x ,ST_Y(GEOMETRY) as y from points join layers on(points.layer_id=layers.id) " +
                                    "where layers.`table`='" + quoteSql(tableName) + "' and points.is_transparent = 0 and points.is_trap = 0";
                        res = st.executeQuery(sql);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                // The first next() both checks for rows and moves onto the first one for the
                // do-while loop.
                if (res != null && res.next()) {
                    int isTransparentIndex = -1;
                    try {
                        // findColumn throws when the column is missing, and the index then stays
                        // -1.
                        isTransparentIndex = res.findColumn("is_transparent");
                    } catch (java.sql.SQLException e) {

                    }

                    final VectorElementVector elements = new VectorElementVector();
                    do {
                        final MapPos position = new MapPos(res.getDouble("X"), res.getDouble("Y"));

                        final int pointID = res.getInt("id");

                        DbMarkerItem item;
                        // The style comes from the listener, which for GeoTypeOverlay is
                        // resolveRowStyle.
                        item = new DbMarkerItem(pointID, position, listener.resolveRowStyle(res, pointID, isTransparentIndex));

                        elements.add(item.getMarker());
                    } while (res.next());

                    // Delivered on the background thread; an empty result never reaches this call.
                    listener.onElementsLoaded(elements);
                }

            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
            return null;
        }


        public interface PointLoaderListener {
            MarkerStyle resolveRowStyle(final ResultSet res, final int pointID, final int isTransparentIndex) throws SQLException;

            void onElementsLoaded(VectorElementVector elements);
        }


    }
}
