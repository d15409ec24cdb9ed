/*
 * Builds map-library styles from JSON style strings and loads layer icons, names, styles and
 * single features from the local database's layers table and points view. Icons pass through two
 * caches: the in-memory iconCache keyed by layer, then PNG files under the app cache directory,
 * before the bundled assets are read. Layer names are memoised in nameCache. The static showIds
 * flag changes what readPoint writes into a feature's details. addElements uses a style made by
 * createLineStyle or createPolygonStyle to turn a JTS geometry into tagged vector elements.
 */
package app.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.rallevia.core.MapPos;
import com.rallevia.core.Variant;
import com.rallevia.geometry.LineGeometry;
import com.rallevia.geometry.PolygonGeometry;
import com.rallevia.styles.LineStyle;
import com.rallevia.styles.LineStyleBuilder;
import com.rallevia.styles.MarkerStyle;
import com.rallevia.styles.MarkerStyleBuilder;
import com.rallevia.styles.PolygonStyle;
import com.rallevia.styles.PolygonStyleBuilder;
import com.rallevia.styles.Style;
import com.rallevia.styles.TextStyle;
import com.rallevia.styles.TextStyleBuilder;
import com.rallevia.vectorelements.Line;
import com.rallevia.vectorelements.Polygon;
import com.rallevia.vectorelements.VectorElement;
import com.rallevia.vectorelements.VectorElementVector;
import com.vividsolutions.jts.geom.Geometry;

import app.feature.MapFeature;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.map.tools.GeoType;

import app.util2.BitmapHelper;
import app.util2.MapLayers;
import app.image.BitmapUtils2;
import androidx.core.graphics.ColorUtils;
import com.google.common.base.CharMatcher;
import database.DatabaseHelper;

public class LayerStyles {
    /**
     * Holds at most 50 drawables, because LruCache counts each entry as one unless sizeOf is
     * overridden. Keys are layer names, not icon file names.
     */
    public static final LruCache<String, BitmapDrawable> iconCache = new LruCache<>(50);
    /**
     * Memoises names read from the database in getLayerName; the two fixed names returned for
     * street, highway and alley are never stored here.
     */
    public static final HashMap<String, String> nameCache = new HashMap<>();
    /**
     * When true, readPoint adds the server id to every feature's details text.
     */
    public static boolean showIds = false;
    /**
     * The width is always read from the JSON, even for previews, so strokeWeight must be present
     * and numeric; it is halved, so "4" gives 2.0. A preview ignores the JSON colours and uses a
     * fixed blue at 0.6 opacity, which is alpha (int)(255*0.6) = 153.
     */
    public static LineStyle createLineStyle(String styleJson, boolean forPreview) throws JSONException {

        JSONObject jsonObject = new JSONObject(styleJson);
        float strokeWeight = (float) (Float.parseFloat(jsonObject.getString("strokeWeight")) * 0.5);

        double alpha = 0.6;
        int strokeColor = Color.parseColor("#0046f0");
        if (!forPreview) {
            strokeColor = Color.parseColor(jsonObject.getString("strokeColor"));
            alpha = jsonObject.getDouble("strokeOpacity");
        }
        strokeColor = ColorUtils.setAlphaComponent(strokeColor, (int) (255 * alpha));
        LineStyleBuilder builder = new LineStyleBuilder();
        builder.setColor(new com.rallevia.graphics.Color((strokeColor)));
        builder.setWidth(strokeWeight);
        return builder.buildStyle();
    }


