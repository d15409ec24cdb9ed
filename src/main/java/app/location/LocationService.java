/*
 * Tracks the device position as a sticky started service, feeding readings from three sources into
 * updatePosition: the fused provider from Play services when it is available, plus the platform
 * GPS and network providers. onStartCommand begins tracking once fine location permission is
 * granted. startLocationTracking asks for the cached last reading, then registers the fused
 * callback and both LocationManager listeners. All sources share lastUpdateTime, which gates
 * network readings. updatePosition projects each reading, keeps the current and previous
 * positions, and persists the latest one at most every five seconds. onDestroy unregisters
 * everything through stopTracking.
 */
package app.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.lifecycle.LifecycleService;

import com.rallevia.core.MapPos;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.List;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;

import org.zenvevex.carto.map.android.view.MapView;

import androidx.core.content.ContextCompat;

import app.map.geo.Screen;

import app.util2.PlayServices;
import app.util2.Preferences;

public class LocationService extends LifecycleService {

    /**
     * Set by startFusedUpdates only when Play services is available; otherwise it stays null,
     * which stopFusedUpdates checks before removing anything.
     */
    public FusedLocationProviderClient fusedClient;
    public LocationCallback fusedCallback;
    /**
     * Assigned by startLocationManagerUpdates; together with fusedClient it tells onStartCommand
     * whether tracking has already been started.
     */
    public LocationManager locationManager;
    public LocationListener gpsListener;
    public LocationListener networkListener;

    /**
     * Wall-clock millis of the last lastKnownPosition write; it starts at zero, so the first
     * reading is always saved.
     */
    public long lastSavedTime;

    /**
     * Positions in the map projection; previousPos holds the value currentPos had before the
     * latest reading.
     */
    public MapPos currentPos;
    public MapPos previousPos;
    /**
     * Milliseconds: 300 is both the fastest fused interval and the LocationManager minimum time,
     * and 500 is the requested fused interval.
     */
    public long minUpdateInterval = 300;
    public long updateInterval = 500;
    /**
     * Millis of the last accepted fused or GPS reading, or of the last network reading that passed
     * the ten-second gate.
     */
    public long lastUpdateTime;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Both fields stay null when the permission check fails, so a later start command retries;
        // once tracking has started, repeated commands register no duplicate listeners.
        if (fusedClient == null && locationManager == null) {
            startLocationTracking();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs the
        // check above again.
        return START_STICKY;
    }

    /**
     * getLastLocation can deliver null when no cached reading exists, so that case is dropped.
     */
    private void handleFusedLocation(Location location) {
        if (location != null) {
            updatePosition(location, 1, true);
        }
    }

