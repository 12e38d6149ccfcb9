/*
 * Location helper built with a Context and used directly. The Service overrides only answer
 * binding with null. getLocation checks that either location permission is granted, requests
 * updates from GPS first and the network provider second, and takes that provider's last known
 * fix. The fix is cached in lastLocation; once it is set, later calls make no new requests and
 * return it. The first delivered update unregisters the listener.
 */
package jp.gartador.copro.common.method;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

public class LocationService extends Service implements LocationListener {
	private final Context context;
	boolean gpsEnabled = false;
	boolean networkEnabled = false;
	boolean fallbackEnabled = false;
	Location lastLocation;
	protected LocationManager locationManager;
	public LocationService(Context context) {
		this.context = context;
	}
	/**
	 * Returns null when no permission is granted, no provider is enabled, or no provider has a
	 * cached fix. Any exception is swallowed and the current lastLocation is returned.
	 */
	public Location getLocation() {
		try {
			locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				if (gpsEnabled && lastLocation == null) {
					// Registers this object for updates at most every 10000 ms or 10 m. The
					// registration lasts until onLocationChanged removes it.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
					if (locationManager != null) {
						lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}
				}
				// The network provider is tried only when GPS left no cached fix.
				if (lastLocation == null && networkEnabled) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, this);
					if (locationManager != null) {
						lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				}
			}
		} catch (Exception ex) {}
		return lastLocation;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onLocationChanged(Location location) {
		// The first fix unregisters this listener from all providers and is itself discarded.
		// lastLocation therefore only ever comes from getLastKnownLocation.
		locationManager.removeUpdates(this);
	}
	@Override
	public void onProviderDisabled(String provider) {
	}
	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
