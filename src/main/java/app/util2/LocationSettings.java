/*
 * Asks the system location service on every call whether the GPS and network providers are both
 * switched on; nothing is cached, so a changed setting shows on the next call.
 */
package app.util2;

import android.content.Context;
import android.location.LocationManager;

/**
 * The device's location settings.
 */
public class LocationSettings {

    /**
     * High accuracy means both the GPS and the network location providers are on.
     */
    public static boolean isHighAccuracyEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