    /**
     * The polygon's outline is built exactly as in createLineStyle. Preview alphas are 153 for the
     * stroke and (int)(255*0.3) = 76 for the fill. Outside preview, all four colour and opacity
     * keys must be present or a JSONException is thrown.
     */
    public static PolygonStyle createPolygonStyle(String styleJson, boolean forPreview) throws JSONException {

        JSONObject jsonObject = new JSONObject(styleJson);
        float strokeWeight = (float) (Float.parseFloat(jsonObject.getString("strokeWeight")) * 0.5);

        double strokeAlpha = 0.6;
        double fillAlpha = 0.3;
        int strokeColor = Color.parseColor("#0046f0");
        int polyColor = Color.parseColor("#0046f0");
        if (!forPreview) {
            strokeColor = Color.parseColor(jsonObject.getString("strokeColor"));
            polyColor = Color.parseColor(jsonObject.getString("fillColor"));
            strokeAlpha = jsonObject.getDouble("strokeOpacity");
            fillAlpha = jsonObject.getDouble("fillOpacity");
        }

        strokeColor = ColorUtils.setAlphaComponent(strokeColor, (int) (255 * strokeAlpha));
        polyColor = ColorUtils.setAlphaComponent(polyColor, (int) (255 * fillAlpha));
        LineStyleBuilder linBuilder = new LineStyleBuilder();
        linBuilder.setColor(new com.rallevia.graphics.Color((strokeColor)));
        linBuilder.setWidth(strokeWeight);

        LineStyle lineStyle = linBuilder.buildStyle();
        PolygonStyleBuilder builder = new PolygonStyleBuilder();
        builder.setLineStyle(lineStyle);
        builder.setColor(new com.rallevia.graphics.Color(polyColor));
        return builder.buildStyle();
    }

