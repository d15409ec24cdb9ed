/*
 * Wraps SharedPreferences as a process-wide singleton. Each Screen constant names its own
 * preferences file, and every getter and setter reaches it through section. Writes use apply, so a
 * value can be read at once while the disk write finishes in the background. Positions are stored
 * as "x,y,z" text, and a companion key ending in "Time" holds the moment they were stored, in
 * milliseconds.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.rallevia.core.MapPos;

import org.zenvevex.carto.map.android.view.MapView;

import app.map.geo.Screen;

/**
 * The app's settings, one preferences file per screen section (Screen.Navigator keeps the
 * navigator's, Screen.Main the last known position, and so on).
 */
public class Preferences {

    /**
     * getLastPosition and getLastLocation read back only the positions stored under this key in
     * Screen.Main.
     */
    private static final String LAST_POSITION = "lastKnownPosition";

    private static Preferences instance;
    private final Context context;

    private Preferences(Context context) {
        this.context = context;
    }

    public static synchronized Preferences getInstance(Context context) {
        // one per application: a new application (a new process, or a test's) gets its own
        if (instance == null || instance.context != context.getApplicationContext()) {
            // Holding the application context rather than the caller's keeps the singleton from
            // holding on to an activity.
            instance = new Preferences(context.getApplicationContext());
        }
        return instance;
    }

    private SharedPreferences section(Screen screen) {
        // The file name is the enum constant's name, so renaming a Screen constant leaves its
        // stored values behind under the old name.
        return context.getSharedPreferences(screen.name(), Context.MODE_PRIVATE);
    }

    public boolean getBoolean(Screen screen, String key, boolean defaultValue) {
        return section(screen).getBoolean(key, defaultValue);
    }

    public void putBoolean(Screen screen, String key, boolean value) {
        section(screen).edit().putBoolean(key, value).apply();
    }

    public int getInt(Screen screen, String key, int defaultValue) {
        return section(screen).getInt(key, defaultValue);
    }

    public void putInt(Screen screen, String key, int value) {
        section(screen).edit().putInt(key, value).apply();
    }

    public String getString(Screen screen, String key, String defaultValue) {
        return section(screen).getString(key, defaultValue);
    }

    public void putString(Screen screen, String key, String value) {
        section(screen).edit().putString(key, value).apply();
    }

    public long getTimestamp(Screen screen, String key, long defaultValue) {
        return section(screen).getLong(key, defaultValue);
    }

    public void setTimestamp(Screen screen, String key, long time) {
        section(screen).edit().putLong(key, time).apply();
    }

    /**
     * Keeps a map position, with the time it was stored.
     */
    public void put(Screen screen, String key, MapPos position) {
        // A double turned into a string always uses '.' for decimals, whatever the locale, so the
        // comma separator never clashes with a number and getLastPosition can split on it.
        section(screen).edit()
                .putString(key, position.getX() + "," + position.getY() + "," + position.getZ())
                .putLong(key + "Time", System.currentTimeMillis())
                .apply();
    }

    /**
     * The last known position in map (web mercator) coordinates, or null when none was stored.
     */
    public MapPos getLastPosition() {
        String value = section(Screen.Main).getString(LAST_POSITION, null);
        if (value == null) {
            return null;
        }
        String[] xyz = value.split(",");
        // A stored value without three comma-separated numbers throws here.
        return new MapPos(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
    }

    /**
     * The last known position as a location in degrees, timed when it was stored; null when none
     * was stored.
     */
    public Location getLastLocation() {
        MapPos position = getLastPosition();
        if (position == null) {
            return null;
        }
        // toWgs84 gives longitude as X and latitude as Y.
        MapPos lngLat = MapView.webMercatorProjection.toWgs84(position);
        Location location = new Location("preferences");
        location.setLongitude(lngLat.getX());
        location.setLatitude(lngLat.getY());
        // When no time was stored, the location is timed 0.
        location.setTime(section(Screen.Main).getLong(LAST_POSITION + "Time", 0));
        return location;
    }

    /**
     * Empties every section.
     */
    public void clear() {
        // Only the sections named by the current Screen constants are emptied.
        for (Screen screen : Screen.values()) {
            section(screen).edit().clear().apply();
        }
    }
}
