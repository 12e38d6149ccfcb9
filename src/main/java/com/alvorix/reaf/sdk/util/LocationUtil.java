/*
 * Picks the newest last-known location among the enabled providers. Providers the app may not
 * read are skipped; with no LocationManager or no fix the result is null.
 */
package com.alvorix.reaf.sdk.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public final class LocationUtil {

    public static Location getBestLastKnownLocation(LocationManager locationManager, Context context) {
        if (locationManager == null) {
            return null;
        }
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location;
            try {
                location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                continue;
            }
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
