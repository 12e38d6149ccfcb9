/*
 * Runs a repeating timer task that, when auto-connect and Wi-Fi auto-on are enabled in AppPrefs
 * and Wi-Fi is off, switches Wi-Fi on, waits for it, and connects to the first scanned network
 * whose SSID is in the known list. After that connection it asks FletsHikariStationConnection for
 * an AP id and then to connect to the AP. The outcome arrives through the two listener fields,
 * which log KPI entries, broadcast error codes and notify SSIDService. Failure paths call finish,
 * which turns Wi-Fi back off for negative codes. The static running flag marks an attempt in
 * progress; onStartCommand restarts the timer and onDestroy cancels it.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;

public class AutoWiFiService extends Service {
	private static String logTag = "AutoWifiService";
	/**
	 * Package-visible and static, so it reflects an attempt across instances; set just before
	 * Wi-Fi is switched on and cleared by finish and onDestroy.
	 */
	static boolean running = false;

	private Timer scanTimer = null;
	private TimerTask scanTask = null;

	/**
	 * Written by apResultListener.onSuccess and read by the progress callbacks to look up the best
	 * ApidInfo, so it holds the id from the latest successful lookup.
	 */
	private String apId;
	
	/**
	 * Used as the Timer period in milliseconds.
	 */
	static long getScanInterval(Context ctx){
		return AppPrefs.getScanIntervalSetting(ctx);
	}
	
	/**
	 * Left empty because onStartCommand is overridden and does all the start work.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.verbose(logTag, "onStartCommand");
		// Cancelling the old timer and task first keeps repeated starts from stacking several
		// schedules.
		if (scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
		}
		if (scanTask != null) {
			scanTask.cancel();
			scanTask = null;
		}

		// Always true after the reset above, so every start builds a fresh task.
		if (scanTask == null) {
			scanTask = new TimerTask() {
				@Override
				public void run() {
					// Cancels the whole timer, so no further runs happen until the next
					// onStartCommand.
					if(!AppPrefs.isAutoConnectEnabled(getApplicationContext())) {
						scanTimer.cancel();
						return;
					}
					final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					// Returns without calling finish, so Wi-Fi that was already on is never
					// switched off by this run.
					if(wifiManager.isWifiEnabled())
						return;
					if(!AppPrefs.isWifiAutoOnEnabled(getApplicationContext()))
						return;
					running = true;
					if (!wifiManager.setWifiEnabled(true)) {
						finish(-1);
						return;
					}
					// The counter rises before each check, giving up on the sixth failed check,
					// after five 2 s sleeps, roughly 10 s.
					int waitCount = 0;
					while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
						if (++waitCount > 5) {
							finish(-1);
							return;
						}
						try {
							Logger.verbose(logTag, "waiting");
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							Logger.error(logTag, e);
							// Restores the interrupt flag that catching the exception cleared.
							Thread.currentThread().interrupt();
							finish(-1);
							return;
						}
					}
					String connectedSsid = null;
					
					ArrayList<String> knownSsids = AppPrefs.getKnownSsids(getApplicationContext());
					// startScan only requests a scan, so getScanResults returns the latest results
					// available, which may come from an earlier scan.
					wifiManager.startScan();
					List<ScanResult> scanResults = wifiManager.getScanResults();
					// The first match in scan-result order wins; a null known list or no match
					// falls through to finish(-1), turning Wi-Fi off again.
					if (knownSsids != null) {
						for (ScanResult scanResult : scanResults) {
							if (knownSsids.contains(scanResult.SSID)) {
								connectedSsid = scanResult.SSID;
								break;
							}
						}
					}
					if (connectedSsid != null) {
						SSIDService.connectWithDialogOption(getApplicationContext(), wifiManager, connectedSsid, false, 
								new SSIDService.WifiConnectListener(){
									@Override
									public void onSuccess() {
										// Waits up to 60000 ms for connectivity on the new network
										// before treating the attempt as failed.
										if(!NetworkConnectivityReceiver.isConnectedWithin(getApplicationContext(), 60000L)){
											finish(-1);
											return;
										}
										WifiInfo wifiInfo = wifiManager.getConnectionInfo();
										AppPrefs.setLastConnectTime(getApplicationContext(), System.currentTimeMillis());
										AppPrefs.setLastBssid(getApplicationContext(), wifiInfo.getBSSID());
										
										// From here the flow continues asynchronously in
										// apResultListener and then connectResultListener.
										FletsHikariStationConnection.getAp(getApplicationContext(), 1, apResultListener);
									}
									
									@Override
									public void onFailure() {
										finish(-1);
									}
								});
					} else {
						finish(-1);
					}
				}
			};
		}
		scanTimer = new Timer();
		// Delay 0 runs the first check at once. java.util.Timer runs tasks on one background
		// thread, so a run blocked in the wait loop delays the next one.
		scanTimer.schedule(scanTask, 0, getScanInterval(this));
		return START_STICKY;
	}

	private FletsHikariStationConnection.getApResultListner apResultListener = new FletsHikariStationConnection.getApResultListner() {
		@Override
		public void onSuccess(String strApId, int code) {
			Logger.verbose(logTag, "ap_id取得成功");
			// Stored before connectAp so the login progress callbacks can find the best ApidInfo
			// for this id.
			apId = strApId;
			FletsHikariStationConnection.connectAp(getApplicationContext(), 1, connectResultListener);
		}
		
		@Override
		public void onProgress(int code) {
		}
		
		@Override
		public void onFailure(int code) {
			Logger.verbose(logTag, "ap_id取得失敗:" + code);
			// Only these two codes add a KPI entry and an error broadcast; any other code only
			// notifies and finishes.
			switch (code) {
			case FletsHikariStationConnection.ERROR_AP_ID_FAILED:
				NttO2oKpi.addLog(getApplicationContext(), "ACE5", "", "", "", "", "", "", "", "", "", "");
				NttO2oError.broadcastError(getApplicationContext(), -91401);
				break;
			case FletsHikariStationConnection.ERROR_NOT_TARGET:
				NttO2oKpi.addLog(getApplicationContext(), "ACE6", "", "", "", "", "", "", "", "", "", "");
				NttO2oError.broadcastError(getApplicationContext(), -91501);
				break;
			}
			SSIDService.notifyConnectResult(getApplicationContext(), false);
			// Wi-Fi is switched off here only if the code is negative.
			finish(code);
		}
	};

	private FletsHikariStationConnection.connectApResultListner connectResultListener = new FletsHikariStationConnection.connectApResultListner() {
		@Override
		public void onConnected() {
			Logger.verbose(logTag, "onSuccess");
			// Below Lollipop, LogSender scheduling starts on the main thread 5 s after connecting.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
					@Override
					public void run() {
						LogSender.getInstance(getApplicationContext()).startSchedule();
					}
				}, 5000);
			}
			// Code 0 keeps Wi-Fi on.
			finish(0);
		}

		@Override
		public void onError(int code) {
			Logger.verbose(logTag, "onFailure");
			if (code == FletsHikariStationConnection.ERROR_LOGIN_FAILED) {
				NttO2oKpi.addLog(getApplicationContext(), "ACE8", "", "", "", "", "", "", "", "", "", "");
				NttO2oError.broadcastError(getApplicationContext(), -91701);
			} else if (code == FletsHikariStationConnection.ERROR_TASK_ID_EMPTY) {
				NttO2oKpi.addLog(getApplicationContext(), "ACE9", "", "", "", "", "", "", "", "", "", "");
				NttO2oError.broadcastError(getApplicationContext(), -91801);
			} else if (code == FletsHikariStationConnection.ERROR_CONNECTION_CHECK_TIMEOUT) {
				NttO2oKpi.addLog(getApplicationContext(), "ACE10", "", "", "", "", "", "", "", "", "", "");
				NttO2oError.broadcastError(getApplicationContext(), -91901);
			}
			SSIDService.notifyConnectResult(getApplicationContext(), false);
			finish(code);
		}

		@Override
		public void onProgress(int code) {
			Logger.verbose(logTag, "onProgress=" + code);
			if (code == FletsHikariStationConnection.PROGRESS_CHECKING_NETWORK){
				NttO2oKpi.addLog(getApplicationContext(), "ACN1", "", "", "", "", "", "", "", "", "", "");
			} else if (code == FletsHikariStationConnection.PROGRESS_LOGIN_DONE) {
				// ACN2 and ACN3 carry latitude, longitude and ID of the best ApidInfo when one is
				// found, and empty fields otherwise.
				ApidInfo bestApid = ShopDataManager.getBestApid(getApplicationContext(), apId);
				if (bestApid != null) {
					NttO2oKpi.addLog(getApplicationContext(), "ACN2", "", "", "", String.valueOf(bestApid.Latitude), String.valueOf(bestApid.Longitude), String.valueOf(bestApid.ID), "", "", "", "");
				} else {
					NttO2oKpi.addLog(getApplicationContext(), "ACN2", "", "", "", "", "", "", "", "", "", "");
				}
				SSIDService.reconnectWifi(getApplicationContext());
			} else if (code == FletsHikariStationConnection.PROGRESS_ALREADY_CONNECTED) {
				ApidInfo bestApid = ShopDataManager.getBestApid(getApplicationContext(), apId);
				if (bestApid != null) {
					NttO2oKpi.addLog(getApplicationContext(), "ACN3", "", "", "", String.valueOf(bestApid.Latitude), String.valueOf(bestApid.Longitude), String.valueOf(bestApid.ID), "", "", "", "");
				} else {
					NttO2oKpi.addLog(getApplicationContext(), "ACN3", "", "", "", "", "", "", "", "", "", "");
				}
				SSIDService.notifyConnectResult(getApplicationContext(), true);
			}
		}
	};
	
	/**
	 * Rebinds to the default network, clears running and, for negative codes, disables Wi-Fi; it
	 * stops neither the timer nor the service, so the next tick can try again.
	 */
	private void finish(int code) {
		HttpUtil.bindToDefaultNetwork(getApplicationContext());
		if (code < 0) {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(false);
		}
		running = false;
	}

	@Override
	public IBinder onBind(Intent paramIntent) {
		return null;
	}

	@Override
	public void onCreate() {
		Logger.verbose(logTag, "onCreate");
	}

	@Override
	public void onDestroy() {
		Logger.verbose(logTag, "onDestroy");
		// Stops the schedule so no run outlives the service.
		if (scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
		}
		if (scanTask != null) {
			scanTask.cancel();
			scanTask = null;
		}
		running = false;
		super.onDestroy();
	}
}
