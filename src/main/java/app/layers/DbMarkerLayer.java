/*
 * Loads one numbered group of stations and routes from a spatial database and draws them on the
 * map as icon markers and coloured lines. The constructor takes a numeric key from the feature's
 * name, stores the table and column names, and then starts a background loader. The loader queries
 * the station table first and adds one marker per row. It then queries the line table, flattens
 * each row's geometry into simple lines and adds them in a translucent version of the row's
 * colour. An SQL error stops loading, but elements already added stay on the layer.
 */
package app.layers;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;

import com.rallevia.core.MapPos;
import com.rallevia.core.MapPosVector;
import com.rallevia.geometry.LineGeometry;
import com.rallevia.graphics.Bitmap;
import com.rallevia.styles.LineJoinType;
import com.rallevia.styles.LineStyleBuilder;
import com.rallevia.styles.MarkerStyle;
import com.rallevia.styles.MarkerStyleBuilder;
import com.rallevia.utils.BitmapUtils;
import com.rallevia.vectorelements.Line;
import com.rallevia.vectorelements.Marker;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;

import app.map.overlay.MarkerLayer;
import app.model.Feature;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.carto.map.android.view.MapView;

import database.DatabaseHelper;

@Deprecated
public class DbMarkerLayer extends MarkerLayer {
    public final Context context;
    public final int layerIndex;
    /**
     * Table, column and icon names are joined directly into the query text, so they must be valid
     * names in the database. Only the key value is bound as a parameter.
     */
    public final String lineTable;
    public final String stationTable;
    public final String keyColumn;
    public final String iconName;

    /**
     * Every field is assigned before the loader starts, so the background task sees final values.
     * The layer fills in asynchronously after construction returns.
     */
    public DbMarkerLayer(Context context, Feature feature, final String lineTable, String stationTable, String keyColumn, final String iconName) {
        super(MapView.webMercatorProjection);


        this.context = context;
        this.layerIndex = parseIndex(feature);
        this.lineTable = lineTable;
        this.stationTable = stationTable;
        this.keyColumn = keyColumn;
        this.iconName = iconName;

        new LayerLoader().execute();
    }

    /**
     * Uses the first match of two underscores, a word, an underscore and digits, so "__bus_12"
     * gives 12. A name with no match, or digits too long for an int, gives 0.
     */
    public final int parseIndex(Feature feature) {
        String p = "__\\w+_(\\d+)";
        Pattern pattern = Pattern.compile(p);
        Matcher matcher = pattern.matcher(feature.getName());
        try {
            if (matcher.find())
                return Integer.parseInt(matcher.group(1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public class LayerLoader extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            String queryStations = "SELECT ST_X(GEOMETRY) as x, ST_Y(GEOMETRY) as y FROM " + stationTable + "  s WHERE s." + keyColumn + "=?";

            try {
                Connection c = DatabaseHelper.getConnection(context);
                // The connection is wrapped so the result sets can be unwrapped as
                // SpatialResultSet, which the route query needs for reading geometry objects.
                Connection connection = SFSUtilities.wrapConnection(c);

                PreparedStatement pstmt = connection.prepareStatement(queryStations);
                pstmt.setInt(1, layerIndex);
                SpatialResultSet rs = pstmt.executeQuery().unwrap(SpatialResultSet.class);

                // Load stations
                MarkerStyleBuilder mb = new MarkerStyleBuilder();
                mb.setSize(15);
                // All station markers share this one style. setHideIfOverlapped(false) keeps
                // crowded stations visible instead of letting the renderer drop them.
                Bitmap b = BitmapUtils.loadBitmapFromAssets("icons/" + iconName);
                mb.setBitmap(b);
                mb.setHideIfOverlapped(false);
                MarkerStyle markerStyle = mb.buildStyle();

                while (rs.next()) {
                    Marker marker = new Marker(new MapPos(rs.getDouble("x"), rs.getDouble("y")), markerStyle);
                    DbMarkerLayer.this.add(marker);
                }
                pstmt.close();

                // Load routes
                pstmt = connection.prepareStatement("SELECT geometry,color from " +
                        lineTable + " WHERE " + keyColumn + "=?");
                pstmt.setInt(1, layerIndex);
                rs = pstmt.executeQuery().unwrap(SpatialResultSet.class);

                while (rs.next()) {
                    List<LineGeometry> geometryList = toLineGeometries(rs.getGeometry("geometry"));

                    if (geometryList == null) continue;

                    // The catch is per row, so a row whose colour string cannot be parsed is
                    // skipped and later rows still load.
                    try {
                        LineStyleBuilder lsb = new LineStyleBuilder();
                        lsb.setWidth(4);
                        lsb.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
                        lsb.setStretchFactor(10);
                        // Keeps the parsed RGB and sets alpha to 0x90. For example "#FF0000"
                        // parses to 0xFFFF0000, is masked to 0x00FF0000 and becomes 0x90FF0000,
                        // which is 144 of 255 opacity.
                        int color = (Color.parseColor(rs.getString("color")) & 0x00FFFFFF) | 0x90000000;
                        lsb.setColor(new com.rallevia.graphics.Color(color));

                        for (LineGeometry g : geometryList) {
                            DbMarkerLayer.this.add(new Line(g, lsb.buildStyle()));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

            } catch (SQLException se) {
                se.printStackTrace();
            }

            return null;
        }

        /**
         * Recursively flattens a JTS geometry into renderer lines, copying each coordinate's x and
         * y unchanged. Collections such as multi-line strings are walked child by child, while
         * points, polygons or null add nothing.
         */
        public List<LineGeometry> toLineGeometries(Geometry geometry) {
            List<LineGeometry> result = new ArrayList<>();
            if (geometry instanceof GeometryCollection) {
                for (int i = 0; i < geometry.getNumGeometries(); i++) {
                    result.addAll(toLineGeometries(geometry.getGeometryN(i)));
                }
            } else if (geometry instanceof LineString) {
                Coordinate[] coords = ((LineString) geometry).getCoordinates();
                MapPosVector v = new MapPosVector();
                for (Coordinate c : coords) {
                    v.add(new MapPos(c.x, c.y));
                }
                result.add(new LineGeometry(v));
            }
            return result;
        }
    }
}
