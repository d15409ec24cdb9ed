package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.util2.FileUtils;

/**
 * The hub opens the spatial database that ships as the asset zurich.zip, unzipped into the
 * databases directory as SplashScreenActivity does it, and answers the app's spatial queries.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseHelperTest {

    /** A point in Ahmadabad, Mashhad, in the map's EPSG:3857 (lon 59.5808, lat 36.3003). */
    private static final double X = 6632504.32;
    private static final double Y = 4342021.25;

    private Context context;

    @Before
    public void unzipDatabase() throws Exception {
        context = RuntimeEnvironment.getApplication();
        FileUtils.unzipAsset(context, "zurich.zip", context.getApplicationInfo().dataDir + "/databases");
    }

    /** What is here: the neighbourhood and the nearest road of a long-pressed point (RoadLookup). */
    @Test
    public void answersWhatIsHere() throws Exception {
        try (Connection connection = DatabaseHelper.getConnection(context)) {
            PreparedStatement area = connection.prepareStatement(
                    "SELECT NAME FROM MAHALAT WHERE ST_INTERSECTS(ST_GEOMFROMTEXT(?1, 3857), GEOMETRY)");
            area.setString(1, String.format(Locale.US, "POINT(%f %f)", X, Y));
            ResultSet areas = area.executeQuery();
            assertTrue(areas.next());
            assertEquals("احمدآباد", areas.getString("name"));

            PreparedStatement road = connection.prepareStatement("select id, title, type from roads " +
                    "WHERE " +
                    "GEOMETRY &&  ST_BUFFER(st_geomfromtext(?1, 3857),150) " +
                    "ORDER by st_distance(geometry,st_geomfromtext(?1,3857)) limit 1");
            road.setString(1, String.format(Locale.US, "POINT (%f %f 0)", X, Y));
            ResultSet roads = road.executeQuery();
            assertTrue(roads.next());
            assertEquals("کوچه عدالت ۱۲", roads.getString("title"));
            assertEquals(4, roads.getInt("type"));
        }
    }

    /**
     * Callers close what they get and ImproveDataBaseService shuts the database down: every call
     * opens its own connection, and the next call after a shutdown opens the file again.
     */
    @Test
    public void eachCallGetsItsOwnConnection() throws Exception {
        Connection first = DatabaseHelper.getConnection(context);
        Connection second = DatabaseHelper.getInstance(context);
        first.close();
        assertFalse(second.isClosed());
        second.prepareStatement("SHUTDOWN COMPACT").execute();
        assertTrue(second.isClosed());

        try (Connection third = DatabaseHelper.getDatabase(context)) {
            ResultSet count = third.createStatement().executeQuery("SELECT count(*) FROM METRO_STATIONS");
            assertTrue(count.next());
            assertEquals(9, count.getInt(1));
        }
    }
}
