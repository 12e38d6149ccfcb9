/*
 * Posts a local notification that opens a shop list page when started. The page address is built
 * from the app's web base URL, the medium id and the best last-known location. onStartCommand
 * chooses the activity and texts by medium id and hands the url and a "timer" flag to it through a
 * PendingIntent. The service returns START_NOT_STICKY, so it is not recreated after being killed,
 * and onBind returns null, so it cannot be bound.
 */
package com.alvorix.reaf.sdk.timer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.alvorix.reaf.sdk.gcp.view.GCPShopListActivity;
import com.alvorix.reaf.sdk.util.AppConfig;
import com.alvorix.reaf.sdk.util.ErrorReporter;
import com.alvorix.reaf.sdk.util.LocationUtil;
import com.alvorix.reaf.sdk.view.ShopListActivity;

public class FakePushService extends Service {

	@Override
	public void onDestroy() {
		return;
	}


	/**
	 * With medium id "12" and a fix at 35.0, 139.0 this gives the base URL +
	 * "/shops?medium_id=12&lat=35.0&lon=139.0&timer=true&medium_header=1"; with neither,
	 * "/shops?timer=true&medium_header=1". On an error it returns what was built so far, which is
	 * null if the base URL lookup threw.
	 */
	private String buildUrl(Location location) {
		String result = null;
		try {
			result = AppConfig.getWebBaseUrl(this) + "/shops";
			// Tracks whether the next parameter starts the query with "?" or joins it with "&".
			boolean firstQuery = true;
			String mediumId = AppConfig.getMediumId(this);
			if (mediumId != null) {
				result += "?";
				firstQuery = false;
				result += "medium_id=" + mediumId;
			}
			if (location != null) {
				String latitude = Double.toString(location.getLatitude());
				String longitude = Double.toString(location.getLongitude());
				if (firstQuery) {
					result += "?";
					firstQuery = false;
				} else {
					result += "&";
				}
				result += "lat=" + latitude + "&lon=" + longitude;
			}
			if (firstQuery) {
				result += "?";
			} else {
				result += "&";
			}
			result += "timer=true&medium_header=1";
			return result;
		} catch (Throwable e) {
			ErrorReporter.reportError(this, e);
		}
		return result;
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			super.onStartCommand(intent, flags, startId);
			// The location manager is fetched only if the device reports all three location
			// features; otherwise null is passed to the last-known-location lookup.
			boolean allBase = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION) &&
					this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) &&
					this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
			LocationManager locationManager = null;
			if (allBase) {
				locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			}
			Location location = LocationUtil.getBestLastKnownLocation(locationManager, getApplicationContext());
			String url = buildUrl(location);
			try {
				// Setup notification
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				// 得点ショップリスト
				Intent nextIntent;
				// Medium ids of 1000 and above open GCPShopListActivity with the score texts,
				// lower ids open ShopListActivity with the point texts; a null or non-numeric id
				// makes Integer.valueOf throw, the inner catch reports it and no notification is
				// posted.
				if (Integer.valueOf(AppConfig.getMediumId(this)) >= 1000) {
					nextIntent = new Intent(this, GCPShopListActivity.class);
					builder.setTicker("得点獲得お店情報");
					builder.setContentText("近くで得点が獲得できる\nお店情報をお届け！");
				} else {
					nextIntent = new Intent(this, ShopListActivity.class);
					builder.setTicker("ポイント獲得お店情報");
					builder.setContentText("近くでポイントが獲得できる\nお店情報をお届け！");
				}
				nextIntent.putExtra("timer", true);
				nextIntent.putExtra("url", url);
				// The medium id is the request code, and FLAG_UPDATE_CURRENT puts the new url into
				// an existing matching PendingIntent instead of keeping the old extras.
				PendingIntent pintent = PendingIntent.getActivity(this,
						Integer.valueOf(AppConfig.getMediumId(this)), nextIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setSmallIcon(AppConfig.getNotificationIconId(this));
				builder.setLargeIcon(AppConfig.getLargeIconBitmap(this));
				builder.setWhen(System.currentTimeMillis());
				builder.setNumber(0);
				builder.setAutoCancel(true);
				builder.setContentTitle(this.getApplicationInfo().loadLabel(this.getPackageManager()));
				builder.setContentIntent(pintent);
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The notification id is always 0, so each start replaces the previous
				// notification rather than adding another.
				manager.notify(0, builder.build());
			} catch (Throwable e) {
				ErrorReporter.reportError(this, e);
			}
		} catch (Throwable e) {
			ErrorReporter.reportError(this, e);
		}
		return Service.START_NOT_STICKY;
	}
}
