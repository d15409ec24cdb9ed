/*
 * Reads the group value of one stored point through the app's JDBC connection.
 */
package app.db;

import android.content.Context;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import database.DatabaseHelper;

/**
 * Queries on the local points table.
 */
public class PointQueries {

    /**
     * The group ids to validate for one point: the group the point is in, none when the point is
     * not stored. PointSubmissionActivity walks its pending ids as groups.
     */
    public static List<Integer> loadGroupPointIds(Context context, int pointId) {
        List<Integer> groupIds = new ArrayList<>();
        try {
            // group is quoted with backticks because GROUP is an SQL keyword.
            PreparedStatement stat = DatabaseHelper.getConnection(context).prepareStatement("SELECT `group` FROM points WHERE id=?");
            stat.setInt(1, pointId);
            ResultSet set = stat.executeQuery();
            // Every matching row adds its group, so an id with no stored point gives an empty
            // list.
            while (set.next()) {
                groupIds.add(set.getInt(1));
            }
            set.close();
            stat.close();
        } catch (SQLException e) {
            // A database error is only printed, so the caller gets the ids read so far, as if the
            // point were not stored.
            e.printStackTrace();
        }
        return groupIds;
    }
}
