/*
 * Draws one metro line's stations and track on the map, loaded from the fixed METRO_STATIONS and
 * metro_lines tables in a background task started by the constructor. Stations become markers with
 * the bundled metro drawable. Each track row is flattened into simple lines and drawn in a
 * translucent version of its stored colour. Station markers are added before tracks, and an SQL
 * error stops loading while keeping elements already added.
 */
package app.layers;

import android.content.Context;
import android.graphics.BitmapFactory;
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
import com.rallevia.vectorelements.Line;
import com.rallevia.vectorelements.Marker;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;

import database.DatabaseHelper;
import app.map.overlay.MarkerLayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;

import app.util2.BitmapHelper;

public class MetroLayer extends MarkerLayer {
    public final Context context;
    public final int lineNumber;

    public MetroLayer(Context context, int lineNumber) {
        super(MapView.webMercatorProjection);


        this.context = context;
        // layer ids of metro lines are offset by 15000
        this.lineNumber = lineNumber - 15000;

        new MetroLoader().execute();
    }

    public class MetroLoader extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            String queryStations = "SELECT ST_X(GEOMETRY) as x, ST_Y(GEOMETRY) as y FROM METRO_STATIONS  s WHERE s.LINENUMBER=?";

            try {
                Connection c = DatabaseHelper.getConnection(context);
                Connection connection = SFSUtilities.wrapConnection(c);

                PreparedStatement pstmt = connection.prepareStatement(queryStations);
                pstmt.setInt(1, lineNumber);
                // Unwrapping to SpatialResultSet depends on the SFSUtilities wrapper above. The
                // track query later reads geometry objects through the same wrapped connection.
                SpatialResultSet rs = pstmt.executeQuery().unwrap(SpatialResultSet.class);

                // Load stations
                MarkerStyleBuilder mb = new MarkerStyleBuilder();
                mb.setSize(15);
                // The drawable is decoded and converted once, and every station marker shares the
                // resulting style.
                Bitmap b = BitmapHelper.toCartoBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_metro));
                mb.setBitmap(b);
                // Overlapping station icons stay visible rather than being hidden by the renderer.
                mb.setHideIfOverlapped(false);
                MarkerStyle markerStyle = mb.buildStyle();

                while (rs.next()) {
                    Marker marker = new Marker(new MapPos(rs.getDouble("x"), rs.getDouble("y")), markerStyle);
                    MetroLayer.this.add(marker);
                }
                pstmt.close();

                // Load routes
                pstmt = connection.prepareStatement("SELECT geometry,color from metro_lines WHERE linenumber=?");
                pstmt.setInt(1, lineNumber);
                rs = pstmt.executeQuery().unwrap(SpatialResultSet.class);

                while (rs.next()) {
                    List<LineGeometry> geometryList = toLineGeometries(rs.getGeometry("geometry"));

                    if (geometryList == null) continue;

                    // The catch is per row, so a row whose colour string cannot be parsed is
                    // skipped and later rows still load.
                    try {
                        LineStyleBuilder lsb = new LineStyleBuilder();
                        lsb.setWidth(5.6f);
                        lsb.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
                        lsb.setStretchFactor(10);
                        // Keeps the stored RGB and sets alpha to 0x90. For example "#00A0E0"
                        // parses to 0xFF00A0E0, is masked to 0x0000A0E0 and becomes 0x9000A0E0,
                        // which is 144 of 255 opacity.
                        int color = (Color.parseColor(rs.getString("color")) & 0x00FFFFFF) | 0x90000000;
                        lsb.setColor(new com.rallevia.graphics.Color(color));

                        for (LineGeometry g : geometryList) {
                            MetroLayer.this.add(new Line(g, lsb.buildStyle()));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

            } catch (SQLException se) {
                // Any database error ends the load here, and earlier markers and lines stay in
                // place.
                se.printStackTrace();
            }

            return null;
        }

        /**
         * Recursively splits collections, including multi-line strings, into their parts and turns
         * each line string into a LineGeometry with the same x and y values. Other geometry types
         * and null add nothing, so the result is empty rather than null.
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
