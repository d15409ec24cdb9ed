/*
 * Reads the polygon geometries of one named layer table from the local spatial database and adds
 * them as semi-transparent polygons. Loading runs synchronously in the constructor. loadPolygons
 * queries the rows, and addPolygon turns each JTS polygon, holes included, into a map polygon. The
 * two style methods derive the fill and outline colors from getColor.
 */
package app.layers;

import android.content.Context;

import com.rallevia.core.MapPos;
import com.rallevia.core.MapPosVector;
import com.rallevia.core.MapPosVectorVector;
import com.rallevia.datasources.LocalSpatialIndexType;
import com.rallevia.geometry.PolygonGeometry;
import com.rallevia.graphics.Color;
import com.rallevia.styles.LineStyle;
import com.rallevia.styles.LineStyleBuilder;
import com.rallevia.styles.PolygonStyle;
import com.rallevia.styles.PolygonStyleBuilder;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

import database.DatabaseHelper;
import app.map.overlay.MarkerLayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.carto.map.android.view.MapView;

public class PolygonLayer extends MarkerLayer {

    /**
     * The table name this layer was built from, matched against the `table` column.
     */
    public final String layerName;

    public PolygonLayer(Context context, String table, LocalSpatialIndexType indexType) {
        super(MapView.webMercatorProjection, indexType);
        layerName = table;
        try {
            loadPolygons(context, table);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public PolygonLayer(Context context, String table) {
        // Defaults to no spatial index.
        this(context, table, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_NULL);
    }

    public final void loadPolygons(Context context, String table) throws SQLException {
        Connection connection = DatabaseHelper.getConnection(context);

        Connection sfsConnection = SFSUtilities.wrapConnection(connection);

        // Selects the polygon rows whose owning layer has the given table value.
        PreparedStatement preparedStatement = sfsConnection.prepareStatement("SELECT * from polygons join layers on(layers.id=polygons.layer_id) where `table`=?");

        preparedStatement.setString(1, table);

        ResultSet resultSet = preparedStatement.executeQuery();

        SpatialResultSet spatialResultSet = resultSet.unwrap(SpatialResultSet.class);

        while (spatialResultSet.next()) {
            Geometry geom = spatialResultSet.getGeometry("GEOMETRY");
            // Only single polygons are drawn; other geometry types, such as multipolygons, and
            // null geometries are skipped.
            if (geom instanceof Polygon) {
                addPolygon((Polygon)geom);
            }
        }
    }

    public final void addPolygon(Polygon geometry) {
        MapPosVector coordinates = new MapPosVector();

        // The outer ring is drawn as the shell and every interior ring as a separate hole.
        com.vividsolutions.jts.geom.Coordinate[] polCoords = geometry.getExteriorRing().getCoordinates();

        for (com.vividsolutions.jts.geom.Coordinate coordinate : polCoords) {
            // Coordinates are copied unchanged, with no projection conversion.
            coordinates.add(new MapPos(coordinate.x, coordinate.y));
        }

        MapPosVectorVector holes = new MapPosVectorVector();
        for (int i = 0; i < geometry.getNumInteriorRing(); i++) {
            MapPosVector hole = new MapPosVector();
            for (com.vividsolutions.jts.geom.Coordinate coordinate : geometry.getInteriorRingN(i).getCoordinates()) {
                hole.add(new MapPos(coordinate.x, coordinate.y));
            }
            holes.add(hole);
        }

        PolygonGeometry polygonGeometry = new PolygonGeometry(coordinates, holes);

        // A new style object is built for each polygon.
        com.rallevia.vectorelements.Polygon polygon = new com.rallevia.vectorelements.Polygon(polygonGeometry, createPolygonStyle());

        add(polygon);
    }

    public final PolygonStyle createPolygonStyle() {
        PolygonStyleBuilder styleBuilder = new PolygonStyleBuilder();
        styleBuilder.setLineStyle(createLineStyle());
        // Keeps the RGB of getColor and forces alpha to 0x30. For blue 0xFF0000FF the fill becomes
        // 0x300000FF, about 19 percent opaque.
        styleBuilder.setColor(new Color(getColor() & 0x30ffffff));
        return styleBuilder.buildStyle();
    }

    public final LineStyle createLineStyle() {
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        // The outline uses alpha 0xA0 instead, so blue gives 0xA00000FF, about 63 percent opaque.
        lineStyleBuilder.setColor(new Color(getColor() & 0xA0ffffff));
        lineStyleBuilder.setWidth(1.2f);
        return lineStyleBuilder.buildStyle();
    }

    /**
     * Not final, so a subclass can change the base color; both style methods replace its alpha.
     */
    public int getColor() {
        return android.graphics.Color.BLUE;
    }
}
