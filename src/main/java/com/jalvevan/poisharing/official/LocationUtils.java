/*
 * Answers whether the GPS or the network location provider is switched on, both through one helper
 * that asks the system LocationManager.
 */
package com.jalvevan.poisharing.official;

import android.content.Context;
import android.location.LocationManager;

/**
 * Whether a location provider is enabled.
 */
public class LocationUtils {

    public static boolean checkGpsStatus(Context context) {
        return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
    }

    public static boolean checkNetworkStatus(Context context) {
        return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
    }

    private static boolean isProviderEnabled(Context context, String provider) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager service gives false rather than a NullPointerException.
        return locationManager != null && locationManager.isProviderEnabled(provider);
    }
}
