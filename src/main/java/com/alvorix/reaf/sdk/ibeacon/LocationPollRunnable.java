/*
 * Performs one poll step of the check-in location wait. Once elapsedMs has reached 5000 and the
 * network or GPS provider is enabled, it stops the timer and listener and posts the check-in with
 * the best last-known location.
 */
package com.alvorix.reaf.sdk.ibeacon;

import android.location.Location;
import android.location.LocationManager;

import com.alvorix.reaf.sdk.util.ErrorReporter;
import com.alvorix.reaf.sdk.util.LocationUtil;

final class LocationPollRunnable implements Runnable {

	final LocationTimerTask task;

        LocationPollRunnable(LocationTimerTask task) {
            this.task = task;
        }

    @Override
    public final void run() {
            try {
                final ReafService service = this.task.service;
                // While both providers are disabled, polling continues indefinitely and elapsedMs
                // keeps growing.
                if (service.elapsedMs >= 5000 && (service.mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || service.mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                    // タイマーと位置取得を終了
                    ReafService.stopLocationPolling(service);

                    // 位置情報を取得しGCPへPOST
                    Location location = LocationUtil.getBestLastKnownLocation(service.mLocationManager, service.getApplicationContext());
                    // With no known location, polling has already stopped and nothing is posted;
                    // the monitoring flag is not cleared here.
                    if (location != null) {
                        ReafService.postBeaconCheckin(service, this.task.beacon, this.task.mediumId, this.task.cuid,
                                ReafService.macAddress, this.task.mid, Integer.toString(this.task.versionCode),
                                Double.toString(location.getLatitude()), Double.toString(location.getLongitude()));
                    }
                }
                // This also runs after polling stops; the next check-in resets the value to 0.
                this.task.service.elapsedMs += 1000;
            } catch (Throwable ex) {
                // Clearing the static flag lets a later ranged batch start a new check-in after
                // this failure.
                ReafService.monitoring = false;
                ErrorReporter.reportError(this.task.service, ex);
            }
    }

}