    /**
     * Without fine location permission nothing is registered and the tracking fields stay null;
     * the methods below suppress the permission lint because this check comes before them.
     */
    public final void startLocationTracking() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The cached reading gives a position at once, before live updates arrive.
        requestLastLocation();
        startFusedUpdates();
        startLocationManagerUpdates();
    }

    /**
     * Uses its own client rather than fusedClient; when Play services is missing, the thrown
     * exception only routes to the catch, so nothing is requested.
     */
    @SuppressLint("MissingPermission")
    public final void requestLastLocation() {
        try {
            if (!PlayServices.isAvailable(this))
                throw new Exception("Fuse Exception...");

            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);
            client.getLastLocation().addOnSuccessListener(location -> handleFusedLocation(location));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("MissingPermission")
    public final void startFusedUpdates() {
        try {
            if (!PlayServices.isAvailable(this))
                throw new Exception("Fuse Exception...");

            fusedClient = LocationServices.getFusedLocationProviderClient(this);

            fusedCallback = new LocationCallback() {
                @Override
                public void onLocationAvailability(LocationAvailability locationAvailability) {
                    super.onLocationAvailability(locationAvailability);
                }

                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null)
                        return;

                    try {
                        List<Location> locs = locationResult.getLocations();
                        // An empty location list throws here and lands in the catch below, which
                        // drops the result.
                        Location location = locs.get(0);
                        for (Location loc : locs) {
                            if (loc.getAccuracy() > location.getAccuracy())
                                location = loc;
                        }

                        // Removes only the GPS and network listeners of LocationManager, not this
                        // fused callback, so after the first fused result only fused updates keep
                        // arriving.
                        removeAllUpdates(LocationService.this);
                        // Recording the time holds off network readings for the next ten seconds.
                        setLastUpdateTime(LocationService.this, System.currentTimeMillis());
                        updatePosition(location, 1, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // Requests a 500 ms interval with a 300 ms fastest interval at high accuracy.
            LocationRequest request = createRequest(updateInterval, minUpdateInterval);
            // A null Looper makes the fused client deliver callbacks on the calling thread's
            // looper.
            fusedClient.requestLocationUpdates(request, fusedCallback, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("MissingPermission")
    public final void startLocationManagerUpdates() {
        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            gpsListener = new LocationListener() {
                @Override
                public void onLocationChanged(final Location location) {
                    // GPS readings are always accepted, and refreshing lastUpdateTime also
                    // suppresses network readings.
                    setLastUpdateTime(LocationService.this, System.currentTimeMillis());
                    updatePosition(location, 2, false);
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {
                }

                @Override
                public void onProviderEnabled(String s) {
                }

                @Override
                public void onProviderDisabled(String s) {
                }
            };

            networkListener = new LocationListener() {
                @Override
                public void onLocationChanged(final Location location) {
                    final long currentTime = System.currentTimeMillis();
                    // Network readings pass only when nothing was accepted for more than 10 s.
                    // With lastUpdateTime 1000, a reading at 11000 is dropped because 11000 <
                    // 11000 is false, and one at 11001 is used.
                    if ((getLastUpdateTime(LocationService.this) + 10000L) < currentTime) {
                        setLastUpdateTime(LocationService.this, currentTime);
                        updatePosition(location, 3, false);
                    }
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {
                }

                @Override
                public void onProviderEnabled(String s) {
                }

                @Override
                public void onProviderDisabled(String s) {
                }
            };

            // Minimum time is 300 ms and minimum distance is 0, so any movement is reported, but
            // no more often than that.
            if (locationManager != null) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minUpdateInterval, 0.0f, networkListener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minUpdateInterval, 0.0f, gpsListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts longitude, latitude and altitude from WGS84 to the web Mercator projection, then
     * shifts currentPos into previousPos. An exception, for example from a null location, is
     * printed and leaves both positions unchanged.
     */
    public void updatePosition(Location location, int source, boolean setMapCenter) {
        try {
            MapPos result = MapView.webMercatorProjection.fromWgs84(new MapPos(
                    location.getLongitude(),
                    location.getLatitude(),
                    location.getAltitude()));

            long currentTime = System.currentTimeMillis();
            // Persistence is throttled to one write per 5 s. With lastSavedTime 20000, a reading
            // at 24000 only updates the positions, and one at 25001 is also saved.
            if ((lastSavedTime + 5000) < currentTime) {
                // The saved point drops the altitude by writing z as 0.
                Preferences.getInstance(this).put(Screen.Main, "lastKnownPosition",
                        new MapPos(result.getX(), result.getY(), 0)
                );
                lastSavedTime = currentTime;
            }

            previousPos = currentPos;
            currentPos = result;

            // On the first reading there is no earlier position, so both fields hold the same
            // point.
            if (previousPos == null)
                previousPos = result;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static helper used by the fused callback; it removes only the LocationManager listeners.
     */
    public static void removeAllUpdates(LocationService service) {
        service.removeLocationListeners();
    }

    /**
     * Does nothing if fused updates were never started.
     */
    public final void stopFusedUpdates() {
        try {
            if (fusedClient != null && fusedCallback != null)
                fusedClient.removeLocationUpdates(fusedCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the fused callback and the LocationManager listeners so that no callback reaches
        // the destroyed service.
        stopTracking();
    }

    /**
     * fastInterval is the shortest spacing at which updates may be delivered, while updateInterval
     * is the rate asked for.
     */
    public static LocationRequest createRequest(long updateInterval, long fastInterval) {
        LocationRequest request = LocationRequest.create();
        request.setInterval(updateInterval);
        request.setFastestInterval(fastInterval);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return request;
    }

    public final void stopTracking() {
        stopFusedUpdates();
        removeLocationListeners();
    }

    /**
     * Each listener is removed only if it was created, so this can run before or after
     * startLocationManagerUpdates.
     */
    public final void removeLocationListeners() {
        try {
            if (locationManager != null) {
                if (networkListener != null)
                    locationManager.removeUpdates(networkListener);
                if (gpsListener != null)
                    locationManager.removeUpdates(gpsListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static long getLastUpdateTime(LocationService service) {
        return service.lastUpdateTime;
    }

    /**
     * Returns the stored value so a caller can use it directly.
     */
    public static long setLastUpdateTime(LocationService service, long lastUpdateTime) {
        service.lastUpdateTime = lastUpdateTime;
        return lastUpdateTime;
    }
}
