/*
 * Stores map points and their metadata in a SQL database and keeps a PointIndexer in step with it.
 * saveOrUpdatePointWithGeometry is the main write path: inside one transaction it looks a point up
 * by server_id and either updates or inserts it, saving player names and rewriting metadata rows.
 * Non-trap points are reindexed after their metadata is written, and deletes remove points from
 * the index. A per-instance map remembers player names already written. tryLockPoint stamps a
 * point with an impact time so that it counts as taken for an hour.
 */
package app.data.recent;

import android.content.Context;

import com.rallevia.core.MapPos;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import database.DatabaseHelper;
import app.search.PointIndexer;
import app.session.UserProfile;
import org.zenvevex.neshan.core.NeshanApplication;

public class PointStore implements PointCallback {
    public final Context context;
    /**
     * Player id to the name last written by this store; savePlayer uses it to skip rewriting an
     * unchanged name.
     */
    public final Map<Integer, String> playerNames = new HashMap<Integer, String>();
    public final Connection connection;
    public PointIndexer pointCache = null;

    public PointStore(Context context) {
        this.context = context;
        connection = DatabaseHelper.getConnection(context);
        pointCache = new PointIndexer(context, connection);
    }

    /**
     * Runs before updatePoint re-inserts metadata, so the point leaves the index here and is
     * indexed again by insertMetadata unless it is a trap.
     */
    public final void deleteMetadata(int point_id) throws IOException, SQLException {
        PreparedStatement pr = connection.prepareStatement("DELETE FROM metadata WHERE point_id=?");
        pr.setInt(1, point_id);
        pr.execute();
        pr.close();
        removeFromCache(point_id);
    }

    public void deletePoint(int point_id) throws IOException, SQLException {
        PreparedStatement pr = connection.prepareStatement("DELETE FROM points WHERE id=?");
        pr.setInt(1, point_id);
        pr.execute();
        pr.close();
        removeFromCache(point_id);
    }

    public final void removeFromCache(int point_id) throws IOException {
        pointCache.removePoint(point_id);
    }

    /**
     * A server id with no local row resolves to 0, and the delete then targets id 0.
     */
    public void deleteByServerId(int server) throws IOException, SQLException {
        deletePoint(getIdByServerId(server));
    }


    /**
     * Saves the point at a new position, keeping layer, owner, group, server id and version from
     * its row and making the current user the editor; it is saved with is_has true and trap false.
     * Returns 0 when no row has this id. Null metadata means the stored metadata is reused.
     */
    public int reloadPoint(int point_id, MapPos pos, Map<Integer, String> metadata) throws IOException, SQLException {
        PreparedStatement pr = connection.prepareStatement("SELECT layer_id,player_id,pl.name as player_name,p.`group`,server_id,version from points p left join players pl on(pl.id=p.player_id) WHERE p.id=?");
        pr.setInt(1, point_id);
        ResultSet result = pr.executeQuery();
        if (!result.next())
            return 0;
        if (metadata == null)
            metadata = loadMetadata(point_id);
        UserProfile uimg = UserProfile.getInstance(context);
        return saveOrUpdatePoint(pos, result.getInt("layer_id"), true, result.getInt("player_id"), result.getString("player_name"), result.getInt("server_id"), result.getInt("version"), uimg.getPlayerId(), uimg.getName(), result.getInt("group"), metadata, false);
    }

    /**
     * Returns 0 when no point has this server id.
     */
    public int getIdByServerId(int serverId) throws SQLException {
        PreparedStatement pr = connection.prepareStatement("SELECT id from points WHERE server_id=?");
        pr.setInt(1, serverId);
        ResultSet rs = pr.executeQuery();
        if (rs.next()) {
            return rs.getInt(1);
        } else {
            return 0;
        }
    }

