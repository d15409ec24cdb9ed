/*
 * Runs spatial lookups against the local database reached through DatabaseHelper, writing points
 * as WKT in EPSG:3857 (Web Mercator) coordinates. It also maps a road class string to display
 * words. getStreetName returns the name of a MAHALAT polygon that contains a position, and
 * findNearestRoad fills a PointCache with the closest road within 150 units of a click. Each
 * lookup opens and closes its own connection, and SQL errors become a printed stack trace.
 */
package app.util;

import android.content.Context;

import com.rallevia.core.MapPos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import database.DatabaseHelper;
import app.routing.PointCache;

public class RoadLookup {
    public static String getStreetName(Context context, MapPos position) {
        // A null position returns null before any connection is opened.
        if (position == null) return null;
        try {
            try (Connection connection = DatabaseHelper.getConnection(context);
                 PreparedStatement preparedStatement = connection.prepareStatement(
                    "SELECT NAME FROM MAHALAT WHERE ST_INTERSECTS(ST_GEOMFROMTEXT(?1, 3857), GEOMETRY)")) {
            // Locale.US keeps the decimal separator a dot, as WKT needs, and %f prints six
            // decimals, so (5712345.5, 4234567.25) becomes POINT(5712345.500000 4234567.250000).
            preparedStatement.setString(1, String.format(Locale.US, "POINT(%f %f)", position.getX(), position.getY()));
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
            if(resultSet.next()) {
                // Only the first row is read, and JDBC matches the label "name" to the NAME column
                // regardless of case.
                return resultSet.getString("name");
            }
            }
            }
        } catch (SQLException throwable) {
            // A failed query ends the same way as no match, returning null.
            throwable.printStackTrace();
        }
        return null;
    }

    /**
     * fclass must not be null. Matching ignores case, so "Primary_Link" gives "boulevard", and any
     * class not listed falls back to "street".
     */
    public static String toRoadCategory(String fclass){
        switch (fclass.toLowerCase()) {
            case "residential":
                return "alley";
            case "secondary":
            case "secondary_link":
            case "tertiary":
            case "tertiary_link":
                return "street";
            case "primary":
            case "primary_link":
                return "boulevard";
            case "trunk":
            case "trunk_link":
                return "highway";
            default:
                return "street";
        }
    }

    public static PointCache findNearestRoad(Context context, MapPos clickPos) {
        // A non-null click always yields a PointCache; when no road matches or the query fails, it
        // holds only the road flag and the click coordinates.
        if (clickPos == null) return null;
        PointCache roadPoint = new PointCache();
        roadPoint.setRoad(true);
        roadPoint.setX(clickPos.getX());
        roadPoint.setY(clickPos.getY());
        try {
            try (Connection connection = DatabaseHelper.getConnection(context);
                 PreparedStatement preparedStatement = connection.prepareStatement("select id, title, type from roads " +
                    "WHERE " +
                    "GEOMETRY &&  ST_BUFFER(st_geomfromtext(?1, 3857),150) " +
                    "ORDER by st_distance(geometry,st_geomfromtext(?1,3857)) limit 1")) {
            preparedStatement.setString(1, String.format(Locale.US, "POINT (%f %f 0)", clickPos.getX(), clickPos.getY()));
            try (ResultSet resultSet = preparedStatement.executeQuery()) {

            if(resultSet.next()) {
                roadPoint.setId(resultSet.getInt("id"));
                String kindPrefix = "";
                int roadType = resultSet.getInt("type");
                // The icon is set from the raw type before the title is built, so it is set even
                // when the type has no prefix.
                roadPoint.setIconFromType(roadType);
                // Prefix the title with the kind of road, unless the title already names it
                switch (roadType) {
                    case 1:
                        kindPrefix = "بزرگراه ";
                        break;
                    case 4:
                        kindPrefix = "کوچه ";
                        break;
                    case 2:
                    case 3:
                        kindPrefix = "خیابان ";
                        break;
                    case 0:
                        kindPrefix = "میدان ";
                        break;
                }
                String roadName = resultSet.getString("title");
                // For a type outside 0 to 4 the prefix stays empty, and every string contains the
                // empty string, so the title is left as is. For type 2, a title that holds neither
                // the fixed marker nor the prefix gets the prefix added in front.
                if(!roadName.contains("بلوار") && !roadName.contains(kindPrefix)) roadName = kindPrefix + roadName;
                roadPoint.setTitle(roadName);
            }
            }
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return roadPoint;
    }


    /**
     * Unlike toRoadCategory, primary roads get the same word as secondary and tertiary ones, and
     * unknown classes get a separate fallback word.
     */
    public static String toPersianRoadType(String fclass){
        switch (fclass.toLowerCase()) {
            case "residential":
                return "کوچه";
            case "secondary":
            case "secondary_link":
            case "tertiary":
            case "tertiary_link":
            case "primary":
            case "primary_link":
                return "خیابان";
            case "trunk":
            case "trunk_link":
                return "بزرگراه";
            default:
                return "معبر";
        }
    }

    /**
     * Returns false only for "residential" in any letter case, and true for every other class,
     * including unknown ones.
     */
    public static boolean isNotResidential(String fclass){
        switch (fclass.toLowerCase()) {
            case "residential":
                return false;
            default:
                return true;
        }
    }
}
