/*
 * Maps one spatial result set row to a metro line: id, line number, origin, destination, title and
 * color text are read by column name, and stationItems starts empty.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SpatialResultSet;

public class BottomSheetLayoutMetroItem {
    public String title;
    public String color;
    public String origin;
    public String destination;
    public int lineNumber;

    public long id;
    public List<BottomSheetLayoutMetroStationItem> stationItems = new ArrayList<>();


    public BottomSheetLayoutMetroItem() {
    }

    public BottomSheetLayoutMetroItem(SpatialResultSet rs) throws SQLException {
        this();
        id = rs.getLong("ID");
        // getInt returns 0 for a SQL NULL, so a line number of 0 cannot be told apart from a
        // missing one.
        lineNumber = rs.getInt("LINENUMBER");
        origin = rs.getString("ORIGIN");
        destination = rs.getString("DESTINATION");
        title = rs.getString("TITLE");
        color = rs.getString("COLOR");
    }
}