    /**
     * SCOPE_IDENTITY gives the identity generated by the last insert on this connection;
     * insertPoint uses it for points without a server id. Returns 0 if nothing comes back.
     */
    public final synchronized int lastInsertId() throws SQLException {
        ResultSet rs = connection.createStatement().executeQuery("CALL SCOPE_IDENTITY();");
        if (rs.next()) {
            return rs.getInt(1);
        } else {
            return 0;
        }
    }

    /**
     * Gets its connection from DatabaseHelper instead of using the connection field; returns 0
     * when the id is absent or its server_id is NULL.
     */
    public int getServerId(int point_id) throws SQLException {
        int result = 0;
        PreparedStatement statement = DatabaseHelper.getConnection(context).prepareStatement("SELECT server_id FROM points WHERE id=?");
        statement.setInt(1, point_id);
        ResultSet rs = statement.executeQuery();
        if (rs.next()) {
            result = rs.getInt(1);
        }
        return result;
    }

    public final int insertPoint(MapPos mapPos, String geo, int layer_id, boolean is_has, int player_id, String player_name, int server, int version, int editor_id, String editor_name, int group, Map<Integer, String> metaData, boolean trap) throws IOException, SQLException {
        PreparedStatement pr = connection.prepareStatement("insert INTO points (GEOMETRY,server_id,is_transparent,player_id,layer_id,version,editor_id,`group`,`is_trap`) VALUES (ST_GEOMFROMTEXT(?,3857),?,?,?,?,?,?,?,?)");
        // A null, blank or literal "null" geo falls back to WKT built from mapPos in SRID 3857; x
        // 5712345.5 and y 4210000.25 give POINT(5712345.500000 4210000.250000), and Locale.US
        // keeps the decimal separator a dot.
        if (geo == null || geo.trim().equals("") || geo.trim().equalsIgnoreCase("null"))
            pr.setString(1, String.format(Locale.US, "POINT(%f %f)", mapPos.getX(), mapPos.getY()));
        else
            pr.setString(1, geo);
        // Zero ids for server, player and editor are stored as SQL NULL.
        if (server == 0)
            pr.setNull(2, Types.INTEGER);
        else
            pr.setInt(2, server);

        pr.setInt(3, is_has ? 1 : 0);
        if (player_id == 0)
            pr.setNull(4, Types.INTEGER);
        else
            pr.setInt(4, player_id);
        pr.setInt(5, layer_id);
        pr.setInt(6, version);
        if (editor_id == 0)
            pr.setNull(7, Types.INTEGER);
        else
            pr.setInt(7, editor_id);
        pr.setInt(8, group);
        pr.setBoolean(9, trap);
        // Player names are saved before the point row is written.
        if (player_name != null)
            savePlayer(player_id, player_name);
        if (editor_name != null)
            savePlayer(editor_id, editor_name);
        pr.execute();
        int point_id = 0;
        // With a server id the new row is found again by it; otherwise the identity generated by
        // this insert is read back.
        if (server > 0)
            point_id = getIdByServerId(server);
        else
            point_id = lastInsertId();
        // An IllegalStateException from the metadata step is printed and swallowed, so the point
        // id is still returned; SQL and IO exceptions propagate.
        try {
            insertMetadata(point_id, metaData, trap);

        } catch (IllegalStateException e) {
            new StringBuilder().append("error insertPoint: ").append(server);
            e.printStackTrace();
        }

        return point_id;
    }

    /**
     * Maps dic_id to value; a point with no metadata gives an empty map.
     */
    public Map<Integer, String> loadMetadata(int pId) throws SQLException {
        Map<Integer, String> result = new HashMap<Integer, String>();
        PreparedStatement pr = connection.prepareStatement("SELECT dic_id,value FROM metadata WHERE point_id=?");
        pr.setInt(1, pId);
        ResultSet rs = pr.executeQuery();
        while (rs.next())
            result.put(rs.getInt(1), rs.getString(2));
        return result;
    }

