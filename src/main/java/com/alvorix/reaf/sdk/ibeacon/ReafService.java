/*
 * Runs as a sticky background service that monitors one fixed beacon region and ranges beacons
 * while inside it. From each ranged batch it picks the strongest beacon without a recent log and
 * starts a check-in. A check-in sets the static monitoring flag and takes a wake lock. It then
 * polls every second through LocationTimerTask and LocationPollRunnable while also listening for
 * network locations. After at least five seconds with a provider enabled, polling stops and
 * postBeaconCheckin sends the beacon, ids and coordinates through HttpPostTask with
 * BeaconPostCallback. The static helpers take the service as an argument so those package classes
 * can reach its fields.
 */
package com.alvorix.reaf.sdk.ibeacon;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.alvorix.reaf.sdk.gcp.GCPLib;
import com.alvorix.reaf.sdk.gcp.dto.Beacon;
import com.alvorix.reaf.sdk.gcp.dto.GcpCheckinInfo;
import com.alvorix.reaf.sdk.gcp.dto.Shop;
import com.alvorix.reaf.sdk.gcp.dto.Wifi;
import com.alvorix.reaf.sdk.net.CheckinTokenGenerator;
import com.alvorix.reaf.sdk.net.DeviceIds;
import com.alvorix.reaf.sdk.net.HttpPostTask;
import com.alvorix.reaf.sdk.util.AppConfig;
import com.alvorix.reaf.sdk.util.ErrorReporter;
import com.alvorix.reaf.sdk.util.Prefs;
import com.alvorix.reaf.sdk.util.ScanLogStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jp.melvilia.sdk.core.scan.BeaconRegion;
import jp.melvilia.sdk.core.scan.BeaconListener;
import jp.melvilia.sdk.core.scan.BeaconManager;
import jp.melvilia.sdk.core.scan.BeaconProximity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ReafService extends Service implements BeaconListener {

	/**
	 * The only region passed to startMonitoring, startRanging and stopRanging in this service.
	 */
	final static BeaconRegion reafRegion = new BeaconRegion(UUID.fromString("00000000-c892-1001-b000-001c4d224779"), "ReafUUID01");

	BeaconManager beaconManager;
	protected BluetoothAdapter bluetoothAdapter;

	public LocationManager mLocationManager;
	//PowerManagerのWakeLockオブジェクト
	protected PowerManager.WakeLock wakeLock;

	Timer scanTimer;

	/**
	 * Static guard so only one check-in runs at a time. It is set when a check-in starts and
	 * cleared here on creation and whenever a step throws.
	 */
	protected static boolean monitoring = false;

	/**
	 * Replaced by a fresh store, then opened and closed, on every database helper call; it holds
	 * no open connection between calls.
	 */
	static ScanLogStore checkinStore;

	private MonitoringScheduler scanner;
	private boolean scanEnabled = true;
	/**
	 * Both intervals are passed to MonitoringScheduler. scanPeriodMs is also the one-shot delay
	 * before ScanTimerTask in startRegionMonitoring.
	 */
	private long scanDelayMs = 2500L;
	long scanPeriodMs = 2500L;

	/**
	 * Written in onCreate and read by LocationPollRunnable, which sends it as the "mid" form
	 * field.
	 */
	public static String macAddress;

	/** checkinしてるかの位置情報用 */
	protected LocationListener locationListener;
	Timer pollTimer;
	/**
	 * Milliseconds waited in the current check-in. It is reset to 0 when a check-in starts and
	 * advanced by 1000 on every poll tick.
	 */
	long elapsedMs;


	/**
	 * Returns null unless "result" is "success". Malformed JSON, or a missing or wrongly typed
	 * required key, also gives null after the exception is reported. For example,
	 * {"result":"error"} yields null with no report. "beacons" and "wifis" must both be present,
	 * even if empty.
	 */
	final GcpCheckinInfo parseCheckinResponse(String response) {
		GcpCheckinInfo checkinInfo;
		try {
			JSONObject json = new JSONObject(response);
			if ("success".equals(json.getString("result"))) {
				String shopId = json.getString("shop_id");
				String shopName = json.getString("shop_name");
				String shopPoint =  json.getString("point");
				Shop shop = new Shop(shopId, shopName, shopPoint);

				shop.toString();

				JSONArray beaconRawData = json.getJSONArray("beacons");
				List<Beacon> beaconList = new ArrayList<Beacon>();
				for (int x = 0; x < beaconRawData.length(); x++) {
					// Each element's id, major and minor must be ints; a single bad element aborts
					// the whole parse.
					int strId = beaconRawData.getJSONObject(x).getInt("id");
					int strMajor = beaconRawData.getJSONObject(x).getInt("major");
					int strMinor = beaconRawData.getJSONObject(x).getInt("minor");
					Beacon beacon = new Beacon(strId,strMajor,strMinor);
					beaconList.add(beacon);
				}

				JSONArray wifiRawData = json.getJSONArray("wifis");
				List<Wifi> wifiList = new ArrayList<Wifi>();
				for (int y = 0; y < wifiRawData.length(); y++) {
					int strWifiId = wifiRawData.getJSONObject(y).getInt("id");
					int strNttId =  wifiRawData.getJSONObject(y).getInt("ntt_id");
					int strAndroidCheckinThreshold = wifiRawData.getJSONObject(y).getInt("android_checkin_threshold");
					String strWifiInstalledLocation;
					// Only the installed location is optional; when absent it becomes an empty
					// string.
					try {
						strWifiInstalledLocation = wifiRawData.getJSONObject(y).getString("wifi_installed_location");
					} catch (JSONException e) {
						strWifiInstalledLocation = "";
					}
					Wifi wifi = new Wifi(strWifiId, strNttId, strAndroidCheckinThreshold, strWifiInstalledLocation);
					wifiList.add(wifi);
				}

				String gip = json.getString("gip");
				String onetimeToken = json.getString("onetime_token");

				checkinInfo = new GcpCheckinInfo(shop,gip, onetimeToken,beaconList, wifiList);
				return checkinInfo;
			}
		} catch (Throwable e) {
			ErrorReporter.reportError(this, e);
		}
		return null;
	}



	public ReafService() { }

	/**
	 * Returns false when the store fails, so a storage error lets the beacon be chosen rather than
	 * skipped.
	 */
	private boolean hasBeaconRecord(String uuid, int major, int minor) {
		boolean result = false;
		try {
			checkinStore = new ScanLogStore(this);
			checkinStore.open();
			result = checkinStore.hasRecentBeaconLog(uuid, major, minor);
			checkinStore.close();
		} catch (Throwable ex) {
			ErrorReporter.reportError(this, ex);
		}
		return result;
	}

	/**
	 * Nulls pollTimer and locationListener, so calling it again does nothing.
	 */
	static void stopLocationPolling(ReafService service) {
		try {
			// タイマー終了
			if (service.pollTimer != null) {
				service.pollTimer.cancel();
				service.pollTimer.purge();
				service.pollTimer = null;
			}

			// 位置取得終了
			if (service.mLocationManager != null && service.locationListener != null) {
				// On Android 6 and later, removeUpdates runs only with fine-location permission.
				// The listener is dropped either way.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (service.getApplicationContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
							== PackageManager.PERMISSION_GRANTED) {
						service.mLocationManager.removeUpdates(service.locationListener);
					}
				} else {
					service.mLocationManager.removeUpdates(service.locationListener);
				}
				service.locationListener = null;
			}
		} catch (Throwable ex) {
			ErrorReporter.reportError(service, ex);
		}
	}

	/**
	 * versionCode and mid go only to the callback, not the POST body. The body's "mid" field
	 * carries the macAddress argument. The request runs on the shared thread pool instead of the
	 * serial AsyncTask executor.
	 */
	static void postBeaconCheckin(ReafService service, BeaconProximity beacon, String mediumId, String cuid, String macAddress,
			String mid, String versionCode, String lat, String lon) {
		try {
			String apiUrl = AppConfig.getApiBaseUrl(service) + "/beacon";
			String uuid = beacon.getUuid().toString();
			int major = beacon.getMajor();
			int minor = beacon.getMinor();
			// The token is built by CheckinTokenGenerator from the medium id, the cuid and two
			// fixed strings.
			String checkinToken = CheckinTokenGenerator.generate(mediumId, cuid,
					"YOUR_CHECKIN_KEY",
					"YOUR_CHECKIN_SALT");

			Map<String, String> data = new HashMap<String, String>();
			data.put("medium_id", mediumId);
			data.put("cuid", cuid);
			data.put("uuid", uuid);
			data.put("major", Integer.toString(major));
			data.put("minor", Integer.toString(minor));
			data.put("mid", macAddress);
			data.put("checkin_token", checkinToken);
			data.put("lat", lat);
			data.put("lon", lon);
			data.toString();
			new HttpPostTask(apiUrl, (Map) data,
					new BeaconPostCallback(service, uuid, major, minor, mediumId, cuid, macAddress, versionCode, mid))
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} catch (Throwable ex) {
			ErrorReporter.reportError(service, ex);
		}
	}

	static void saveCheckinData(ReafService service, String shopId, List beacons, List wifis) {
		try {
			checkinStore = new ScanLogStore(service);
			checkinStore.open();
			checkinStore.insertCheckinData(shopId, beacons, wifis);
			checkinStore.close();
		} catch (Throwable ex) {
			ErrorReporter.reportError(service, ex);
		}
	}

	/**
	 * Writes the record that hasBeaconRecord later looks up, which keeps this beacon out of the
	 * next strongest-beacon choices.
	 */
	static void saveBeaconLog(ReafService service, String uuid, int major, int minor) {
		Object[] logArgs = {uuid, major, minor};
		try {
			checkinStore = new ScanLogStore(service);
			checkinStore.open();
			checkinStore.insertBeaconLog(uuid, major, minor);
			checkinStore.close();
		} catch (Throwable ex) {
			ErrorReporter.reportError(service, ex);
		}
	}

	/**
	 * Needs beaconManager and scanTimer from onCreate; if either is null the resulting exception
	 * is only reported. ScanTimerTask is scheduled once, scanPeriodMs after monitoring starts.
	 */
	static void startRegionMonitoring(ReafService service) {
		try {
			service.beaconManager.startMonitoring(reafRegion);
			service.scanTimer.schedule(new ScanTimerTask(service), service.scanPeriodMs);
		} catch (Throwable ex) {
			ErrorReporter.reportError(service, ex);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		try {
			// BLE scanning is unavailable below API 18, so the service stops immediately.
			if (Build.VERSION.SDK_INT < 18) {
				stopSelf();
				return;
			}

			// When a feature, system service or BLE support is missing, onCreate returns without
			// stopSelf. The service stays created with no scanner running.
			if (!(getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
					getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION) &&
					getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) &&
					getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK))) { return; }

			// init bluetooth/location
			bluetoothAdapter = ((BluetoothManager)getSystemService(BLUETOOTH_SERVICE)).getAdapter();
			mLocationManager =(LocationManager) getSystemService(LOCATION_SERVICE);

			if (mLocationManager == null || bluetoothAdapter == null) {
				return;
			}

			if (!BeaconManager.isBluetoothLeSupported(this)
					|| !BeaconManager.isAvailable(this)) {
				return;
			}
			//macアドレスをgcpに投げるためにstatic変数に保存
			ReafService.macAddress = bluetoothAdapter.getAddress();

			beaconManager = new BeaconManager(this);
			StringBuilder mBeconBuilder = new StringBuilder("mBeaconLocationManager");
			mBeconBuilder.append(beaconManager.toString());

			// The listener is registered before the scanner starts, so the first region callbacks
			// already reach this service.
			beaconManager.setListener(this);

			// タイマー作成
			scanTimer = new Timer();

			// start scan
			try {
				if (scanEnabled) {
					// A surviving scanner only receives new intervals and is restarted, rather
					// than being replaced.
					if (scanner == null) {
						scanner = new MonitoringScheduler(
								this, scanDelayMs, scanPeriodMs);
					}
					else {
						scanner.setIntervals(scanDelayMs, scanPeriodMs);
					}
					scanner.start();
				}
			} catch (Throwable ex) {
				ErrorReporter.reportError(this, ex);
			}

			// Clears a flag that a previous instance in the same process may have left set, so the
			// first ranging can start a check-in.
			monitoring = false;

		} catch (Throwable ex) {
			stopSelf();
			ErrorReporter.reportError(this, ex);
		}
	}

	@Override
	public void onDestroy() {
		try {
			if (bluetoothAdapter != null) {
				beaconManager.stopRanging(reafRegion);
			}

			if (scanTimer != null) {
				scanTimer.cancel();
			}

			stopLocationPolling(this);
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}

			try {
				if (scanner != null) {
					scanner.stop();
				}
			}  catch (Throwable ex) {
				ErrorReporter.reportError(this, ex);
			}

			try {
				if (beaconManager != null) {
					// Every ranged region, then every monitored region, is stopped. The listener
					// is cleared last so no callback reaches the destroyed service.
					Set<BeaconRegion> beacons = beaconManager.getRangedBeacons();
					if (beacons.size() > 0) {
						for (Iterator<BeaconRegion> it = beacons.iterator(); it
								.hasNext();) {
							beaconManager.stopRanging(it.next());
							it.remove();
						}
					}

					Set<BeaconRegion> regions = beaconManager
							.getMonitoredBeacons();
					if (regions.size() > 0) {
						for (Iterator<BeaconRegion> it = regions.iterator(); it
								.hasNext();) {
							beaconManager.stopMonitoring(it.next());
							it.remove();
						}
					}

					beaconManager.setListener(null);
					beaconManager = null;
				}
			} catch (Throwable ex) {
				ErrorReporter.reportError(this, ex);
			}

		} catch (Throwable ex) {
			ErrorReporter.reportError(this, ex);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system recreates the service after killing it and passes a null intent; the intent
		// is never read.
		return START_STICKY;
	}

	@Override
	public void failedMonitoringForRegion(BeaconManager manager, BeaconRegion region, BeaconManager.ErrorInfo error){
		try {
			stopSelf();
		} catch (Throwable ex) {
			ErrorReporter.reportError(this, ex);
		}
	}


	@Override
	public void failedRangingBeaconsInRegion(BeaconManager manager, BeaconRegion region, BeaconManager.ErrorInfo error) {
		try {
			stopSelf();
		} catch (Throwable ex) {
			ErrorReporter.reportError(this, ex);
		}
	}

	@Override
	public void notifyDeterminedStateForRegion(BeaconManager manager, BeaconRegion.RegionState state, BeaconRegion region) {
		try {
			// Inside starts ranging the fixed region and Outside stops it; any other state is
			// ignored.
			if (state.equals(BeaconRegion.RegionState.Inside)) {
				beaconManager.startRanging(reafRegion);
			} else if (state.equals(BeaconRegion.RegionState.Outside)) {
				beaconManager.stopRanging(reafRegion);
			}

		} catch (Throwable ex) {
			monitoring = false;
			ErrorReporter.reportError(this, ex);
		}
	}

	@Override
	public void notifyEnterRegion(BeaconManager manager, BeaconRegion region) {
		try {
			beaconManager.startRanging(reafRegion);
		} catch (Throwable ex) {
			ErrorReporter.reportError(this, ex);
		}
	}


	@Override
	public void notifyExitRegion(BeaconManager manager, BeaconRegion region) {
		try {
			beaconManager.stopRanging(reafRegion);
		} catch (Throwable ex) {
			ErrorReporter.reportError(this, ex);
		}
	}

	@Override
	public void notifyRangeBeaconsInRegion(BeaconManager manager, ArrayList list, BeaconRegion region) {
		Context mContext = this.getApplicationContext();
		// Every batch is logged before filtering. This call sits outside the try, so its
		// exceptions are not reported here.
		GCPLib.comingLog(mContext,list,null);

		try {
			BeaconProximity strongBeacon = null;

			// skip beacons with a recent log, choose max TxPower
			for (Iterator<BeaconProximity> it2 = list.iterator(); it2.hasNext();) {
				BeaconProximity beacon = it2.next();
				if (hasBeaconRecord(beacon.getUuid().toString(), beacon.getMajor(), beacon.getMinor())) {
					continue;
				}
				if (strongBeacon == null || strongBeacon.getTxPower() < beacon.getTxPower()) {
					strongBeacon = beacon;
				}
			}

			if (strongBeacon == null) {
				return;
			}

			// 一定間隔で取得されるのでflag管理
			if (!monitoring) {
				Object[] objects = {strongBeacon.getMajor(), strongBeacon.getMinor()};

				monitoring = true;

				//PowerManagerのインスタンス作成し、WakeLockを取得
				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
				// The partial lock keeps the CPU running while location polling waits. The two
				// extra flags turn the screen on at acquire and keep it on briefly after release.
				wakeLock = pm.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "ReafService");
				//WakeLockの取得
				wakeLock.acquire();

				//checkin用ロケーションサービス
				if (mLocationManager==null){
					mLocationManager =(LocationManager) getSystemService(LOCATION_SERVICE);
				}

				Prefs.putBoolean(getApplicationContext(),"wifi_checkin_active_flag", false);


				// build checkin data
				String mediumId = AppConfig.getMediumId(this);
				String cuid = Prefs.getString(this, "user_id");
				// The current time in seconds is used as the version code and later sent on as a
				// string.
				int versionCode = AppConfig.currentTimeSeconds();
				String mid = DeviceIds.getDeviceId();


				// Location待機
				final Handler handler = new Handler();
				pollTimer = new Timer(true);
				elapsedMs = 0;
				final TimerTask task = new LocationTimerTask(this, handler, strongBeacon, mediumId, cuid, mid, versionCode);
				// 1秒ごとにタイマー処理する
				pollTimer.scheduleAtFixedRate(task, 0, 1000);
				locationListener = new LocationUpdateListener(this, strongBeacon, mediumId, cuid, mid, versionCode);
				// Without the network provider, or on Android 6+ without fine-location permission,
				// no listener is registered. The timer is already running, so the poll still falls
				// back to the last known location.
				if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (this.getApplicationContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
								!= PackageManager.PERMISSION_GRANTED) {
							return;
						}
					}
					// Zero minimum time and distance deliver every network fix to
					// LocationUpdateListener.
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
				}
			}
		} catch (Throwable ex) {
			// Clearing the flag lets the next ranged batch start a new check-in.
			monitoring = false;
			ErrorReporter.reportError(this, ex);
		}
	}

	@Override
	public void notifyStartedMonitoringForRegion(BeaconManager manager, BeaconRegion region) {
		// do nothing
	}



}
