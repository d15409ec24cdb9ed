/*
 * Deletes and inserts rows of METRO_LINES through one JDBC connection taken from DatabaseHelper.
 * The nested MetroLine holds one row as public fields. Its fromJson throws when a key is missing,
 * so insert only ever sees fully parsed lines from it.
 */
package app.data.recent;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

import database.DatabaseHelper;

public class MetroLineDao implements PointCallback {
    public final Connection connection;

    public MetroLineDao(Context context) {
        this.connection = DatabaseHelper.getConnection(context);
    }

    public void delete(int id) throws SQLException {
        PreparedStatement statement = connection.prepareStatement("DELETE FROM METRO_LINES WHERE id=?");
        statement.setInt(1, id);
        statement.execute();
        statement.close();
    }

    /**
     * Binds the seven fields in the order of the column list, with id as an int and every other
     * value as a string.
     */
    public void insert(MetroLine metroLine) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO METRO_LINES (id, linenumber, geometry, origin, destination, title, color) VALUES (?,?,?,?,?,?,?)");
        statement.setInt(1, metroLine.id);
        statement.setString(2, metroLine.lineNumber);
        // geometry is passed on as the JSON string, without being parsed.
        statement.setString(3, metroLine.geometry);
        statement.setString(4, metroLine.origin);
        statement.setString(5, metroLine.destination);
        statement.setString(6, metroLine.title);
        statement.setString(7, metroLine.color);
        statement.execute();
    }

    public static class MetroLine {
        public int id;
        public String lineNumber;
        public String geometry;
        public String origin;
        public String destination;
        public String title;
        public String color;

        /**
         * Unlike the other fromJson methods here, a missing or wrongly typed key is not caught.
         * The JSONException reaches the caller and no partial line is returned.
         */
        public static MetroLine fromJson(JSONObject jMetroLine) throws JSONException {
            MetroLine metroLine = new MetroLine();
            metroLine.id = jMetroLine.getInt("id");
            metroLine.lineNumber = jMetroLine.getString("line_number");
            metroLine.geometry = jMetroLine.getString("geometry");
            metroLine.origin = jMetroLine.getString("origin");
            metroLine.destination = jMetroLine.getString("destination");
            metroLine.title = jMetroLine.getString("title");
            metroLine.color = jMetroLine.getString("color");
            return metroLine;
        }
    }
}
