/*
 * Maps one spatial result set row to a bus station with id, title, the LINES text and a MapPos
 * taken from the geometry column; busItems starts empty.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

import com.rallevia.core.MapPos;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SpatialResultSet;

public class BottomSheetLayoutBusStationItem {
    public int id;
    public String title;
    public String lines;
    public MapPos pos;
    public boolean isAccessibility;

    public List<BottomSheetLayoutBusItem> busItems = new ArrayList<>();

    public BottomSheetLayoutBusStationItem() {
    }

    public BottomSheetLayoutBusStationItem(SpatialResultSet rs) throws SQLException {
        this();
        id = rs.getInt("ID");
        title = rs.getString("TITLE");
        lines = rs.getString("LINES");
        Geometry geometry = rs.getGeometry("geometry");
        // Only the first coordinate is used, so a non-point geometry gives its first vertex; a
        // null geometry throws NullPointerException.
        pos = new MapPos(geometry.getCoordinate().x, geometry.getCoordinate().y);
    }
}
