/*
 * Finds the group ids of nearby points that belong to other players by querying the local points
 * table with a spatial buffer around a map position. Rows are first read into MapFeature objects
 * and the connection is closed. Only then are they filtered against the signed-in player's id from
 * UserProfile. Any exception is logged, and the ids collected before it, usually none, are
 * returned.
 */
package app.util2;

import android.content.Context;

import com.rallevia.core.MapPos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import database.DatabaseHelper;
import app.feature.MapFeature;
import app.session.UserProfile;

public class NearbyPointFinder {

    public static ArrayList<Integer> findNearbyPointIds(Context context, MapPos target) {
        final ArrayList<Integer> groupIds = new ArrayList<>();
        try {
            Connection connection = DatabaseHelper.getConnection(context);
            // && tests bounding-box overlap with a 750-unit buffer around the point in SRID 3857.
            // Transparent points sort first, then by group, and rows past the first 100 in that
            // order are never read.
            PreparedStatement ps = connection.prepareStatement(" SELECT id, player_id, editor_id, is_transparent, is_validate, `group`, is_trap " +
                    "FROM points " +
                    "WHERE GEOMETRY && ST_BUFFER(ST_GEOMFROMTEXT(?1, 3857), " +
                    "750" +
                    ") " +
                    "ORDER BY `IS_TRANSPARENT` DESC, `group` ASC " +
                    "LIMIT 100");
            // Locale.US keeps a dot as the decimal separator, as WKT needs: x 1000.5 and y 200
            // format as POINT (1000.500000 200.000000).
            ps.setString(1, String.format(Locale.US, "POINT (%f %f)", target.getX(), target.getY()));
            ResultSet rs = ps.executeQuery();
            List<MapFeature> empfeatures = new ArrayList<>();
            while (rs.next()) {
                // The MapFeature fields carry columns as they stand: sequence holds player_id,
                // kind holds editor_id, emphasized holds is_transparent, hidden is set for
                // is_validate 1 or -1, and archived for is_trap 1.
                MapFeature point = new MapFeature(rs.getInt("id"), null, null, null, null, null);
                point.setSequence(rs.getInt("player_id"));
                point.setKind(rs.getInt("editor_id"));
                point.setEmphasized(rs.getBoolean("is_transparent"));
                point.setHidden(rs.getInt("is_validate") == 1 || rs.getInt("is_validate") == -1);
                point.setGroupId(rs.getInt("group"));
                point.setArchived(rs.getInt("is_trap") == 1);
                empfeatures.add(point);
            }
            rs.close();
            ps.close();
            connection.close();

            int playerId = UserProfile.getInstance(context).getPlayerId();
            for (MapFeature feature : empfeatures) {
                // A group id is kept only for transparent, non-hidden, non-trap points whose
                // player_id and editor_id both differ from the current player; duplicate group ids
                // are all kept.
                if (feature.getSequence() != playerId && feature.getKind() != playerId
                        && feature.isEmphasized() && !feature.isHidden() && !feature.isArchived()) {
                    groupIds.add(feature.getGroupId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupIds;
    }
}
