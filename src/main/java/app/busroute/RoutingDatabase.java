/*
 * Reads a local H2 routing database and turns each query result into lists, arrays or small model
 * objects: transit points, lines, stations, station rows and precomputed paths. Every query method
 * gets its connection from getConnection, which opens the database lazily and reopens it once
 * closed, so the shared connection field is the only database state and a Context is the only
 * setup needed. Line lookups are memoised in lineCache, while all other queries go to the database
 * on each call. Caught exceptions are printed and the method returns its default (empty list,
 * null, -1 or zero coordinates) instead of rethrowing.
 */
package app.busroute;

import android.content.Context;

import com.fasterxml.jackson.databind.util.LRUMap;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import app.util2.StringUtils;

/**
 * Provides access to the H2 routing database
 */
public class RoutingDatabase {
    /**
     * Supplies the application data directory from which getConnection builds the database path.
     */
    public Context context;
    /**
     * Shared connection reused by every query; null until getConnection first succeeds.
     */
    public Connection connection = null;

    public RoutingDatabase(Context context) {
        this.context = context;
    }

    /**
     * Find all paths between two transits
     */
    public ArrayList<ArrayList<Integer>> findPaths(Integer transit1, Integer transit2) {
        ArrayList<ArrayList<Integer>> result = new ArrayList<>();
        // Identical endpoints short-circuit to a single one-element path without touching the
        // database.
        if (transit1.equals(transit2)) {
            ArrayList<Integer> path = new ArrayList<>();
            path.add(transit1);
            result.add(path);
            return result;
        }

        // Only SQLException is caught here, so a NullPointerException from a null connection
        // reaches the caller, unlike the other queries, which catch Exception.
        try {
            Connection connection = getConnection();
            PreparedStatement preparedStatement = connection.prepareStatement(
                    ("" +
                            " SELECT ANS " +
                            " FROM AStar " +
                            " WHERE t1 = ? AND t2 = ?"
                    ));
            preparedStatement.setInt(1, transit1);
            preparedStatement.setInt(2, transit2);

            ResultSet resultSet = preparedStatement.executeQuery();
            // Each AStar row for the ordered pair yields one path, so the result may hold several
            // alternatives or none at all.
            while (resultSet.next()) {
                String pathItems = resultSet.getString(1);
                Integer[] ids = parseIntArray(pathItems);
                ArrayList<Integer> output = new ArrayList<>(Arrays.asList(ids));

                // ANS holds only the intermediate transit ids, so the endpoints are wrapped around
                // them: transit1=1, transit2=3, ANS "5,9" gives [1, 5, 9, 3], and an empty ANS
                // gives [1, 3].
                output.add(0, transit1);
                output.add(transit2);

                result.add(output);
            }
            preparedStatement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Find 4 transit points that are closest to the given location
     */
    public ArrayList<Integer> findNearestTransits(Double lat, Double lng) {
        ArrayList<Integer> result = new ArrayList<>();
        try {
            Connection connection = getConnection();
            // The coordinates are formatted into the SQL instead of bound. Locale.ENGLISH keeps
            // the decimal separator a dot, and WKT POINT takes longitude first, hence lng before
            // lat. 4326 is the WGS 84 SRID, and %f writes six decimals, so lat 35.7, lng 51.4
            // becomes POINT(51.400000 35.700000).
            PreparedStatement preparedStatement = connection.prepareStatement(String.format(Locale.ENGLISH,
                    ("" +
                            "  SELECT TOP 4 Id " +
                            " FROM Transit " +
                            " ORDER BY ST_DISTANCE(st_geomfromtext('POINT(%f %f)' , 4326), geom) "
                    ), lng, lat));
            ResultSet resultSet = preparedStatement.executeQuery();
            // Ids arrive nearest first because of the ORDER BY. TOP 4 caps the count, and fewer
            // come back if the Transit table holds fewer rows.
            while (resultSet.next()) {
                result.add(resultSet.getInt(1));
            }
            preparedStatement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * finds a station of the line which belongs to the specified transit
     */
    public Long findStationOnLine(Integer transitId, Long lineId) {
        // -1 is the not-found value, returned both when no row matches and when the query fails.
        Long result = -1L;
        try {
            Connection connection = getConnection();
            // StationRow >= 0 drops rows with a negative row number. TOP 1 has no ORDER BY, so
            // when the transit has several stations on the line, any one of them may be returned.
            String sql = "" +
                    "  SELECT TOP 1 ts.Station " +
                    " FROM StationLine sl " +
                    "      INNER JOIN TransitStation ts ON sl.StationId = ts.Station " +
                    " WHERE ts.TransitId = ? " +
                    "       AND sl.Linettccid = ? " +
                    "      AND sl.StationRow >= 0 ";

            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setInt(1, transitId);
            preparedStatement.setLong(2, lineId);

            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                result = resultSet.getLong(1);
            }
            preparedStatement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Gets database connection, reopens it automatically if needed
     */
    public Connection getConnection() {
        try {
            // Opens on first use and again whenever the previous connection reports closed, so a
            // closed connection is replaced rather than reused.
            if (connection == null || connection.isClosed()) {
                // The database lives under the app's private data directory.
                String dbPath = context.getApplicationInfo().dataDir + "/plugins/routing";

                connection = DriverManager.getConnection("jdbc:h2:" + dbPath, "db_user", "DB_PASSWORD_PLACEHOLDER");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return connection;
    }

    /**
     * keep recently loaded transit lines in memory for reuse (cost, name, shapefile, ...)
     */
    public LRUMap<Long, TransitLine> lineCache = new LRUMap<>(0, 1000);

    /**
     * Finds the requested transit lines cost and metadata
     */
    public TransitLine findLine(Long lineId) {
        // A null id returns null before any cache or database access.
        if (lineId == null) {
            return null;
        }

        // A cache hit skips the query, so every caller asking for the same id gets the same
        // TransitLine instance.
        TransitLine transitLine = lineCache.get(lineId);
        if (transitLine != null) {
            return transitLine;
        }

        PreparedStatement statement;
        TransitLine line = null;

        try {
            Connection connection = getConnection();
            String sql = "" +
                    "  SELECT Id, LineNumber, PathType, Cost, LineType, Lenth, Title, English_Title, TTCCId, " +
                    "StationCSV, TransitCSV, ShapeCSV " +
                    " FROM Lines l WHERE Id = ? ";

            statement = connection.prepareStatement(sql);
            statement.setLong(1, lineId);

            ResultSet resultSet = statement.executeQuery();
            // Columns are read by position and must follow the SELECT order. The pathType field is
            // filled from the LineType column (position 5).
            if (resultSet.next()) {
                long id = resultSet.getLong(1);
                TransitLine loadedLine = new TransitLine();
                loadedLine.lineNumber = resultSet.getString(2);
                String pathType = resultSet.getString(3);
                loadedLine.cost = resultSet.getDouble(4);
                loadedLine.pathType = resultSet.getString(5);
                int length = resultSet.getInt(6);
                loadedLine.title = resultSet.getString(7);
                loadedLine.englishTitle = resultSet.getString(8);
                String cityCode = resultSet.getString(9);
                String stationCsv = resultSet.getString(10);
                String transitCsv = resultSet.getString(11);
                String shapeCsv = resultSet.getString(12);

                // The CSV columns become arrays: station ids as Long, transit ids as Integer, and
                // shape as coordinate pairs via parseShape.
                loadedLine.stationIds = parseLongArray(stationCsv);
                loadedLine.transitIds = parseIntArray(transitCsv);
                loadedLine.shape = parseShape(shapeCsv);

                line = loadedLine;
                // Only a found row is cached, so a missing id is queried again on every call.
                lineCache.put(lineId, line);
            }

        } catch (Exception e) {
            // line is assigned only after every column has parsed, so a query or parse failure
            // returns null.
            e.printStackTrace();
            return line;
        }

        try {
            // Closing happens outside the first try, so a close failure still returns the loaded
            // line.
            statement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return line;
    }

    /**
     * finds stations of the transit on the given line
     */
    public ArrayList<Long> findStationsOnLine(Integer transitId, Long lineId) {
        // Unlike findStationOnLine, this returns every station the transit shares with the line,
        // with no StationRow filter or row limit. An empty list means none were found or the query
        // failed.
        ArrayList<Long> result = new ArrayList<>();
        try {
            Connection connection = getConnection();
            String sql = "" +
                    "    SELECT sl.StationId " +
                    " FROM StationLine sl " +
                    "      INNER JOIN TransitStation ts on ts.Station = sl.StationId " +
                    "  WHERE ts.TransitId = ? " +
                    "       AND sl.Linettccid = ? ";

            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setInt(1, transitId);
            statement.setLong(2, lineId);

            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                Long stationId = resultSet.getLong(1);
                result.add(stationId);
            }

            statement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the MapValue line ids attached to both transits. INTERSECT removes duplicates, so
     * each shared line appears once, and the list is empty when no line is shared.
     */
    public ArrayList<Long> findCommonLines(Integer start, Integer end) {
        ArrayList<Long> result = new ArrayList<>();

        try {
            Connection connection = getConnection();
            String sql = "" +
                    "   SELECT MapValue AS Linettccid " +
                    " FROM TransitLine " +
                    " WHERE TransitId = ? " +
                    " INTERSECT " +
                    " SELECT MapValue " +
                    " FROM TransitLine " +
                    " WHERE TransitId = ? ";

            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setInt(1, start);
            statement.setInt(2, end);

            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                Long id = resultSet.getLong(1);

                result.add(id);
            }

            statement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * checks whether the second transit is a neighbor of the first one
     */
    public ArrayList<Long> findNeighborTransits(Integer from, Integer to) {
        // The list holds the to id once per matching TransitNeighbor row, so an empty list means
        // to is not recorded as a neighbour of from.
        ArrayList<Long> result = new ArrayList<>();

        try {
            Connection connection = getConnection();
            String sql = "" +
                    "   SELECT Neighbor " +
                    " FROM TransitNeighbor " +
                    "  WHERE TransitId = ? " +
                    "       AND Neighbor = ? ";

            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setLong(1, from);
            statement.setInt(2, to);

            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                Long id = resultSet.getLong(1);

                result.add(id);
            }

            statement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Loads the station with the given id
     */
    public Station findStation(Long stationId) {
        if (stationId == null) {
            return null;
        }

        // Stays null when no row matches or the query fails.
        Station station = null;
        try {
            Connection connection = getConnection();
            String sql = "" +
                    "  SELECT Id, Lat, Lng, Name, English_Name, Transit, Address, Direction " +
                    " FROM  Station  WHERE Id = ? ";
            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setLong(1, stationId);

            ResultSet resultSet = statement.executeQuery();
            // The returned Station carries only the coordinates and the two names.
            if (resultSet.next()) {
                station = new Station();
                station.lat = resultSet.getDouble(2);
                station.lng = resultSet.getDouble(3);
                station.name = resultSet.getString(4);
                station.englishName = resultSet.getString(5);
                int transitId = resultSet.getInt(6);
                String address = resultSet.getString(7);
                String direction = resultSet.getString(8);
            }

            statement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return station;
    }

    /**
     * finds two stationLine rows for the given line which correspond to the given stationids
     */
    public ArrayList<Long> findStationRows(long start, long end, long lineId) {
        // Rows for either station on the line come back in database order with no ORDER BY, so the
        // list does not say which row belongs to start. A station absent from the line adds
        // nothing, and start equal to end returns its rows once.
        ArrayList<Long> result = new ArrayList<>();

        try {
            Connection connection = getConnection();
            String sql = "" +
                    "    SELECT StationRow " +
                    " FROM StationLine " +
                    " WHERE StationId IN (?, ?) " +
                    "       AND Linettccid = ? ";

            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setLong(1, start);
            statement.setLong(2, end);
            statement.setLong(3, lineId);

            ResultSet resultSet = statement.executeQuery();

            while (resultSet.next()) {
                Long row = resultSet.getLong(1);

                result.add(row);
            }

            statement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * finds the station rows of the given transit on either of the two given lines
     */
    public ArrayList<StationLink> findStationLines(Integer transitId, Long start, Long end) {
        // Builds one StationLink per station of the transit that lies on either line, holding the
        // station id, the line id and the station's row on that line.
        ArrayList<StationLink> result = new ArrayList<>();

        try {
            Connection connection = getConnection();
            String sql = "" +
                    "   SELECT sl.StationId, sl.Linettccid, sl.StationRow " +
                    " FROM StationLine sl " +
                    "      INNER JOIN TransitStation ts on ts.Station = sl.StationId " +
                    "  WHERE ts.TransitId = ? " +
                    "       AND sl.Linettccid IN (?, ?) ";

            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setInt(1, transitId);
            statement.setLong(2, start);
            statement.setLong(3, end);

            ResultSet resultSet = statement.executeQuery();

            while (resultSet.next()) {
                StationLink line = new StationLink();
                line.stationId = resultSet.getLong(1);
                line.linettccId = resultSet.getLong(2);
                line.stationRow = resultSet.getLong(3);

                result.add(line);
            }

            statement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * finds coordinates for a given station
     * @param stationId requested station
     * @return {lat, lng}
     */
    public Double[] findStationCoordinates(Long stationId) {
        // {0.0, 0.0} is returned for a null id, a missing station or a failed query, so it doubles
        // as the not-found value.
        if (stationId == null) {
            return new Double[] {0.0, 0.0};
        }

        Double[] location = new Double[] {0.0, 0.0};

        try {
            Connection connection = getConnection();
            String sql = "" +
                    "  SELECT Lat, Lng " +
                    " FROM  Station  WHERE Id = ? ";
            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setLong(1, stationId);

            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                // Element order matches the documented {lat, lng}.
                location = new Double[] {resultSet.getDouble(1), resultSet.getDouble(2)};
            }

            statement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return location;
    }

    /**
     * Returns the StationRow of the first matching row, or null when the station is not on the
     * line or the query fails. With no ORDER BY, the first of several rows is whichever the
     * database yields.
     */
    public Long findStationRow(long stationId, long lineId) {
        Long row = null;
        try {
            Connection connection = getConnection();
            String sql = "" +
                    "    SELECT StationRow " +
                    " FROM StationLine " +
                    " WHERE StationId = ? " +
                    "       AND Linettccid = ? ";

            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setLong(1, stationId);
            statement.setLong(2, lineId);

            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next()) {
                row = resultSet.getLong(1);
            }

            statement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return row;
    }


    /**
     * Turns a flat comma-separated list into two-element pairs. The inline i++ and the loop's own
     * i++ together step by two, so "51.4,35.7,51.5,35.8" gives {{51.4, 35.7}, {51.5, 35.8}}. Text
     * with an odd count of values throws on the missing last value, and empty text yields an empty
     * array.
     */
    public Double[][] parseShape(String text) {
        ArrayList<Double[]> result = new ArrayList<>();
        if (!StringUtils.isEmpty(text)) {
            String[] chunks = text.split(",");
            for (int i = 0; i < chunks.length; i++) {
                Double[] item = new Double[2];
                item[0] = Double.parseDouble(chunks[i++]);
                item[1] = Double.parseDouble(chunks[i]);
                result.add(item);
            }
        }

        return result.toArray(new Double[0][]);
    }

    /**
     * Splits on commas without trimming, so "3,7,12" gives [3, 7, 12]. split drops a trailing
     * comma, but spaces or a leading comma throw NumberFormatException, and empty text yields an
     * empty array.
     */
    public Integer[] parseIntArray(String text) {
        Integer[] result = new Integer[0];
        if (!StringUtils.isEmpty(text)) {
            String[] chunks = text.split(",");
            result = new Integer[chunks.length];
            int counter = 0;
            for (String chunk : chunks) {
                result[counter++] = Integer.parseInt(chunk);
            }
        }

        return result;
    }

    /**
     * Follows the same rules as parseIntArray but parses Long values, so ids beyond the int range
     * are accepted.
     */
    public Long[] parseLongArray(String text) {
        Long[] result = new Long[0];
        if (!StringUtils.isEmpty(text)) {
            String[] chunks = text.split(",");
            result = new Long[chunks.length];
            int counter = 0;
            for (String chunk : chunks) {
                result[counter++] = Long.parseLong(chunk);
            }
        }

        return result;
    }
}