    /**
     * Reads the nested "text" object and returns null if it or its "fill" key is missing. The size
     * is taken from every digit in "font", joined together: "bold 18px" gives 18, then 18*2/3 =
     * 12. A font string with no digits fails to parse, so 12 is used, which becomes 8. Results
     * below 6 are raised to 6; for example "9px" gives 6.
     */
    public static TextStyle createTextStyle(String nameStyleJson) {
        try {
            JSONObject textObject = new JSONObject(nameStyleJson).getJSONObject("text");
            int fillColor = Color.parseColor(textObject.getString("fill"));
            float fontSize;
            try {
                fontSize = Float.parseFloat(CharMatcher.inRange('0', '9').retainFrom(textObject.getString("font")));
            } catch (Throwable t) {
                fontSize = 12;
            }
            // Two thirds of the parsed size; the style is built with DPI scaling off.
            fontSize = fontSize * 2.0F / 3.0F;
            if (fontSize < 6)
                fontSize = 6;
            TextStyleBuilder textStyleBuilder = new TextStyleBuilder();
            textStyleBuilder.setColor(new com.rallevia.graphics.Color(fillColor));
            // Colour 0 has alpha 0, so the background, border and stroke are fully transparent and
            // only the text fill shows.
            textStyleBuilder.setBackgroundColor(new com.rallevia.graphics.Color(0));
            textStyleBuilder.setBorderColor(new com.rallevia.graphics.Color(0));
            textStyleBuilder.setStrokeColor(new com.rallevia.graphics.Color(0));
            textStyleBuilder.setFontSize(fontSize);
            textStyleBuilder.setAnchorPoint(0, 0);
            textStyleBuilder.setScaleWithDPI(false);
            return textStyleBuilder.buildStyle();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Looks up a layers row by its table column and returns the icon column of the first row. SQL
     * errors are passed to the caller; loadIcon catches them and returns null.
     */
    public static String queryLayerIcon(Context context, String layer) throws java.sql.SQLException {
        Connection connection = DatabaseHelper.getConnection(context);
        String selectLayerSql = "SELECT * from layers WHERE `table` = ?";
        PreparedStatement statement = connection.prepareStatement(selectLayerSql);
        statement.setString(1, layer.trim());
        ResultSet result = statement.executeQuery();
        result.next();
        String icon = result.getString("icon");
        result.close();
        return icon;
    }

    /**
     * Resolves a drawable in three steps: iconCache by layer name, then cacheDir/icons/<icon>.png
     * on disk, then the bundled asset, which is copied to disk for next time. Fixed layer names
     * use their own name as the icon name, and "empty" and "empty-small" map to marker icons. Any
     * other name is resolved through the database. Any exception, including a failed lookup, gives
     * null.
     */
    public static Drawable loadIcon(Context context, String layer) {
        try {
            if (layer == null) {
                return null;
            }
            BitmapDrawable cached = iconCache.get(layer);
            if (cached != null) {
                return cached;
            }



            String iconName = layer;
            switch (layer) {
                case "square":
                case "highway":
                case "boulevard":
                case "alley":
                case "area":
                case "home":
                case "work":
                case "other":
                case "bus":
                case "street":
                case "busstations":
                    break;
                case "empty":
                    iconName = "marker";
                    break;
                case "empty-small":
                    iconName = "marker-small";
                    break;
                default:
                    iconName = queryLayerIcon(context, layer);
                    break;

            }


            File cacheDir = context.getCacheDir();
            String filePath = cacheDir + "/icons/";
            File file = new File(filePath + iconName + ".png");
            // When no cached file exists, the asset is decoded once and then written to the cache
            // directory. After that, the file branch below is taken.
            if (!file.exists()) {
                InputStream bmp;
                try {
                    bmp = context.getAssets().open("icons/" + iconName + ".png");

                } catch (Exception e) {
                    e.printStackTrace();
                    // A missing asset falls back to the generic marker. The bitmap is still saved
                    // under the requested icon name, so the fallback image is what later calls
                    // read from disk.
                    bmp = context.getAssets().open("icons/marker.png");

                }

                Bitmap b = BitmapFactory.decodeStream(bmp);
                BitmapHelper.saveBitmapToDir(b, filePath, iconName);
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), b);
                // The drawable is stored under the layer name, so later calls skip both the
                // database and the disk.
                iconCache.put(layer, drawable);
                return drawable;
            } else {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(filePath + iconName + ".png"));
                iconCache.put(layer, drawable);
                return drawable;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns a cached name if there is one, then a fixed label for street, highway or alley, and
     * otherwise the name column of the matching layers row. An SQL error gives "".
     */
    public static String getLayerName(Context context, String layer) {

        String cached = nameCache.get(layer);
        if (cached != null) {
            return cached;
        }

        // These names are answered without a database query and are not stored in nameCache.
        if (layer.equals("street") || layer.equals("highway")) {
            return "معابر";
        } else if (layer.equals("alley")) {
            return "\u0645\u062d\u062f\u0648\u062f\u0647\u0627";
        }

        try {
            Connection connection = DatabaseHelper.getConnection(context);
            String selectLayerSql = "SELECT * from layers WHERE `table` = ?";
            PreparedStatement statement = connection.prepareStatement(selectLayerSql);
            statement.setString(1, layer.trim());
            ResultSet result = statement.executeQuery();
            result.next();
            if (result.isAfterLast()) {
                return "";
            }
            String name = result.getString(result.findColumn("name"));
            nameCache.put(layer, name);
            return name;
        } catch (SQLException e) {
            e.printStackTrace();
            return "";
        }


    }


    /**
     * Returns the style column of the first layers row whose table matches the trimmed name. It
     * returns null when there is no row or when a SQL error occurs.
     */
    public static String getLayerStyle(Context context, String layer) {

        PreparedStatement statement = null;
        try {
            statement = DatabaseHelper.getConnection(context).prepareStatement("SELECT style FROM layers Where `table`=? limit 1");
            statement.setString(1, layer.trim());
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            }
            return null;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Selects one row of VIEW_POINTS_DATA by local id and turns it into a feature with readPoint.
     * Returns null when no row matches or the query fails.
     */
    public static MapFeature getPointById(Context context, int point) {
        try {

            String sql = "         SELECT ID," +
                    "         ST_X(ST_CENTROID(GEOMETRY)) as X," +
                    "        ST_Y(ST_CENTROID(GEOMETRY)) as Y," +
                    "        LOWER(ST_GEOMETRYTYPE(GEOMETRY)) AS geo_type, " +
                    "        GEOMETRY AS geom, " +
                    "        TYPE," +
                    "        NAME," +
                    "        TITLE," +
                    "        DESCRIPTION," +
                    "        PLAYER_ID," +
                    "        PLAYER_NAME," +
                    "        EDITOR_ID," +
                    "        EDITOR_NAME," +
                    "        IS_TRANSPARENT," +
                    "        SERVER_ID," +
                    "        `GROUP`," +
                    "        is_validate," +
                    "        layer_id, " +
                    "        style " +
                    " FROM VIEW_POINTS_DATA   WHERE id=?";


            // Wrapping the connection lets the result set be unwrapped to SpatialResultSet, which
            // readPoint needs in order to read the geometry column as a JTS Geometry.
            Connection connection = DatabaseHelper.getConnection(context);
            connection = SFSUtilities.wrapConnection(connection);
            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setInt(1, point);

            ResultSet rs = statement.executeQuery();

            return readPoint(rs.unwrap(SpatialResultSet.class));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same query and conversion as getPointById, but filtered on server_id. If several rows share
     * it, only the first is read.
     */
    public static MapFeature getPointByServerId(Context context, int serverId) {

        try {
            String sql = "         SELECT ID," +
                    "         ST_X(ST_CENTROID(GEOMETRY)) as X," +
                    "        ST_Y(ST_CENTROID(GEOMETRY)) as Y," +
                    "        LOWER(ST_GEOMETRYTYPE(GEOMETRY)) AS geo_type, " +
                    "        GEOMETRY AS geom, " +
                    "        TYPE," +
                    "        NAME," +
                    "        TITLE," +
                    "        DESCRIPTION," +
                    "        PLAYER_ID," +
                    "        PLAYER_NAME," +
                    "        EDITOR_ID," +
                    "        EDITOR_NAME," +
                    "        IS_TRANSPARENT," +
                    "        SERVER_ID," +
                    "        `GROUP`," +
                    "        is_validate," +
                    "        layer_id, " +
                    "        style " +
                    " FROM VIEW_POINTS_DATA   WHERE server_id=?";


            Connection connection = DatabaseHelper.getConnection(context);
            connection = SFSUtilities.wrapConnection(connection);
            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setInt(1, serverId);

            ResultSet rs = statement.executeQuery();

            return readPoint(rs.unwrap(SpatialResultSet.class));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads only the current next row; the caller's queries return at most one row anyway. X and Y
     * are the centroid of the geometry, so a line or polygon still gets one anchor position.
     */
    public static MapFeature readPoint(SpatialResultSet spatialResultSet) throws SQLException {
        if (spatialResultSet.next()) {
            MapPos loc = new MapPos(spatialResultSet.getDouble("X"), spatialResultSet.getDouble("Y"));
            String pointType = spatialResultSet.getString("TYPE");
            String name = spatialResultSet.getString("NAME");
            String shortName = spatialResultSet.getString("TITLE");
            String details = spatialResultSet.getString("DESCRIPTION");
            int playerId = spatialResultSet.getInt("player_id");
            String playerName = spatialResultSet.getString("player_name");
            int editorId = spatialResultSet.getInt("editor_id");
            String editorName = spatialResultSet.getString("editor_name");
            boolean isBig = spatialResultSet.getBoolean("is_transparent");
            int serverId = spatialResultSet.getInt("server_id");
            // This reads the column aliased from `GROUP` in the query.
            int groupId = spatialResultSet.getInt("group");
            int layerId = spatialResultSet.getInt("layer_id");
            boolean isFav = spatialResultSet.getInt("is_validate")==1;
            String style = spatialResultSet.getString("style");
            // The no-argument form reads the first geometry column, which in these queries is
            // geom; X and Y are plain doubles.
            Geometry geom = spatialResultSet.getGeometry();
            String geoTypeTxt = spatialResultSet.getString("geo_type");
            GeoType geoType = GeoType.Point;
            // geo_type comes lowercased from the query, so "linestring" and "multilinestring"
            // match "line" and "multipolygon" matches "polygon". Any other type stays Point.
            if (geoTypeTxt.contains("line")) {
                geoType = GeoType.Line;
            } else if (geoTypeTxt.contains("polygon")) {
                geoType = GeoType.Polygon;
            }

            if (showIds) {
                // A null description is replaced by an empty string, so the id label can be
                // appended to it.
                if (details == null) {
                    details = "";
                }
                details += "\nشناسه:" + serverId;
            }

            // The TITLE column becomes the feature's title argument; NAME is stored separately
            // through setNote below.
            MapFeature feature = new MapFeature(spatialResultSet.getInt("id"), loc, geoType, (Geometry) geom, style, shortName, details, pointType, null);

            // The remaining columns are stored through setters with unrelated names: player_id
            // goes to sequence, player_name to phone, editor_id to kind, editor_name to label,
            // is_transparent to emphasized, is_validate == 1 to hidden, and server_id to rank.
            feature.setSequence(playerId);
            feature.setPhone(playerName);
            feature.setKind(editorId);
            feature.setLabel(editorName);
            feature.setEmphasized(isBig);
            feature.setHidden(isFav);
            feature.setRank(serverId);
            feature.setGroupId(groupId);
            feature.setNote(name);
            feature.setLayerId(layerId);

            return feature;
        }


        return null;
    }


    /**
     * Looks up the title by numeric id. It returns "" when there is no row or on any error; a null
     * layerId fails on unboxing and is caught the same way.
     */
    public static String getLayerTitle(Context context, Integer layerId) {
        try {
            PreparedStatement statement = DatabaseHelper.getConnection(context).prepareStatement("SELECT title FROM layers WHERE id=?");
            statement.setInt(1, layerId);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getString(1);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return "";

    }

    /**
     * Converts a resource drawable to an Android bitmap and then to the map library's bitmap type.
     * The marker is kept visible when it overlaps others, is placed with priority 2, and is tinted
     * white.
     */
    public static MarkerStyle createMarkerStyle(Resources res,int resId, float size) {
        Drawable d = res.getDrawable(resId);
        Bitmap b = BitmapUtils2.drawableToBitmap(d);
        com.rallevia.graphics.Bitmap bitmap = BitmapHelper.toCartoBitmap(b);
        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setBitmap(bitmap);
        markerStyleBuilder.setSize(size);
        markerStyleBuilder.setHideIfOverlapped(false);
        markerStyleBuilder.setPlacementPriority(2);
        markerStyleBuilder.setColor(new com.rallevia.graphics.Color(Color.WHITE));
        return markerStyleBuilder.buildStyle();
    }

    /**
     * True only if a layers row for this table has a style that is neither null nor empty. SQL
     * errors give false.
     */
    public static boolean hasLayerStyle(Context context, String layer) {

        PreparedStatement statement = null;
        try {
            statement = DatabaseHelper.getConnection(context).prepareStatement("SELECT * FROM layers Where `table`=? and style is not null and style != '' limit 1");
            statement.setString(1, layer.trim());
            ResultSet rs = statement.executeQuery();
            return rs.next();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Splits geom into its line or polygon parts and adds one element per part, tagged with
     * data_id and the raw style JSON so the feature and its style can be recovered from the
     * element. Any geoType other than Line is treated as a polygon. carStyle must be the matching
     * LineStyle or PolygonStyle, or the cast fails.
     */
    public static void addElements(VectorElementVector elements, GeoType geoType, Geometry geom, int id, Style carStyle, String styleJson) {
        List<?> builtGeometries = geoType == GeoType.Line ? MapLayers.toLineGeometries(geom) : MapLayers.toPolygonGeometries(geom);
        for (Object builtGeometry : builtGeometries) {
            VectorElement mapElement = geoType == GeoType.Line ? new Line((LineGeometry) builtGeometry, (LineStyle) carStyle) : new Polygon((PolygonGeometry) builtGeometry, (PolygonStyle) carStyle);
            mapElement.setMetaDataElement("data_id", new Variant(id));
            mapElement.setMetaDataElement("style", new Variant(styleJson));
            elements.add(mapElement);
        }
    }
}
