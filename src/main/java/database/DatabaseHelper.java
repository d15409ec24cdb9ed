package database;

import android.content.Context;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The app's data hub. Its database side opens the H2 spatial database that SplashScreenActivity
 * unzips from the asset zurich.zip into the app's databases directory; the H2GIS functions (ST_*)
 * are registered in that file and served by h2gis-functions.
 * <p>
 * Each call opens a new Connection to the same embedded database, so a caller may close what it
 * receives without closing it for anyone else; after SHUTDOWN the next call opens the file again.
 */
public class DatabaseHelper {
    /**
     * File name of the database in the databases directory, without H2's ".mv.db" suffix.
     */
    public static final String DATABASE_NAME = "zurich";
    public static final String USER = "sa";
    public static final String PASSWORD = "";

    public static String getDatabaseUrl(Context context) {
        return "jdbc:h2:" + context.getApplicationInfo().dataDir + "/databases/" + DATABASE_NAME;
    }

    public static Connection getConnection(Context context) {
        String url = getDatabaseUrl(context);
        try {
            return DriverManager.getConnection(url, USER, PASSWORD);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open " + url, e);
        }
    }

    public static Connection getInstance(Context context) {
        return getConnection(context);
    }

    public static Connection getDatabase(Context context) {
        return getConnection(context);
    }
}
