/*
 * Tries to join a Wi-Fi network whose SSID is in the stored SSID list, then runs a two-step
 * FletsHikariStationConnection flow: getAp obtains an AP id, then connectAp connects using it. A
 * shared FlagStore flag marks a run in progress: it is set before any asynchronous work, and it is
 * cleared on the failure paths and by stopAutoConnection, so overlapping start commands are
 * skipped meanwhile. The apId field carries the id from the getAp callback to the connectAp
 * callbacks. Outcomes are reported through KPI log entries, error broadcasts, dialog broadcasts
 * and SSIDService.notifyConnectResult.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;

public class AutoConnectionService extends Service {

	private static String LOG_TAG = "AutoConnectionService";

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service is driven only through start
		// commands.
		return null;
	}

	@Override
	public void onCreate() {
		Logger.verbose(LOG_TAG, "onCreate");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Logger.verbose(LOG_TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.verbose(LOG_TAG, "onStartCommand");
		// A null intent returns at once, before the flag is checked or set.
		if(intent == null){
			return super.onStartCommand(intent, flags, startId);
		}
		ManualConnectionManager manualM = ManualConnectionManager.getInstance(getApplicationContext());
		if (manualM.isConnecting()) {
			// 手動接続開始中のときは、自動接続を行わない。
			Logger.verbose(LOG_TAG, "手動接続 開始中", getApplicationContext(), Logger.getLogBroadcastAction(getApplicationContext()));
			return super.onStartCommand(intent, flags, startId);
		}

		// A true flag means an earlier run has not finished yet. Setting it before the
		// asynchronous steps makes later start commands return here until a failure callback or
		// stopAutoConnection clears it.
		if(FlagStore.getInstance().getFlag()){
			return super.onStartCommand(intent, flags, startId);
		}
		FlagStore.getInstance().setFlag(true);


		WifiManager wifiM = (WifiManager) getSystemService(WIFI_SERVICE);

		if (isWifiOn(wifiM)) {
			decideWiFiConnect(wifiM, new SSIDService.WifiConnectListener() {

				@Override
				public void onSuccess() {
					// This is only reached once the target SSID is joined; getApResultListener
					// then chains on to connectAp.
					FletsHikariStationConnection.getAp(
							AutoConnectionService.this, 1,
							getApResultListener);
                }

                @Override
                public void onFailure() {
					FlagStore.getInstance().setFlag(false);
				}
			});
		} else {
			// With Wi-Fi disabled no asynchronous work starts, so the flag is cleared here to let
			// the next start command try again.
			FlagStore.getInstance().setFlag(false);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 *
	 * 接続中SSIDの判定を行う
	 *
	 * @param wifiM
	 * @param callback
	 */
	private void decideWiFiConnect(WifiManager wifiM,
			final SSIDService.WifiConnectListener callback) {

		Logger.verbose(LOG_TAG, "decisionWiFiConnect");

		// The first scan result whose SSID is in the stored list wins, so the order of
		// getScanResults decides between several matches. A null list leaves targetSsid null,
		// which reports failure.
		String targetSsid = null;
		ArrayList<String> icList = AppPrefs.getSsidList(getApplicationContext());
		wifiM.startScan();
		List<ScanResult> scanList = wifiM.getScanResults();

		if (icList != null) {
			for (ScanResult result : scanList) {
				if (icList.contains(result.SSID)) {
					targetSsid = result.SSID;
					break;
				}
			}
		}

		if (targetSsid == null) {
			if(callback!=null){
				callback.onFailure();
			}
			return;
		}

        // getSSID returns the name wrapped in double quotes, so they are stripped before comparing
        // with the unquoted ScanResult SSID; "\"Shop\"" becomes Shop.
        connectedSsid = wifiM.getConnectionInfo().getSSID();
        if(connectedSsid!=null){
        	connectedSsid=connectedSsid.replace("\"", "");
        }

		if (targetSsid.equals(connectedSsid)) {
			// 対象SSIDに接続済みの場合
			if(callback!=null){
				callback.onSuccess();
			}
			return;
		} else {
			// Whether the device is on another network or on none, the join goes through
			// SSIDService.connectWithDefaultDialog and its result is passed straight to callback.
			if(connectedSsid!=null && !connectedSsid.equals(targetSsid)){
				// 対象SSID以外へ接続済みの場合
				Logger.verbose(LOG_TAG, targetSsid + "に接続");
				SSIDService.connectWithDefaultDialog(getApplicationContext(), wifiM, targetSsid, new SSIDService.WifiConnectListener() {

					@Override
					public void onSuccess() {
						if(callback!=null){
							callback.onSuccess();
						}
					}

					@Override
					public void onFailure() {
						if(callback!=null){
							callback.onFailure();
						}
					}
				});
			}else{
				// 未接続の場合
				Logger.verbose(LOG_TAG, targetSsid + "に接続");
				SSIDService.connectWithDefaultDialog(getApplicationContext(), wifiM, targetSsid, new SSIDService.WifiConnectListener() {

					@Override
					public void onSuccess() {
						if(callback!=null){
							callback.onSuccess();
						}
					}

					@Override
					public void onFailure() {
						if(callback!=null){
							callback.onFailure();
						}
					}
				});
			}
		}
	}

	/**
	 * Holds the current SSID with its quotes removed; it is written and read only inside
	 * decideWiFiConnect.
	 */
	private String connectedSsid;

	/**
	 *
	 * Wi-Fiが有効かを判定する
	 *
	 * @param wifiManager
	 * @return
	 */
	private boolean isWifiOn(WifiManager wifiManager) {

		Logger.verbose(LOG_TAG, "decisionWifiOn");

		if (wifiManager.isWifiEnabled()) { // wi-fi 確認
			return true;
		}
		return false;
	}

	/**
	 * Handles connectAp results. Each of the three known error codes logs a KPI entry, broadcasts
	 * an error code and sends a dialog. Any other code skips those steps but still reports failure
	 * and stops the run.
	 */
	private FletsHikariStationConnection.connectApResultListner connectApResultListener = new FletsHikariStationConnection.connectApResultListner() {

		@Override
		public void onError(int errorCode) {
			Logger.verbose(LOG_TAG, "onFailure");
			Bundle bundle;
			if(errorCode==FletsHikariStationConnection.ERROR_LOGIN_FAILED){
				NttO2oKpi.addLog(getApplicationContext(), "ACE8", "", "", "", "", "", "", "", "", "", "");
				NttO2oError.broadcastError(getApplicationContext(),-91701);
				bundle=new Bundle();
				bundle.putInt("dialogNumber", 23201);
				bundle.putInt("dialog_type", 3);
				NttO2oDialog.sendDialogBroadcast(AutoConnectionService.this, bundle);
			}else if(errorCode==FletsHikariStationConnection.ERROR_TASK_ID_EMPTY){
				NttO2oKpi.addLog(getApplicationContext(), "ACE9", "", "", "", "", "", "", "", "", "", "");
				NttO2oError.broadcastError(getApplicationContext(),-91801);
				bundle=new Bundle();
				bundle.putInt("dialogNumber", 23201);
				bundle.putInt("dialog_type", 3);
				NttO2oDialog.sendDialogBroadcast(AutoConnectionService.this, bundle);
			}else if(errorCode==FletsHikariStationConnection.ERROR_CONNECTION_CHECK_TIMEOUT){
				NttO2oKpi.addLog(getApplicationContext(), "ACE10", "", "", "", "", "", "", "", "", "", "");
				NttO2oError.broadcastError(getApplicationContext(), -91901);
				bundle=new Bundle();
				bundle.putInt("dialogNumber", 23201);
				bundle.putInt("dialog_type", 3);
				NttO2oDialog.sendDialogBroadcast(AutoConnectionService.this, bundle);
			}
			SSIDService.notifyConnectResult(getApplicationContext(), false);
			stopAutoConnection();
		}

		@Override
		public void onProgress(int progress) {
			Logger.verbose(LOG_TAG, "onProgress="+progress);
			// The network-checking stage only logs a KPI entry and shows a dialog; the run keeps
			// going.
			if(progress == FletsHikariStationConnection.PROGRESS_CHECKING_NETWORK){
				NttO2oKpi.addLog(getApplicationContext(), "ACN1", "", "", "", "", "", "", "", "", "", "");
				Bundle bundle=new Bundle();
				bundle.putInt("dialogNumber", 23001);
				bundle.putInt("dialog_type", 3);
				NttO2oDialog.sendDialogBroadcast(AutoConnectionService.this, bundle);
			}else if(progress == FletsHikariStationConnection.PROGRESS_LOGIN_DONE){
				// apId was set by getApResultListener before connectAp started. A null best
				// ApidInfo leaves the location fields of the KPI entry empty.
				ApidInfo bestloc=ShopDataManager.getBestApid(getApplicationContext(),apId);
				if(bestloc!=null){
					NttO2oKpi.addLog(getApplicationContext(), "ACN2", "", "", "", String.valueOf(bestloc.Latitude), String.valueOf(bestloc.Longitude), String.valueOf(bestloc.ID), "", "", "", "");
				}else{
					NttO2oKpi.addLog(getApplicationContext(), "ACN2", "", "", "", "", "", "", "", "", "", "");
				}
				Bundle bundle=new Bundle();
				bundle.putInt("dialogNumber", 23101);
				bundle.putInt("dialog_type", 3);
				NttO2oDialog.sendDialogBroadcast(AutoConnectionService.this, bundle);
				// After login the dialog is shown and Wi-Fi is reconnected; finishing the run is
				// left to onConnected or onError.
				SSIDService.reconnectWifi(getApplicationContext());
			}else if(progress == FletsHikariStationConnection.PROGRESS_ALREADY_CONNECTED){
				ApidInfo bestloc=ShopDataManager.getBestApid(getApplicationContext(),apId);
				if(bestloc!=null){
					NttO2oKpi.addLog(getApplicationContext(), "ACN3", "", "", "", String.valueOf(bestloc.Latitude), String.valueOf(bestloc.Longitude), String.valueOf(bestloc.ID), "", "", "", "");
				}else{
					NttO2oKpi.addLog(getApplicationContext(), "ACN3", "", "", "", "", "", "", "", "", "", "");
				}
				// An already-connected AP reports success here but does not call
				// stopAutoConnection.
				SSIDService.notifyConnectResult(getApplicationContext(), true);
			}
		}

		@Override
		public void onConnected() {
			Logger.verbose(LOG_TAG, "onSuccess");
			// Only below Lollipop, the current shop id is fetched and the LogSender schedule
			// starts 5000 ms later on the main looper. stopAutoConnection on the next line runs
			// without waiting for that delay.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
				NttO2oWifi.getCurrentShopId(getApplicationContext());
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						LogSender.getInstance(getApplicationContext()).startSchedule();
					}
				}, 1000 * 5);
			}
			stopAutoConnection();
		}
	};
	/**
	 * Set in getApResultListener.onSuccess just before connectAp is called, so the connectAp
	 * progress callbacks can look up location data for it.
	 */
	private String apId;

	private FletsHikariStationConnection.getApResultListner getApResultListener = new FletsHikariStationConnection.getApResultListner() {

		@Override
		public void onFailure(int errorCode) {
			Logger.verbose(LOG_TAG, "ap_id取得失敗:"+errorCode);
			// Codes other than the two listed skip the KPI entry and error broadcast, but still
			// fall through to the failure notice and stop.
			switch(errorCode){
			case FletsHikariStationConnection.ERROR_AP_ID_FAILED:
				// ap_idの取得に失敗しました。
				NttO2oKpi.addLog(getApplicationContext(), "ACE5", "", "", "", "", "", "", "", "", "", "");
				NttO2oError.broadcastError(getApplicationContext(), -91401);
				break;
			case FletsHikariStationConnection.ERROR_NOT_TARGET:
				NttO2oKpi.addLog(getApplicationContext(), "ACE6", "", "", "", "", "", "", "", "", "", "");
				NttO2oError.broadcastError(getApplicationContext(),-91501);
				break;
			}
			SSIDService.notifyConnectResult(getApplicationContext(), false);
			stopAutoConnection();
		}

		@Override
		public void onSuccess(String aP_ID, int errorCode) {
			apId=aP_ID;
			FletsHikariStationConnection.connectAp(
					getApplicationContext(),  1,
					connectApResultListener);
		}

		@Override
		public void onProgress(int errorCode) {
		}
	};
	/**
	 * Ends a run: clears the flag so the next start command can proceed, binds networking back to
	 * the default network through HttpUtil, then stops the service.
	 */
	private void stopAutoConnection() {
		FlagStore.getInstance().setFlag(false);
		HttpUtil.bindToDefaultNetwork(getApplicationContext());
		stopSelf();
	}

}
