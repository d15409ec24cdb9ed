/*
 * Keeps recently used routes in the RouteCache SharedPreferences file, each as a JSON string under
 * a key holding the epoch milliseconds of its save. That key serves as both the route's storeId
 * and its age. saveRoute deletes the stored entry that matchesRoute reports as the same route,
 * then writes the new one under the current time. loadRoutes sorts newest first and deletes all
 * but the first 20 from storage. The class shares its simple name with app.routing.RouteCache, the
 * stored type, which is why that type is always written fully qualified.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RouteCache {

    public String prefsName = "RouteCache";
    public static RouteCache instance;
    public final Context context;

    /**
     * Created lazily without synchronization; the first call's context is kept for the life of the
     * process and later ones are ignored.
     */
    public static RouteCache getInstance(Context context) {
        if (instance == null) {
            instance = new RouteCache(context);
        }
        return instance;
    }


    public RouteCache(Context context) {
        this.context = context;
    }

    public void saveRoute(app.routing.RouteCache routeCache) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Map<String, ?> preferencesMap = prefs.getAll();

        // The break means at most one older duplicate is removed, and entries that fail to parse
        // are skipped and stay stored.
        for (Map.Entry<String, ?> stringEntry : preferencesMap.entrySet()) {
            try {
                if (routeCache.matchesRoute(new app.routing.RouteCache().parseJson(stringEntry.getValue().toString()))) {
                    removeRoute(Long.parseLong(stringEntry.getKey()));
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        // Two saves in the same millisecond share a key, so the later one overwrites the earlier.
        editor.putString(String.valueOf(Calendar.getInstance().getTimeInMillis()), routeCache.toJson().toString());
        editor.apply();
    }

    public List<app.routing.RouteCache> loadRoutes() {
        List<app.routing.RouteCache> list = new ArrayList<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Map<String, ?> preferencesMap = sharedPreferences.getAll();

        try {
            for (Map.Entry<String, ?> stringEntry : preferencesMap.entrySet()) {
                try {
                    final app.routing.RouteCache routeCache = new app.routing.RouteCache().parseJson(stringEntry.getValue().toString());
                    // A non-numeric key throws here, so the entry is left out of the list but
                    // stays in storage.
                    routeCache.storeId = Long.parseLong(stringEntry.getKey());
                    list.add(routeCache);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Newest first, because a larger key means a later save.
        Collections.sort(list, (o1, o2) -> compareByTimeDesc(o1, o2));
        // Entries from index 20 onward are removed from storage but are still in the list this
        // call returns.
        for (int i = 20; i < list.size(); i++)
            removeRoute(list.get(i).storeId);
        return list;
    }

    /**
     * Returns null when no key equals id or its entry fails to parse; the returned entry's
     * storeId is not set.
     */
    public app.routing.RouteCache findRoute(long id) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Map<String, ?> preferencesMap = sharedPreferences.getAll();
        for (Map.Entry<String, ?> stringEntry : preferencesMap.entrySet()) {
            try {
                // A key that is not a number throws, and the catch skips it.
                if (Long.parseLong(stringEntry.getKey()) == id) {
                    final app.routing.RouteCache routeCache = new app.routing.RouteCache().parseJson(stringEntry.getValue().toString());
                    return routeCache;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean hasRoutes() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Map<String, ?> preferencesMap = sharedPreferences.getAll();
        try {
            for (Map.Entry<String, ?> stringEntry : preferencesMap.entrySet()) {
                // Returns on the first entry, whether it parses or not, so the only false case is
                // an empty file.
                return true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }


    public static int compareByTimeDesc(app.routing.RouteCache o1, app.routing.RouteCache o2) {
        // The larger storeId sorts first: 300 against 200 gives -1, so 300 comes ahead, and equal
        // ids give 1.
        return o1.storeId > o2.storeId ? -1 : 1;
    }

    public void clearRoutes() {
        // Removes every stored entry, including any that would not parse.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public void removeRoute(final long routeId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.remove(String.valueOf(routeId));
        editor.apply();
    }

}
