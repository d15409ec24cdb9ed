/*
 * Persists trip records, a few location snapshots and timestamps in one private SharedPreferences
 * file, shared through a lazily created singleton. Travels live under one key as a Java-serialized
 * List encoded in Base64. addTravel and addTravels read that list, append to it and write it back.
 * getTravels returns the list and resets the key to an empty one, so each stored travel is handed
 * out once. Locations are spread over five prefixed keys by saveLocation and rebuilt by
 * loadLocation. The travel methods are synchronized on the instance, so their read-modify-write
 * cycles do not interleave.
 */
package app.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class TravelStorage {
    public static TravelStorage instance;
    public final SharedPreferences prefs;

    public TravelStorage(Context context) {
        new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);
        prefs = context.getSharedPreferences("OD_MATRIX", Context.MODE_PRIVATE);
    }

    /**
     * Not synchronized: the first caller's context opens the preferences, and contexts passed
     * later are ignored.
     */
    public static TravelStorage getInstance(Context context) {
        if (instance == null)
            instance = new TravelStorage(context);
        return instance;
    }

    public Location getStartLocation() {
        return loadLocation("start_location");
    }

    /**
     * When the key is missing, Base64.decode receives null and throws, so the catch starts a new
     * list. Unreadable stored data is replaced the same way, and what was stored is discarded.
     */
    public synchronized void addTravel(Travel travel) {
        String travel_list = prefs.getString("travels-list", null);

        List<Travel> travels;
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(
                    new ByteArrayInputStream(
                            Base64.decode(travel_list, Base64.DEFAULT)));
            Object o = objectInputStream.readObject();
            // Any object that is not a List is dropped in favor of an empty list.
            if (o instanceof List) {
                travels = (List<Travel>) o;
            } else {
                travels = new ArrayList<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
            travels = new ArrayList<>();
        }
        travels.add(travel);
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            new ObjectOutputStream(byteArrayOutputStream).writeObject(travels);
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // new value for the next read.
            prefs.edit().putString("travels-list", new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT))).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same cycle as addTravel, but it appends a whole collection in one write. Only I/O,
     * class-not-found and null-pointer errors fall back to an empty list; other exceptions
     * propagate to the caller.
     */
    public synchronized void addTravels(Collection<Travel> travels) {
        String travel_list = prefs.getString("travels-list", null);

        List<Travel> jTravels;
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(
                    new ByteArrayInputStream(
                            Base64.decode(travel_list, Base64.DEFAULT)));
            Object o = objectInputStream.readObject();
            if (o instanceof List) {
                jTravels = (List<Travel>) o;
            } else {
                jTravels = new ArrayList<>();
            }
        } catch (IOException | ClassNotFoundException | NullPointerException e) {
            e.printStackTrace();
            jTravels = new ArrayList<>();
        }
        jTravels.addAll(travels);
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            new ObjectOutputStream(byteArrayOutputStream).writeObject(jTravels);
            prefs.edit().putString("travels-list", new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT))).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the current time when no move time was ever saved.
     */
    public long getMoveTime() {
        return prefs.getLong("move_time", System.currentTimeMillis());
    }

    public Location getLastLocation() {
        return loadLocation("last");
    }

    public Location getLastJourney() {
        return loadLocation("lastJourney");
    }

    public Location getStopLocation() {
        return loadLocation("stop_location");
    }

    public long getStopTime() {
        return prefs.getLong("stop_time", System.currentTimeMillis());
    }

    /**
     * Draining read: the stored list is returned and the key is overwritten with an empty
     * serialized list, so a second call returns nothing until new travels are added. Decoding
     * errors silently yield an empty result.
     */
    public synchronized List<Travel> getTravels() {
        String travel_list = prefs.getString("travels-list", null);

        List<Travel> travels;
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(
                    new ByteArrayInputStream(
                            Base64.decode(travel_list, Base64.DEFAULT)));
            Object o = objectInputStream.readObject();
            if (o instanceof List) {
                travels = (List<Travel>) o;
            } else {
                travels = new ArrayList<>();
            }
        } catch (IOException | ClassNotFoundException | NullPointerException e) {
            travels = new ArrayList<>();
        }

        // Clear all travels
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            new ObjectOutputStream(byteArrayOutputStream).writeObject(new ArrayList<>());
            prefs.edit().putString("travels-list", new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT))).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return travels;
    }

    /**
     * Never returns null. A prefix that was never saved yields provider "MJ", latitude and
     * longitude 0.0 (the double whose bits are all zero), accuracy 0 and time 0.
     */
    public final Location loadLocation(String prefix) {
        Location loc = new Location(prefs.getString(prefix + "Provider", "MJ"));
        loc.setLatitude(Double.longBitsToDouble(prefs.getLong(prefix + "Latitude", 0)));
        loc.setLongitude(Double.longBitsToDouble(prefs.getLong(prefix + "Longitude", 0)));
        loc.setAccuracy(prefs.getFloat(prefix + "Accuracy", 0));
        loc.setTime(prefs.getLong(prefix + "Time", 0));
        return loc;
    }

    /**
     * Coordinates are stored as raw long bits because SharedPreferences has no double type and a
     * float would lose precision. The keys are the prefix followed by Latitude, Longitude,
     * Accuracy, Time and Provider.
     */
    public final void saveLocation(String prefix, Location loc) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(prefix + "Latitude", Double.doubleToLongBits(loc.getLatitude()));
        editor.putLong(prefix + "Longitude", Double.doubleToLongBits(loc.getLongitude()));
        editor.putFloat(prefix + "Accuracy", loc.getAccuracy());
        editor.putLong(prefix + "Time", loc.getTime());
        editor.putString(prefix + "Provider", loc.getProvider());
        editor.apply();
    }

    public void saveLastJourney(Location lastTrackingLocation) {
        saveLocation("lastJourney", lastTrackingLocation);
    }

    public void saveLast(Location location) {
        saveLocation("last", location);
    }

    public void saveMoveTime() {
        recordEvent("move_time", System.currentTimeMillis());
        prefs.edit().putLong("move_time", System.currentTimeMillis()).apply();
    }

    public void saveStartLocation(Location location) {
        recordEvent("start_location", location);
        saveLocation("start_location", location);
    }

    public void saveStopLocation(Location location) {
        recordEvent("stop_location", location);
        saveLocation("stop_location", location);
    }

    public void saveStopTimeNow() {
        saveStopTime(System.currentTimeMillis());
    }

    public void saveStopTime(long time) {
        recordEvent("stop_time", System.currentTimeMillis());
        // The stored value is the time argument, which getStopTime later returns.
        prefs.edit().putLong("stop_time", time).apply();
    }

    public synchronized void recordEvent(String event, Object value) {
    }
}
