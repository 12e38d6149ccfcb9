/*
 * Base class for an object exposed to WebView JavaScript, whose @JavascriptInterface methods can
 * be called from a page. It reports Bluetooth and location state as "1" or "0" and opens the
 * matching system settings screens. It forwards start, stop and status calls for the 11, 17 and 21
 * o'clock shop list notifications to ReafTrigger. The Bluetooth and location getters, and the
 * start and stop calls, catch every throwable, and the two state getters answer "0" on failure.
 * Subclasses supply the navigation actions.
 */
package com.alvorix.reaf.sdk.view;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.webkit.JavascriptInterface;

import com.alvorix.reaf.sdk.util.ErrorReporter;

// Javascriptから呼び出すためのインターフェース
public abstract class AbstractGMOCheckinJavascriptInterface {

	/**
	 * Used for system services, package manager checks, starting settings activities and error
	 * reporting.
	 */
	public Context context;

	public AbstractGMOCheckinJavascriptInterface(Context context) {
		this.context = context;
	}


	/**
	 * 現在の bluetooth ON/OFF 状態を返却します。
	 * @return bluetoothの状態
	 */
	// bluetooth の ON/OFF 状態を返却する
	@JavascriptInterface
	public String getBluetoothStatus() {
		// Returns "1" only when the Bluetooth service and the default adapter both exist and the
		// adapter is enabled; a missing service or adapter, a disabled adapter or an error all
		// give "0".
		try {
			BluetoothManager bluetoothManager = (BluetoothManager) context.
					getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.
					getDefaultAdapter();
			if (bluetoothManager == null || bluetoothAdapter == null) {
				return "0";
			} else {
				if (bluetoothAdapter.isEnabled() == true) {
					return "1";
				}
			}
		} catch (Throwable e) {
			ErrorReporter.reportError(context, e);
		}
		return "0";
	}

	/**
	 * 位置情報サービスのON/OFF状態を返却します。
	 * @return 位置情報サービスのON/OFF状態
	 */
	// 位置情報サービスの ON/OFF 状態を返却する
	@JavascriptInterface
	public String getLocationStatus() {
		try {
			// A device lacking any one of the three location features answers "0" without checking
			// providers.
			boolean allBase = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION) &&
					context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) &&
					context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
			LocationManager locationManager = null;
			if (allBase) {
				locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			}
			if (locationManager == null) {
				return "0";
			} else {
				// チェック gps
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
					return "1";
				}
				// チェック net
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true) {
					return "1";
				}
				return "0";
			}
		} catch (Throwable e) {
			ErrorReporter.reportError(context, e);
		}
		return "0";
	}

	@JavascriptInterface
	public void setFpid(String fpid) {
	}

	@JavascriptInterface
	public void moveToConfigOfBluetooth() {
		try {
			boolean hasBluetooth = context.getPackageManager().
					hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
			// The Bluetooth settings screen opens only on devices that have Bluetooth; unlike most
			// methods here, an exception is printed, not reported.
			if (hasBluetooth) {
				Intent intent = new Intent(
						android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	@JavascriptInterface
	public void moveToConfigOfLocation() {
		try {
			boolean allBase = context.getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_LOCATION) &&
					context.getPackageManager()
							.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) &&
					context.getPackageManager()
							.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
			// As in getLocationStatus, the location settings screen opens only when all three
			// location features are present.
			if (allBase) {
				Intent intent = new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void startShopListNotificationAt11Oclock() {
		try {
			// Each start and stop call wraps its ReafTrigger call and reports any throwable, so
			// the JavaScript caller never receives an exception.
			ReafTrigger.startShopListNotificationAt11Oclock(context);
		} catch (Throwable e) {
			ErrorReporter.reportError(context, e);
		}
	}

	@JavascriptInterface
	public void stopShopListNotificationAt11Oclock() {
		try {
			ReafTrigger.stopShopListNotificationAt11Oclock(context);
		} catch (Throwable e) {
			ErrorReporter.reportError(context, e);
		}
	}

	@JavascriptInterface
	public void startShopListNotificationAt17Oclock() {
		try {
			ReafTrigger.startShopListNotificationAt17Oclock(context);
		} catch (Throwable e) {
			ErrorReporter.reportError(context, e);
		}
	}

	@JavascriptInterface
	public void stopShopListNotificationAt17Oclock() {
		try {
			ReafTrigger.stopShopListNotificationAt17Oclock(context);
		} catch (Throwable e) {
			ErrorReporter.reportError(context, e);
		}
	}

	@JavascriptInterface
	public void startShopListNotificationAt21Oclock() {
		try {
			ReafTrigger.startShopListNotificationAt21Oclock(context);
		} catch (Throwable e) {
			ErrorReporter.reportError(context, e);
		}
	}

	@JavascriptInterface
	public void stopShopListNotificationAt21Oclock() {
		try {
			ReafTrigger.stopShopListNotificationAt21Oclock(context);
		} catch (Throwable e) {
			ErrorReporter.reportError(context, e);
		}
	}

	@JavascriptInterface
	public String getShopListNotificationStatusAt11Oclock() {
		// The status getters are not wrapped: ReafTrigger's value or exception goes straight to
		// the caller.
		return ReafTrigger.getShopListNotificationStatusAt11Oclock(context);
	}

	@JavascriptInterface
	public String getShopListNotificationStatusAt17Oclock() {
		return ReafTrigger.getShopListNotificationStatusAt17Oclock(context);
	}

	@JavascriptInterface
	public String getShopListNotificationStatusAt21Oclock() {
		return ReafTrigger.getShopListNotificationStatusAt21Oclock(context);
	}

	/**
	 * Navigation actions left to subclasses, which decide how each one is carried out.
	 */
	public abstract void wifiReconnect();
	public abstract void moveToShopList();
	public abstract void moveToCheckinHistory();
	public abstract void moveToAppTop();

}
