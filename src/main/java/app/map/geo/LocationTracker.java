/*
 * Keeps one tracker over the Android LocationManager that turns raw fixes into map positions.
 * startUpdates, reached through start and restart, clears old registrations, asks every enabled
 * provider for updates through one ProviderListener each, and then seeds with a recent cached fix.
 * Every fix passes through handleLocation. It drops near-zero points, keeps only fixes that
 * isBetterLocation prefers, and projects them. Fixes inside the map bounds are offered to the
 * registered filters, and each filter that accepts is removed. Fix handling and filter list
 * changes synchronize on the tracker.
 */
package app.map.geo;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.rallevia.core.MapPos;
import com.rallevia.projections.Projection;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationTracker {
    /**
     * The shared tracker, created by getInstance and cleared by destroyInstance.
     */
    public static LocationTracker instance = null;

    public final LocationManager locationManager;

    /**
     * One listener per provider name, so stopUpdates can remove each registration; entries stay
     * after stopping and are reused on restart.
     */
    public final Map<String, LocationListener> providerListeners = new HashMap<String, LocationListener>();

    public final Projection projection;

    public final Context context;

    /**
     * The raw WGS84 fix last accepted by isBetterLocation and the baseline for the next
     * comparison. It is kept even when that fix lies outside the map bounds.
     */
    public Location lastLocation;

    public boolean hasInitialFix;

    /**
     * Projected form of lastLocation, or null when that fix lay outside the map bounds.
     */
    public MapPos lastPosition;

    /**
     * One-shot filters, each offered every in-bounds fix until it accepts one.
     */
    public final ArrayList<LocationFilter> listeners = new ArrayList<LocationFilter>();

    public LocationTracker(Context context, Projection projection) {
        this.context = context;
        this.projection = projection;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Static bridges that ProviderListener uses to reach the tracker.
     */
    public static boolean forwardProviderEnabled(LocationTracker tracker, boolean useLastKnown, String provider) {
        return tracker.requestProviderUpdates(useLastKnown, provider);
    }

    public static void forwardLocation(LocationTracker tracker, Location location) {
        tracker.handleLocation(location);
    }

    /**
     * A fix newer by more than three minutes (180000 ms) always wins, and one older by more never
     * does. Inside that window, an equal or smaller accuracy radius wins; a larger one wins only
     * if the fix is not older, at most 200 m worse and from the same provider. Example: a fix 30 s
     * newer at 50 m against 20 m has delta 30, so it is true from gps against gps and false from
     * network against gps.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }

        // initial time difference
        long timeDelta = location.getTime() - currentBestLocation.getTime();

        boolean isSignificantlyNewer = timeDelta > 1000 * 60 * 3;
        boolean isSignificantlyOlder = timeDelta < -1000 * 60 * 3;
        boolean isNewer = timeDelta >= 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // accuracy delta
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());

        // The float difference is cut to int first, so a fix 0.7 m worse has delta 0 and counts as
        // equally accurate.
        boolean isMuchLessAccurate = accuracyDelta >= 0;
        boolean isMuchMoreAccurate = accuracyDelta <= 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        if (isMuchMoreAccurate) {
            return true;
        } else if (isNewer && !isMuchLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    public static boolean isSameProvider(String provider1, String provider2) {
        // Case-insensitive equality; a null provider throws NullPointerException.
        return provider1.toLowerCase().compareTo(provider2.toLowerCase()) == 0;
    }

    /**
     * Lazy singleton: only the first call's context and projection are used, and later arguments
     * are ignored until destroyInstance.
     */
    public static LocationTracker getInstance(Context context, Projection projection) {
        if (instance == null)
            instance = new LocationTracker(context, projection);
        return instance;
    }

    public static void destroyInstance() {
        if (instance != null) {
            // Stops provider updates before dropping the instance, so the old listeners stop
            // feeding a tracker that getInstance no longer returns.
            instance.stopUpdates();
        }
        instance = null;
    }

    public final LocationListener getProviderListener(String provider) {
        LocationListener pListener = providerListeners.get(provider);
        if (pListener == null) {
            pListener = new ProviderListener();
            providerListeners.put(provider, pListener);
        }
        return pListener;
    }

    public MapPos getLastPosition() {
        return lastPosition;
    }

    public final synchronized void handleLocation(Location location) {
        // A location whose absolute latitude plus absolute longitude is below 0.1 is dropped, so
        // points near 0,0 are ignored.
        if (location == null || Math.abs(location.getLatitude()) + Math.abs(location.getLongitude()) < 0.1)
            return;
        // A rejected fix leaves lastLocation, lastPosition and the filters untouched.
        if (!isBetterLocation(location, lastLocation)) {
            return;
        }
        lastLocation = location;

        // The projection takes x = longitude and y = latitude.
        MapPos position = projection.fromWgs84(new MapPos(location.getLongitude(), location.getLatitude()));

        // An out-of-bounds fix clears lastPosition and is not offered to any filter.
        if (!AppUtils.getMapBounds(context).contains(position)) {
            if (!hasInitialFix) {
                hasInitialFix = true;
            }
            lastPosition = null;
            return;
        }
        lastPosition = position;
        // Filters that accept the location are removed afterwards
        List<LocationFilter> filterGo = new ArrayList();
        for (LocationFilter filter : listeners) {
            if (filter.accept(location, lastPosition)) {
                filterGo.add(filter);
            }
        }

        // Removal is done in a second pass because removing from listeners inside its for-each
        // loop would throw ConcurrentModificationException.
        for (LocationFilter filter : filterGo) {
            removeListener(filter);
        }
    }

    public synchronized void removeListener(LocationFilter listener) {
        listeners.remove(listener);
    }

    public final void saveLastLocation(Location location) {
        // Stores latitude and longitude as strings in a private preferences file, written
        // asynchronously by apply.
        SharedPreferences prefs = context.getSharedPreferences("LAST_USER_LOCATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lat", String.valueOf(location.getLatitude()));
        editor.putString("lng", String.valueOf(location.getLongitude()));
        editor.apply();
    }

    /**
     * Returns true only when the provider is enabled, fine or coarse permission is held on API 23
     * and above, and the request has been made. Any Throwable is printed and gives false.
     * Continuous updates use a minimum of 10 ms and 10 m between fixes.
     */
    public final boolean requestProviderUpdates(boolean singleUpdate, String provider) {
        try {
            if (locationManager.isProviderEnabled(provider)) {
                // Below API 23 permissions are granted at install, so the check applies only from
                // API 23 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                if (singleUpdate) {
                    locationManager.requestSingleUpdate(provider, getProviderListener(provider), null);
                } else {
                    locationManager.requestLocationUpdates(provider, 10, 10, getProviderListener(provider));
                }
                return true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
        return false;
    }

    public synchronized void addListener(LocationFilter listener) {
        listeners.add(listener);
    }

    public synchronized boolean start() {
        return startUpdates(true);
    }

    /**
     * Removes earlier registrations first, so a restart begins from none; reset clears
     * hasInitialFix.
     */
    public final synchronized boolean startUpdates(boolean reset) {
        stopUpdates();
        if (reset) {
            hasInitialFix = false;
        }
        // Passing true lists only enabled providers. Each request's result is ignored for the
        // return value: [passive] gives false, while [passive, gps] gives true.
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            requestProviderUpdates(false, provider);
        }
        useLastKnownLocation(providers);
        // Only the passive provider does not count as a usable provider
        return (providers.size() != 0) && (providers.size() != 1 || !providers.get(0).equals(LocationManager.PASSIVE_PROVIDER));
    }

    public final void stopUpdates() {
        for (Map.Entry<String, LocationListener> e : providerListeners.entrySet()) {
            // Without either permission on API 23 and above, it returns before removing anything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            locationManager.removeUpdates(e.getValue());
        }
    }

    public boolean restart() {
        return start();
    }

    /**
     * Only cached fixes from the last 60000 ms count, so one from 90 s ago is skipped. The best of
     * the rest, chosen by isBetterLocation, goes through handleLocation and is saved even if
     * handleLocation rejects it.
     */
    public final void useLastKnownLocation(List<String> providers) {
        Location bestLocation = null;
        if (locationManager != null) {
            for (String provider : providers) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                Location lastKnownLoc = locationManager.getLastKnownLocation(provider);
                if (lastKnownLoc != null && lastKnownLoc.getTime() > System.currentTimeMillis() - 60000 && (bestLocation == null || isBetterLocation(lastKnownLoc, bestLocation))) {
                    bestLocation = lastKnownLoc;
                }
            }
            if (bestLocation != null) {
                handleLocation(bestLocation);
                saveLastLocation(bestLocation);
            }
        }
    }

    /**
     * Registered once per provider through getProviderListener. Fixes go to handleLocation and a
     * newly enabled provider gets continuous updates, while disabling and status changes are
     * ignored.
     */
    public class ProviderListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            forwardLocation(LocationTracker.this, location);
        }

        @Override
        public void onProviderEnabled(String provider) {
            forwardProviderEnabled(LocationTracker.this, false, provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Returning true unsubscribes the filter after this fix; false keeps it for the next in-bounds
     * fix.
     */
    public interface LocationFilter {
        boolean accept(Location location, MapPos position);
    }
}
