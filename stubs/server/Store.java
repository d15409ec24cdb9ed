// Stand-in for the data behind the app's servers (which can't be had): the rows of the app's own
// sample database, src/main/sql/zurich.sql, run into an in-memory H2 (places, roads, bus, metro and
// taxi lines, layers), and the small JSON files under stubs/server/data (players, layers, events,
// cameras, graves, panoramas, transit timings, plugins, update). What the app sends (new places,
// reports, rates, sessions) is kept in memory while the server runs.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.h2.tools.RunScript;

final class Store {

    static final double EARTH = 6378137.0;

    /** The project folder (zurich.sql, make-routing.sh, the data): the system property server.root, else the working folder. */
    final Path root = Paths.get(System.getProperty("server.root", "."));
    final Path dataDir = root.resolve("stubs/server/data");
    final Connection db;
    private final Map<String, JsonObject> files = new LinkedHashMap<>();

    Store() throws IOException, SQLException {
        // a name of its own: another class loader's server may share this JVM's H2
        db = DriverManager.getConnection("jdbc:h2:mem:apiserver-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1", "sa", "");
        try (Reader script = Files.newBufferedReader(root.resolve("src/main/sql/zurich.sql"), StandardCharsets.UTF_8)) {
            RunScript.execute(db, script);
        }
    }

    /** A JSON file of stubs/server/data, read once. */
    synchronized JsonObject data(String name) {
        return files.computeIfAbsent(name, n -> {
            try {
                return JsonParser.parseString(new String(Files.readAllBytes(dataDir.resolve(n + ".json")), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    JsonArray list(String file, String key) {
        return data(file).getAsJsonArray(key);
    }

    /** The rows of a query, column names in upper case. */
    synchronized List<Map<String, Object>> query(String sql, Object... args) {
        try (PreparedStatement s = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) s.setObject(i + 1, args[i]);
            try (ResultSet rs = s.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<Map<String, Object>> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= md.getColumnCount(); c++) row.put(md.getColumnLabel(c).toUpperCase(), rs.getObject(c));
                    rows.add(row);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    Map<String, Object> first(String sql, Object... args) {
        List<Map<String, Object>> rows = query(sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    synchronized int update(String sql, Object... args) {
        try (PreparedStatement s = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) s.setObject(i + 1, args[i]);
            return s.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- coordinates: the map's web mercator (EPSG:3857) and longitude/latitude ----

    static double[] toMercator(double lng, double lat) {
        return new double[]{Math.toRadians(lng) * EARTH, Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * EARTH};
    }

    static double[] toLngLat(double x, double y) {
        return new double[]{Math.rint(Math.toDegrees(x / EARTH) * 1e6) / 1e6, Math.rint(Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH)) - Math.PI / 2) * 1e6) / 1e6};
    }

    /** Great-circle distance in meters between two longitude/latitude points. */
    static double meters(double lng1, double lat1, double lng2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH * Math.asin(Math.sqrt(a));
    }

    /** The coordinates of a WKT point or line string, as x,y pairs in its own units. */
    static List<double[]> coords(String wkt) {
        List<double[]> list = new ArrayList<>();
        String inner = wkt.substring(wkt.indexOf('(') + 1, wkt.lastIndexOf(')')).replace("(", "").replace(")", "");
        for (String pair : inner.split(",")) {
            String[] xy = pair.trim().split("\\s+");
            list.add(new double[]{Double.parseDouble(xy[0]), Double.parseDouble(xy[1])});
        }
        return list;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
