/*
 * Keeps recent search results as PointCache JSON strings in the SearchCache SharedPreferences
 * file, keyed by the epoch milliseconds of each save. saveSearch removes one stored entry with the
 * same id before writing. loadSearches parses every entry, deletes those whose road or point id is
 * no longer in the local database, sorts newest first and trims storage to 20. Bus lines, bus
 * stations and negative ids are kept without a database check.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;

import database.DatabaseHelper;
import app.routing.PointCache;

public class SearchHistoryCache {

    public static SearchHistoryCache instance;

    /**
     * Created lazily without synchronization; the first caller's context is kept and later ones
     * are ignored.
     */
    public static SearchHistoryCache getInstance(Context context) {
        if (instance == null) {
            instance = new SearchHistoryCache(context);
        }
        return instance;
    }

    public final Context appContext;

    public SearchHistoryCache(Context appContext) {
        this.appContext = appContext;
    }

    public void saveSearch(PointCache pointCache) throws JSONException {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("SearchCache", Context.MODE_PRIVATE);
        Map<String, ?> preferencesMap = sharedPreferences.getAll();

        for (Map.Entry<String, ?> stringEntry : preferencesMap.entrySet()) {
            try {
                // Entries are compared only by getId, so a road and a point with equal ids count
                // as the same search.
                if (new PointCache().parseJson(stringEntry.getValue().toString()).getId() == pointCache.getId()) {
                    removeSearch(Long.parseLong(stringEntry.getKey()));
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SharedPreferences.Editor editor = appContext.getSharedPreferences("SearchCache", Context.MODE_PRIVATE).edit();
        // Two saves in the same millisecond share a key, so the later one overwrites the earlier.
        editor.putString(String.valueOf(Calendar.getInstance().getTimeInMillis()), pointCache.toJson());
        editor.apply();
    }

    /**
     * True when at least one row in points has that id; the connection is the caller's and stays
     * open.
     */
    public final boolean hasPoint(int idPoint, Connection connection) throws SQLException {
        PreparedStatement preparedStatement = connection.prepareStatement("SELECT id FROM points WHERE id=?");
        preparedStatement.setInt(1, idPoint);
        ResultSet resultSet = preparedStatement.executeQuery();
        return resultSet.next();
    }

    /**
     * Same check against the roads table, used for entries flagged as roads.
     */
    public final boolean hasRoad(int idRoad, Connection connection) throws SQLException {
        PreparedStatement preparedStatement = connection.prepareStatement("SELECT id FROM roads WHERE id=?");
        preparedStatement.setInt(1, idRoad);
        ResultSet resultSet = preparedStatement.executeQuery();
        return resultSet.next();
    }

    public ArrayList<PointCache> loadSearches() {
        ArrayList<PointCache> list = new ArrayList<>();
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("SearchCache", Context.MODE_PRIVATE);
        Map<String, ?> preferencesMap = sharedPreferences.getAll();

        try {
            // One connection serves every existence check; if it cannot be opened, the outer catch
            // leaves the list empty.
            Connection connection = DatabaseHelper.getConnection(appContext);
            for (Map.Entry<String, ?> stringEntry : preferencesMap.entrySet()) {
                try {
                    final PointCache point = new PointCache().parseJson(stringEntry.getValue().toString());
                    point.setStorageId(Long.parseLong(stringEntry.getKey()));
                    // Drop stored points whose road or point no longer exists in the database
                    if (point.getId() >= 0 && (!point.isRoad() || !hasRoad(point.getId(), connection)) &&
                            (point.isRoad() || !hasPoint(point.getId(), connection)) && !point.isBusLine() && !point.isBusStation()) {
                        removeSearch(point.getStorageId());
                        continue;
                    }
                    list.add(point);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Failures for a single entry are caught inside the loop, so this close is reached
            // unless getConnection or the iteration itself throws.
            connection.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        Collections.sort(list, SearchHistoryCache::compareByTimeDesc);

        // Entries from index 20 onward leave storage but remain in the list returned now.
        for (int i = 20; i < list.size(); i++)
            removeSearch(list.get(i).getStorageId());
        return list;
    }

    public static int compareByTimeDesc(PointCache o1, PointCache o2) {
        // The larger storage id, meaning the later save, sorts first, and equal ids give 1.
        return o1.getStorageId() > o2.getStorageId() ? -1 : 1;
    }

    public final void removeSearch(final long searchId) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences("SearchCache", Context.MODE_PRIVATE).edit();
        editor.remove(String.valueOf(searchId));
        editor.apply();
    }

    public void clearAll() {
        // Removes every entry, including any that fail to parse.
        appContext.getSharedPreferences("SearchCache", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
