/*
 * Reads the personal places with one SQL query and turns each row into an IconRecord. Each place's
 * icon, colour and title are separate rows in metadata, keyed by a field name in metadata_dic, so
 * the query joins one filtered subquery per field onto points. The joins are LEFT joins, so a
 * place that lacks any of the three still appears, with that column null. Rows come back ordered
 * by point id.
 */
package points;

import android.content.Context;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import app.routing.IconRecord;
import database.DatabaseHelper;

/**
 * The user's personal places (layer 20000) for the search screen's shortcut list: position, the
 * icon and colour chosen for each place and its title, read from the place's metadata.
 */
public class PersonalPointsLoader {

    /**
     * Returns the places in the order they were added; an error leaves the list with what was read
     * before it.
     */
    public static List<IconRecord> load(Context context) {
        List<IconRecord> records = new ArrayList<>();
        try {
            // The connection comes from DatabaseHelper and stays open; only the statement and the
            // result set are closed here.
            PreparedStatement statement = DatabaseHelper.getConnection(context).prepareStatement("SELECT ST_X(p.GEOMETRY) AS x, ST_Y(p.GEOMETRY) AS y,\n" +
                    "icon.value AS icontype, color.value AS iconcolor, title.value AS title\n" +
                    "FROM points p\n" +
                    "LEFT JOIN (SELECT point_id, value FROM metadata JOIN metadata_dic ON (metadata.dic_id = metadata_dic.id AND metadata_dic.fieldName = 'icontype')) AS icon ON (icon.point_id = p.id)\n" +
                    "LEFT JOIN (SELECT point_id, value FROM metadata JOIN metadata_dic ON (metadata.dic_id = metadata_dic.id AND metadata_dic.fieldName = 'iconcolor')) AS color ON (color.point_id = p.id)\n" +
                    "LEFT JOIN (SELECT point_id, value FROM metadata JOIN metadata_dic ON (metadata.dic_id = metadata_dic.id AND metadata_dic.fieldName = 'title')) AS title ON (title.point_id = p.id)\n" +
                    "WHERE p.layer_id = ? ORDER BY p.id");
            // 20000: the layer of personal places
            statement.setInt(1, 20000);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                // The current row is handed to IconRecord before next() moves the cursor on.
                records.add(new IconRecord(rs));
            }
            rs.close();
            statement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return records;
    }
}
