/*
 * Maps one spatial result set row to a taxi line: id, a line number from the TID column, start,
 * end and course text, and the route geometry.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.SQLException;

import org.h2gis.utilities.SpatialResultSet;

public class BottomSheetLayoutTaxiItem{
    public int id;
    public float lineNumber;
    public String start;
    public String end;
    public String course;
    public Geometry lineGeom;

    public BottomSheetLayoutTaxiItem() {
    }

    public BottomSheetLayoutTaxiItem(SpatialResultSet rs) throws SQLException {
        id = rs.getInt("ID");
        // Kept as float, so a TID of 12 is stored as 12.0f; getFloat returns 0 for a SQL NULL.
        lineNumber = rs.getFloat("TID");
        start = rs.getString("START");
        end = rs.getString("END");
        course = rs.getString("COURSE");
        lineGeom = rs.getGeometry("GEOMETRY");
    }

}