    /**
     * Returns false when the point is transparent, has an impact_date in the last hour, or has the
     * current non-zero user as player or editor; otherwise it sets impact_date to now in seconds
     * and returns true. With now at 1000000 the cutoff is 996400, so an impact_date of 997000
     * blocks. An id with no row counts 0 and also yields true. Any SQLException yields false.
     */
    public boolean tryLockPoint(int point_id) {
        long current_time = System.currentTimeMillis() / 1000;
        long lock_expired_date = current_time - (60 * 60);//1 hour
        try {
            PreparedStatement pr = connection.prepareStatement("SELECT count(1) from points WHERE id=?1 and(is_transparent=1 or  impact_date>?2 or (player_id=?3 or editor_id=?3 ) and 0!=?3)");
            pr.setInt(1, point_id);
            pr.setLong(2, lock_expired_date);
            pr.setInt(3, UserProfile.getInstance(context).getPlayerId());
            ResultSet resultSet = pr.executeQuery();
            if (resultSet.next() && resultSet.getInt(1) > 0)
                return false;
            resultSet.close();
            pr.close();
            pr = connection.prepareStatement("UPDATE points set impact_date=? WHERE id=?");
            pr.setLong(1, current_time);
            pr.setInt(2, point_id);
            pr.execute();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setValidate(int pId, int is_validate) throws SQLException {
        PreparedStatement pr = connection.prepareStatement("UPDATE points set is_validate=? WHERE id=?");
        pr.setInt(1, is_validate);
        pr.setInt(2, pId);
        pr.execute();
    }

    /**
     * Passes a null geometry, so the WKT is always built from mapPos.
     */
    public synchronized int saveOrUpdatePoint(MapPos mapPos, int layer_id, boolean is_has, int player_id, String player_name, int server, int version, int editor_id, String editor_name, int group, Map<Integer, String> metaData, boolean trap) throws IOException, SQLException {
        return saveOrUpdatePointWithGeometry(mapPos, null, layer_id, is_has, player_id, player_name, server, version, editor_id, editor_name, group, metaData, trap);
    }


    /**
     * Returns the saved point id, or 0 after a SQLException rolled the transaction back. A server
     * id of 0 is stored as NULL, so this lookup only finds points that carry a server id.
     */
    public synchronized int saveOrUpdatePointWithGeometry(MapPos mapPos, String geo, int layer_id, boolean is_has, int player_id, String player_name, int server, int version, int editor_id, String editor_name, int group, Map<Integer, String> metaData, boolean trap) throws IOException, SQLException {
        int point_id = 0;
        try {
            connection.createStatement().execute("SET AUTOCOMMIT OFF");
            PreparedStatement pr = connection.prepareStatement("SELECT id FROM points WHERE server_id=?");
            pr.setInt(1, server);
            ResultSet resultSet = pr.executeQuery();
            // The method's own synchronized covers only this store; NeshanApplication.lock also
            // serializes the write against other holders of that lock.
            synchronized (NeshanApplication.lock) {
                if (resultSet.next()) {
                    point_id = resultSet.getInt(1);
                    point_id = updatePoint(point_id, mapPos, geo, layer_id, is_has, player_id, player_name, server, version, editor_id, editor_name, group, metaData, trap);
                } else
                    point_id = insertPoint(mapPos, geo, layer_id, is_has, player_id, player_name, server, version, editor_id, editor_name, group, metaData, trap);
                connection.createStatement().execute("Commit");
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // IOExceptions from the index are not caught here, so they skip the rollback, while
            // the finally block still turns autocommit back on.
            connection.createStatement().execute("ROLLBACK ");
            point_id = 0;
        } finally {
            try {
                connection.createStatement().execute("SET AUTOCOMMIT ON");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return point_id;
    }

    /**
     * Adds one row per entry, skipping null values and the string "null". A row failing with any
     * other exception is printed and the loop goes on; an IllegalStateException stops it and
     * propagates. Non-trap points are reindexed afterwards.
     */
    public final void insertMetadata(int point_id, Map<Integer, String> metaData, boolean is_trap) throws IOException, SQLException {
        PreparedStatement pr = connection.prepareStatement("INSERT INTO metadata (point_id,dic_id,value) VALUES (?,?,?)");
        for (Map.Entry<Integer, String> data : metaData.entrySet()) {
            try {
                // Cleared on every pass so that no row reuses a previous row's parameters.
                pr.clearParameters();
                pr.setInt(1, point_id);
                pr.setInt(2, data.getKey());
                if (data.getValue() == null || data.getValue().equals("null"))
                    continue;
                else
                    pr.setString(3, data.getValue());
                pr.execute();
            } catch (Exception e) {
                if (e instanceof IllegalStateException)
                    throw e;
                else
                    e.printStackTrace();

            }
        }
        if (!is_trap)
            notifyCacheChanged(point_id);
    }

    public final void notifyCacheChanged(int point_id) throws IOException, SQLException {
        pointCache.indexPoint(point_id);
    }

    /**
     * Skips id 0 and names already cached for that id. Otherwise the values are listed as ?2,?1,
     * so the id is the first value and the name the second; the name is cached once the statement
     * runs.
     */
    public final void savePlayer(int playerId, String playerName) throws SQLException {
        if (playerId == 0)
            return;
        if (playerNames.get(playerId) != null && playerNames.get(playerId).equals(playerName))
            return;
        PreparedStatement pr = connection.prepareStatement("REPLACE into players values(?2,?1)");
        pr.setString(1, playerName);
        pr.setInt(2, playerId);
        pr.execute();
        playerNames.put(playerId, playerName);
    }

    /**
     * The update applies only when the stored version is not above the given one, and is_trap<=?10
     * means a trap row is changed only by a trap save; stored version 5 with version 4 changes
     * nothing. point_id is returned either way. A matched row gets is_validate reset to null and
     * its metadata replaced.
     */
    public final int updatePoint(int point_id, MapPos mapPos, String geo, int layer_id, boolean is_has, int player_id, String player_name, int server, int version, int editor_id, String editor_name, int group, Map<Integer, String> metaData, boolean trap) throws IOException, SQLException {
        PreparedStatement pr = connection.prepareStatement("UPDATE points SET GEOMETRY=ST_GEOMFROMTEXT(?1,3857) ,server_id=?2,is_transparent=?3,player_id=?4, layer_id=?5,version=?6,editor_id=?7, `group`=?8, is_validate=null WHERE id=?9 and version<=?6  and is_trap<=?10 ");
        if (geo == null || geo.trim().equals("") || geo.trim().equalsIgnoreCase("null"))
            pr.setString(1, String.format(Locale.US, "POINT(%f %f)", mapPos.getX(), mapPos.getY()));
        else
            pr.setString(1, geo);
        if (server == 0)
            pr.setNull(2, Types.INTEGER);
        else
            pr.setInt(2, server);
        pr.setInt(3, is_has ? 1 : 0);

        if (player_id == 0)
            pr.setNull(4, Types.INTEGER);
        else
            pr.setInt(4, player_id);


        pr.setInt(5, layer_id);
        pr.setInt(6, version);
        if (editor_id == 0)
            pr.setNull(7, Types.INTEGER);
        else
            pr.setInt(7, editor_id);
        pr.setInt(8, group);
        pr.setInt(9, point_id);
        pr.setBoolean(10, trap);
        if (player_name != null)
            savePlayer(player_id, player_name);
        if (editor_name != null)
            savePlayer(editor_id, editor_name);
        // Metadata is only rewritten when a row actually matched the version and trap conditions.
        if (pr.executeUpdate() > 0) {
            deleteMetadata(point_id);
            insertMetadata(point_id, metaData, trap);
        }
        return point_id;
    }
}
