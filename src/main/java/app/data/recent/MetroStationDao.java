/*
 * Deletes and inserts rows of METRO_STATIONS through one JDBC connection taken from
 * DatabaseHelper. The nested MetroStation is filled by fromJson, where only id is required and
 * gates stays null unless the JSON has a gates array. insert reads that null to decide whether the
 * gates column is written at all.
 */
package app.data.recent;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import database.DatabaseHelper;

public class MetroStationDao implements PointCallback {
    public final Connection connection;

    public MetroStationDao(Context context) {
        this.connection = DatabaseHelper.getConnection(context);
    }

    public void delete(int id) throws SQLException {
        PreparedStatement statement = connection.prepareStatement("DELETE FROM METRO_STATIONS WHERE id=?");
        statement.setInt(1, id);
        statement.execute();
        statement.close();
    }

    /**
     * Chooses the SQL by whether gates is null. When it is null the statement has eight columns
     * and the gates column gets whatever the table gives it by default. Otherwise a ninth
     * placeholder takes the gates JSON text. The same check guards the ninth binding, so the
     * placeholder count and the bindings always agree.
     */
    public void insert(MetroStation metroStation) throws SQLException {
        String sql;
        if (metroStation.gates == null)
            sql = "INSERT INTO METRO_STATIONS (id, linenumber, geometry, title, tag, timing, price, station_order) VALUES (?,?,?,?,?,?,?,?)";
        else
            sql = "INSERT INTO METRO_STATIONS (id, linenumber, geometry, title, tag, timing, price, station_order, gates) VALUES (?,?,?,?,?,?,?,?,?)";
        PreparedStatement statement = connection.prepareStatement(sql);
        statement.setInt(1, metroStation.id);
        statement.setString(2, metroStation.lineNumber);
        statement.setString(3, metroStation.geometry);
        statement.setString(4, metroStation.title);
        statement.setString(5, metroStation.tag);
        statement.setString(6, metroStation.timing);
        statement.setString(7, metroStation.price);
        statement.setInt(8, metroStation.stationOrder);
        if (metroStation.gates != null) statement.setString(9, metroStation.gates);
        statement.execute();
    }

    public static class MetroStation {
        public int id;
        public String lineNumber;
        public String geometry;
        public String title;
        public String tag;
        public String timing;
        public String price;
        public int stationOrder;
        /**
         * null means the JSON had no gates array, and insert treats it that way.
         */
        public String gates = null;

        /**
         * Only id uses getInt, so a missing or non-numeric id throws JSONException to the caller.
         * The other strings become "" when missing, and order becomes 0.
         */
        public static MetroStation fromJson(JSONObject jMetroStation) throws JSONException {
            MetroStation metroStation = new MetroStation();
            metroStation.id = jMetroStation.getInt("id");
            metroStation.lineNumber = jMetroStation.optString("line_number");
            metroStation.geometry = jMetroStation.optString("geometry");
            metroStation.title = jMetroStation.optString("title");
            metroStation.tag = jMetroStation.optString("tag");
            // The JSON key is "time" and the field is timing.
            metroStation.timing = jMetroStation.optString("time");
            metroStation.price = jMetroStation.optString("price");
            metroStation.stationOrder = jMetroStation.optInt("order");
            // getJSONArray throws when "gates" is missing or is not an array. Catching Throwable
            // keeps gates null and still returns the station. A present array is stored as JSON
            // text, so [1,2] becomes "[1,2]".
            try {
                JSONArray gatesArray = jMetroStation.getJSONArray("gates");
                metroStation.gates = gatesArray.toString();
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
            return metroStation;
        }
    }
}
