/*
 * Takes a location fix and sends a beacon check-in with it. The shop, session, device and interval
 * values captured at construction go with it, along with ReafService.macAddress and the
 * coordinates as decimal strings. Location polling then stops, so later fixes are not posted. Any
 * failure clears the monitoring flag and is reported, and the provider callbacks do nothing.
 */
package com.alvorix.reaf.sdk.ibeacon;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import jp.melvilia.sdk.core.scan.BeaconProximity;

import com.alvorix.reaf.sdk.util.ErrorReporter;

final class LocationUpdateListener implements LocationListener {

	final ReafService service;
	final BeaconProximity apiClient;
	final String shopId;
	final String sessionKey;
	final String deviceId;
	final int intervalSeconds;

	LocationUpdateListener(ReafService service, BeaconProximity apiClient,
			String shopId, String sessionKey, String deviceId,
			int intervalSeconds) {
		this.service = service;
		this.apiClient = apiClient;
		this.shopId = shopId;
		this.sessionKey = sessionKey;
		this.deviceId = deviceId;
		this.intervalSeconds = intervalSeconds;
	}

	@Override
	public final void onLocationChanged(Location location) {
		try {
			// Numbers are sent as text, e.g. an interval of 30 becomes "30" and a latitude of 35.5
			// becomes "35.5".
			ReafService.postBeaconCheckin(service, apiClient, shopId, sessionKey,
					ReafService.macAddress, deviceId,
					Integer.toString(intervalSeconds),
					Double.toString(location.getLatitude()),
					Double.toString(location.getLongitude()));
			// Polling stops only after the post call returns normally; if postBeaconCheckin
			// throws, this call is skipped and the catch runs instead.
			ReafService.stopLocationPolling(service);
		} catch (Throwable e) {
			ReafService.monitoring = false;
			ErrorReporter.reportError(service, e);
		}
	}

	@Override
	public final void onProviderDisabled(String provider) {
	}
	@Override
	public final void onProviderEnabled(String provider) {
	}
	@Override
	public final void onStatusChanged(String provider, int status, Bundle bl) {
	}
}
