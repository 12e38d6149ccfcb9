/*
 * Runs a user-started Wi-Fi connection in two variants, reporting every stage to the UI by
 * broadcasting Bundles keyed by "dialogNumber" and "dialog_type". startManualConnection checks
 * that Wi-Fi is on and picks or joins a target SSID. startConnection then waits for internet
 * access and starts getAp, whose listener starts connectAp to log in. startEtcConnection checks
 * Wi-Fi, then accepts or joins a network from the id list. Failures mostly end in
 * showDialogAndReset, which clears the connecting and etcConnecting flags, reports a false result
 * and, on 6.0+ with auto-connect on, tidies registered networks. One shared instance holds apId,
 * passed from lookup to the login logs, and connectedSsid, captured during SSID checks and reused
 * in that cleanup.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;

/**
 * Process-wide singleton; obtain it through getInstance so that all callers share the same flags,
 * apId and connectedSsid.
 */
class ManualConnectionManager {

	private static String logTag = "ManualConnectionActivity";

	private Context context;

	/**
	 * Created lazily by getInstance and kept for the life of the process, together with the
	 * Context it was first given.
	 */
	private static ManualConnectionManager instance = null;

	/**
	 * Only touched through setWifiInfo and getWifiInfo; the connection flow below takes its
	 * WifiInfo as a parameter instead of reading this field.
	 */
	private WifiInfo wifiInfo = null;

	/**
	 * Receives the outcome of getAp, started from startConnection or requestApLookup; on success
	 * it chains straight into connectAp.
	 */
	private FletsHikariStationConnection.getApResultListner apResultListener = new FletsHikariStationConnection.getApResultListner() {
		@Override
		public void onProgress(int progress) {
			final Bundle bundle = new Bundle();

			// Progress values 1 to 3 select their own dialogs, for example 2 gives 22102; any
			// other value, such as 0 or 4, falls to 28201.
			switch (progress) {
				case 1:
					bundle.putInt("dialogNumber", 22101);
					break;

				case 2:
					bundle.putInt("dialogNumber", 22102);
					break;

				case 3:
					bundle.putInt("dialogNumber", 22103);
					break;

				default:
					bundle.putInt("dialogNumber", 28201);
			}

			bundle.putInt("dialog_type", 1);
			showDialog(bundle);
		}

		@Override
		public void onSuccess(String apId, int apType) {
			Logger.verbose(logTag, "ap_id取得成功");
			// Stored before connectAp starts so that the login-done and already-connected progress
			// steps can look up the matching ApidInfo for the KPI log.
			ManualConnectionManager.this.apId = apId;
			FletsHikariStationConnection.connectAp(context, 2, connectResultListener);
		}

		@Override
		public void onFailure(int errorCode) {
			// Clears the flag and rebinds to the default network before the error code is
			// examined, so this happens even for codes handled by the default branch.
			setConnecting(false);
			HttpUtil.bindToDefaultNetwork(context);
			Logger.verbose(logTag, "ap_id取得失敗");
			final Bundle bundle;
			int dialogNumber = 0;
			switch (errorCode) {
				case FletsHikariStationConnection.ERROR_AP_ID_FAILED:
					NttO2oKpi.addLog(context, "MCE5", "", "", "", "", "", "", "", "", "", "");
					NttO2oError.broadcastError(context, -91402);
					bundle = new Bundle();
					dialogNumber = 13001;

					break;

				case FletsHikariStationConnection.ERROR_NOT_TARGET:
					NttO2oKpi.addLog(context, "MCE6", "", "", "", "", "", "", "", "", "", "");
					NttO2oError.broadcastError(context, -91502);
					bundle = new Bundle();
					dialogNumber = 12001;
					break;

				// Any other error code ends here after the reset above, with no dialog, no error
				// broadcast and no result notification.
				default:
					return;
			}

			bundle.putInt("dialogNumber", dialogNumber);
			bundle.putInt("dialog_type", 2);
			bundle.putBoolean("progress_cancel", true);
			// The OK label is resolved by resource name at runtime; getIdentifier returns 0 if the
			// app has no such string.
			final int btnYesResId = context.getResources().getIdentifier("app_ok", "string", context.getPackageName());
			bundle.putInt("btn_yes_resid", btnYesResId);

			showDialogAndReset(bundle, dialogNumber);
		}
	};

	/**
	 * Receives the progress and result of connectAp, which is only started from
	 * apResultListener.onSuccess.
	 */
	private FletsHikariStationConnection.connectApResultListner connectResultListener = new FletsHikariStationConnection.connectApResultListner() {
		@Override
		public void onConnected() {
			// On success, both flags are cleared and a type-5 broadcast with dialogNumber -1 is
			// sent before the network binding is released.
			setConnecting(false);
			Logger.verbose(logTag, "onSuccess");
			Bundle bundle = new Bundle();
			bundle.putInt("dialogNumber", -1);
			bundle.putInt("dialog_type", 5);
			NttO2oDialog.sendDialogBroadcast(context, bundle);
			setEtcConnecting(false);
			HttpUtil.bindToDefaultNetwork(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (AppPrefs.isAutoConnectSettingEnabled(context)) {
					Handler handler = new Handler(Looper.getMainLooper());
					// Runs 60000 ms later on the main looper. It removes registered networks and,
					// when that Wi-Fi preference is off, removes other networks except the current
					// one. It then registers networks again according to both preferences.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							NetworkDataManager.removeRegisteredNetworks(context, false);
							if (!AppPrefs.isFletsWifiEnabled(context)) {
								WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
								String currentSsid = wifiManager.getConnectionInfo().getSSID();
								if (currentSsid != null) {
									// getSSID wraps UTF-8 names in quotes, so "\"Cafe\"" becomes
									// Cafe before it is compared with stored names.
									currentSsid = currentSsid.replace("\"", "");
								}
								NetworkDataManager.removeOtherNetworks(context, currentSsid, true);
							}
							NetworkDataManager.registerWifiNetworks(context, AppPrefs.isFletsWifiEnabled(context), AppPrefs.isEtcWifiEnabled(context));
						}
					}, 60000);
				}
			}

			showDelayedNotice();

			Handler handler = new Handler(Looper.getMainLooper());
			// LogSender starts its schedule 5 * 1000 = 5000 ms after success, on the main looper.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					LogSender.getInstance(context).startSchedule();
				}
			}, 5 * 1000);
		}

		@Override
		public void onError(final int errorCode) {
			// Only the three listed codes add a KPI entry and an error broadcast; every code,
			// listed or not, then shows dialog 13001 and resets.
			setConnecting(false);
			HttpUtil.bindToDefaultNetwork(context);
			Logger.verbose(logTag, "onFailure:" + errorCode);
			switch (errorCode) {
				case FletsHikariStationConnection.ERROR_CONNECTION_CHECK_TIMEOUT:
					NttO2oKpi.addLog(context, "MCE10", "", "", "", "", "", "", "", "", "", "");
					NttO2oError.broadcastError(context, -91902);
					break;

				case FletsHikariStationConnection.ERROR_TASK_ID_EMPTY:
					NttO2oKpi.addLog(context, "MCE9", "", "", "", "", "", "", "", "", "", "");
					NttO2oError.broadcastError(context, -91802);
					break;

				case FletsHikariStationConnection.ERROR_LOGIN_FAILED:
					NttO2oKpi.addLog(context, "MCE8", "", "", "", "", "", "", "", "", "", "");
					NttO2oError.broadcastError(context, -91702);
					break;
			}
			Bundle bundle = new Bundle();
			bundle.putInt("dialogNumber", 13001);
			bundle.putInt("dialog_type", 2);
			bundle.putBoolean("progress_cancel", true);
			bundle.putInt("btn_yes_resid", context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));

			showDialogAndReset(bundle, 13001);
		}

		@Override
		public void onProgress(int progress) {
			Bundle bundle;

			// Each stage constant selects its own progress dialog. The login-done and
			// already-connected stages log KPI data and return without a dialog, and any unknown
			// value returns silently.
			switch (progress) {
				case FletsHikariStationConnection.PROGRESS_LOGIN_START:
					bundle = new Bundle();
					bundle.putInt("dialogNumber", 22201);

					break;

				case FletsHikariStationConnection.PROGRESS_LOGIN_DONE:
					// apId was set in apResultListener.onSuccess before connectAp started. If
					// getBestApid finds no record, the KPI entry is written without coordinates or
					// ID.
					ApidInfo apidInfo = ShopDataManager.getBestApid(context, apId);
					if (apidInfo != null) {
						NttO2oKpi.addLog(context, "MCN2", "", "", "", String.valueOf(apidInfo.Latitude),
								String.valueOf(apidInfo.Longitude), String.valueOf(apidInfo.ID), "", "", "", "");
					} else {
						NttO2oKpi.addLog(context, "MCN2", "", "", "", "", "", "", "", "", "", "");
					}
					// After login completes, the Wi-Fi reconnect is delegated to SSIDService
					// instead of reporting a result here.
					SSIDService.reconnectWifi(context);
					return;

				case FletsHikariStationConnection.PROGRESS_SENDING_AUTH:
					bundle = new Bundle();
					bundle.putInt("dialogNumber", 22301);

					break;

				case FletsHikariStationConnection.PROGRESS_FETCHING_TASK:
					bundle = new Bundle();
					bundle.putInt("dialogNumber", 22401);

					break;

				case FletsHikariStationConnection.PROGRESS_POLLING_TASK:
					bundle = new Bundle();
					bundle.putInt("dialogNumber", 22501);

					break;

				case FletsHikariStationConnection.PROGRESS_RETRY_BASE:
					bundle = new Bundle();
					bundle.putInt("dialogNumber", 22502);

					break;

				case FletsHikariStationConnection.PROGRESS_RETRY_NEXT:
					bundle = new Bundle();
					bundle.putInt("dialogNumber", 22503);

					break;

				case FletsHikariStationConnection.PROGRESS_RETRY_THIRD:
					bundle = new Bundle();
					bundle.putInt("dialogNumber", 22504);

					break;

				case FletsHikariStationConnection.PROGRESS_RETRY_FOURTH:
					bundle = new Bundle();
					bundle.putInt("dialogNumber", 22505);

					break;

				case FletsHikariStationConnection.PROGRESS_RETRY_FIFTH:
					bundle = new Bundle();
					bundle.putInt("dialogNumber", 22506);

					break;

				case FletsHikariStationConnection.PROGRESS_ALREADY_CONNECTED:
					ApidInfo apidInfo1 = ShopDataManager.getBestApid(context, apId);
					if (apidInfo1 != null) {
						NttO2oKpi.addLog(context, "MCN3", "", "", "", String.valueOf(apidInfo1.Latitude),
								String.valueOf(apidInfo1.Longitude), String.valueOf(apidInfo1.ID), "", "", "", "");
					} else {
						NttO2oKpi.addLog(context, "MCN3", "", "", "", "", "", "", "", "", "", "");
					}
					// When the device is already connected, a success result is reported directly
					// and no dialog is shown.
					SSIDService.notifyConnectResult(context, true);
					return;

				default:
					return;
			}

			// Every case that breaks out of the switch has created a Bundle, so bundle is always
			// assigned when control reaches this line.
			bundle.putInt("dialog_type", 1);

			showDialog(bundle);
		}
	};

	private ManualConnectionManager(Context context) {
		this.context = context;
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; on later calls the
	 * context argument is ignored.
	 */
	public static synchronized ManualConnectionManager getInstance(Context context) {
		if (instance == null) {
			instance = new ManualConnectionManager(context);
		}
		return instance;
	}

	private String apId;

	private void showDialog(Bundle bundle) {
		NttO2oDialog.sendDialogBroadcast(context, bundle);
	}

	/**
	 * Shared failure path: broadcasts the error dialog, clears both flags and reports a false
	 * result to SSIDService. The network cleanup applies only on 6.0+ with the auto-connect
	 * setting on.
	 */
	private void showDialogAndReset(Bundle bundle, int dialogNumber) {
		NttO2oDialog.sendDialogBroadcast(context, bundle);
		setConnecting(false);
		setEtcConnecting(false);
		SSIDService.notifyConnectResult(context, false);

		// 6.0以上で自動接続設定後に接続に失敗した場合の処理
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (AppPrefs.isAutoConnectSettingEnabled(context)) {
				// If the other-network preference is on, the registered networks are re-enabled;
				// otherwise they are removed.
				if (AppPrefs.isEtcWifiEnabled(context)) {
					NetworkDataManager.enableNetworks(context, false);
				} else {
					NetworkDataManager.removeRegisteredNetworks(context, false);
				}

				if (!AppPrefs.isFletsWifiEnabled(context)) {
					// connectedSsid holds whatever the last SSID check stored, and it is null when
					// the device was not connected or the SSID was unknown.
					NetworkDataManager.removeOtherNetworks(context, connectedSsid, true);
				}
			}
		}
	}

	/**
	 * Builds the action that the dialog broadcasts use, for example prefix "com.example.app" gives
	 * "com.example.app.DIALOG_BROADCAST".
	 */
	static String getDialogAction(Context context) {
		return AppPrefs.getActionPrefix(context) + "." + "DIALOG_BROADCAST";
	}

	//	WifiOnか確認
	private void decideWifiOn(WifiManager wifiManager, SSIDService.WifiConnectListener listener) {
		// With Wi-Fi on, this continues through the listener. Otherwise it broadcasts yes/no
		// dialog 18204 and calls onFailure, whose body in startManualConnection is empty, so the
		// dialog is the only outcome.
		Logger.verbose(logTag, "decisionWifiOn");
		if (wifiManager.isWifiEnabled()) {
			if (listener != null) {
				listener.onSuccess();
			}
		} else {
			final int btnYesId = context.getResources().getIdentifier("app_yes", "string", context.getPackageName());
			final int btnNoId = context.getResources().getIdentifier("app_no", "string", context.getPackageName());
			// ダイアログを表示し、Wi-Fiの有効化を促す.
			Bundle bundle = new Bundle();
			bundle.putInt("dialogNumber", 18204);
			bundle.putInt("dialog_type", 0);
			bundle.putInt("btn_yes_resid", btnYesId);
			bundle.putInt("btn_no_resid", btnNoId);
			NttO2oDialog.sendDialogBroadcast(context, bundle);
			if (listener != null) {
				listener.onFailure();
			}
		}
	}

	private void decideWifiOnEtc(WifiManager wifiManager, SSIDService.WifiConnectListener listener) {
		// Same check as decideWifiOn, but with Wi-Fi off it shows dialog 18208 for the
		// other-network flow.
		Logger.verbose(logTag, "decisionWifiOn");
		// WifiON/OFF状態を判定
		if (wifiManager.isWifiEnabled()) {
			// すでにWifi有効
			if (listener != null) {
				listener.onSuccess();
			}
		} else {
			final int btnYesId = context.getResources().getIdentifier("app_yes", "string", context.getPackageName());
			final int btnNoId = context.getResources().getIdentifier("app_no", "string", context.getPackageName());
			// ダイアログを表示し、Wi-Fiの有効化を促す.
			Bundle bundle = new Bundle();
			bundle.putInt("dialogNumber", 18208);
			bundle.putInt("dialog_type", 0);
			bundle.putInt("btn_yes_resid", btnYesId);
			bundle.putInt("btn_no_resid", btnNoId);
			NttO2oDialog.sendDialogBroadcast(context, bundle);
			if (listener != null) {
				listener.onFailure();
			}
		}
	}

	private void showDelayedNotice() {
		Bundle bundle;

		bundle = new Bundle();
		// Dialog type 6 carries a delay_time of 5 * 1000 = 5000 ms for the receiver to use.
		bundle.putInt("dialogNumber", 18201);
		bundle.putInt("dialog_type", 6);
		bundle.putLong("delay_time", 5 * 1000);
		NttO2oDialog.sendDialogBroadcast(context, bundle);

		// Only below Lollipop is the current shop id also requested here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			NttO2oWifi.getCurrentShopId(context);
		}
	}

	// 自動接続稼働判定
	private boolean isAutoConnectionRunning() {
		// Reports the state held in FlagStore; a true value makes both start methods refuse to
		// run.
		Logger.verbose(logTag, "isAutoConnectionServiceRunning");
		Logger.verbose(logTag, "AutoConnectionService.isStarting:" + FlagStore.getInstance().getFlag());
		return FlagStore.getInstance().getFlag();
	}

	public void setWifiInfo(WifiInfo wifiInfo) {
		this.wifiInfo = wifiInfo;
	}

	public WifiInfo getWifiInfo() {
		return wifiInfo;
	}

	/**
	 * Normalized SSID of the current connection, written by decideWifiConnect and
	 * decideWifiEtcConnect and read by showDialogAndReset.
	 */
	private String connectedSsid;

	public void decideWifiConnect(final WifiManager wifiManager, final SSIDService.WifiConnectListener listener) {
		// On 6.0+ with auto-connect on, networks are registered and a watcher thread waits for the
		// connection. Otherwise the method scans on the calling thread and either accepts,
		// questions or joins a target SSID.
		Logger.verbose(logTag, "decisionWiFiConnect");
		final ArrayList<String> targetSsids = AppPrefs.getTargetSsids(context);

		// 6.0以上で自動接続設定が有効な場合の処理
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AppPrefs.isAutoConnectSettingEnabled(context)) {
			// Quotes are stripped, and the "0x" and "<unknown ssid>" placeholders become null. For
			// example "\"Shop1\"" becomes Shop1, while a bare hex name without quotes is kept
			// unchanged.
			connectedSsid = wifiManager.getConnectionInfo().getSSID();
			if (connectedSsid != null) {
				if (connectedSsid.contains("\"")) {
					connectedSsid = connectedSsid.replace("\"", "");
				} else if (connectedSsid.equals("0x") || connectedSsid.equals("<unknown ssid>")) {
					connectedSsid = null;
				}
			}
			if (targetSsids != null) {
				// A null connectedSsid gives no match unless the target list itself holds null.
				if (targetSsids.contains(connectedSsid)) {
					if (listener != null) {
						listener.onSuccess();
					}
					return;
				}
			}

			// Connected to a network that is not a target: the flag is cleared and a yes-only
			// dialog 18211 is shown, with btn_no_resid -1 and a null target_ssid.
			if (connectedSsid != null) {
				setConnecting(false);
				final int btnYesId = context.getResources().getIdentifier("app_yes", "string", context.getPackageName());

				Bundle bundle = new Bundle();
				bundle.putInt("dialogNumber", 18211);
				bundle.putInt("btn_yes_resid", btnYesId);
				bundle.putInt("btn_no_resid", -1);
				bundle.putString("target_ssid", null);

				NttO2oDialog.sendDialogBroadcast(context, bundle);
				if (listener != null) {
					listener.onFailure();
				}
				return;
			}

			// Not connected: a type-4 broadcast with dialogNumber -1 goes first, then progress
			// dialog 28202.
			Bundle bundle;
			bundle = new Bundle();
			bundle.putInt("dialogNumber", -1);
			bundle.putInt("dialog_type", 4);
			NttO2oDialog.sendDialogBroadcast(context, bundle);

			bundle = new Bundle();
			bundle.putInt("dialogNumber", 28202);
			bundle.putInt("dialog_type", 1);
			NttO2oDialog.sendDialogBroadcast(context, bundle);

			// 設定済みSSIDを無効にする。
			List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
			if (wifiConfigurationList != null) {
				for (WifiConfiguration wifiConfiguration : wifiConfigurationList) {
					wifiManager.disableNetwork(wifiConfiguration.networkId);
				}
				wifiManager.saveConfiguration();
			}

			NetworkDataManager.registerWifiNetworks(context, true, false);

			// 接続されるまでタイムアウト時間を監視する。
			new Thread(new Runnable() {
				@Override
				public void run() {
					long startTime = System.currentTimeMillis();
					long timeout = AppPrefs.getScanTimeout(context);
					while (true) {
						if (System.currentTimeMillis() - startTime >= timeout) {
							Logger.verbose(logTag, "タイムアウト");
							NttO2oKpi.addLog(context, "MCE3", "", "", "", "", "", "", "", "", "", "");
							NttO2oError.broadcastError(context, -91202);
							Bundle bundle = new Bundle();
							bundle.putInt("dialogNumber", 18203);
							bundle.putInt("dialog_type", 2);
							bundle.putBoolean("progress_cancel", true);
							bundle.putInt("btn_yes_resid", context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
							NttO2oDialog.sendDialogBroadcast(context, bundle);
							ManualConnectionManager.getInstance(context).setConnecting(false);
							SSIDService.notifyConnectResult(context, false);

							// Registered networks are removed only when that Wi-Fi preference is
							// off; the remaining networks are re-enabled either way.
							if (!AppPrefs.isFletsWifiEnabled(context)) {
								NetworkDataManager.removeRegisteredNetworks(context, true);
							}
							NetworkDataManager.enableNetworks(context, false);

							break;
						} else {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								// Do nothing
							}
							if (getInstance(context).isEtcConnecting()) {
								break;
							}
						}
					}
				}
			}).start();
			// This branch returns without calling the listener, so success continues only through
			// whatever later calls startConnection.
			return;
		}

		// Scan branch: up to 5 reads of the scan results, with 2000 ms sleeps between misses, so
		// about 10 s at most, blocking the calling thread.
		final long startTime = SystemClock.elapsedRealtime();
		wifiManager.startScan();
		long receivedTime = startTime;

		String targetSsid = null;

		if (targetSsids != null) {
			for (String tSSID : targetSsids) {
				Logger.verbose(logTag, "tSSID:" + tSSID);
			}
		}
		for (int i = 0; i < 5; i++) {
			List<ScanResult> sList = wifiManager.getScanResults();
			if (targetSsids != null && sList != null) {
				for (ScanResult result : sList) {
					String sSsids = result.SSID;
					if (sSsids.contains("\"")) {
						sSsids = sSsids.replace("\"", "");
					}
					Logger.verbose(logTag, "SSID:" + sSsids);
					// ScanResult.timestamp is microseconds since boot, so dividing by 1000 gives
					// the same clock as elapsedRealtime. For example, startTime 100000 and a
					// timestamp of 100500000 give 100500, which marks the results as fresh.
					if (result.timestamp / 1000 > receivedTime) {
						receivedTime = result.timestamp / 1000;
					}
					// The first matching SSID wins; the break also stops receivedTime from being
					// updated by later results in the list.
					if (targetSsids.contains(sSsids)) {
						targetSsid = sSsids;
						break;
					}
				}
			}
			// Fresh results with no target also end the loop, so the missing target is reported
			// without waiting for the remaining attempts.
			if (targetSsid != null || (sList != null && sList.size() > 0 && receivedTime - startTime > 0)) {
				// 対象SSIDが見つかった or 何らかのスキャン結果が返ってきて返ってきた経過時間>0
				break;
			} else {
				// SSIDが見つからない場合2000msec待つ。
				try {
					Thread.sleep(2 * 1000);
				} catch (InterruptedException e) {
					Logger.error(logTag, e);
				}
			}
		}


		// No target found: the flag is cleared, error 18203 is shown and the state is reset, and
		// the listener is not called.
		if (targetSsid == null) {
			setConnecting(false);
			NttO2oKpi.addLog(context, "MCE3", "", "", "", "", "", "", "", "", "", "");
			NttO2oError.broadcastError(context, -91202);
			Bundle bundle = new Bundle();
			bundle.putInt("dialogNumber", 18203);
			bundle.putInt("dialog_type", 2);
			bundle.putBoolean("progress_cancel", true);
			bundle.putInt("btn_yes_resid", context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
			showDialogAndReset(bundle, 18203);


		} else {
			// The current SSID is re-read after the scan, using the same normalization as above.
			connectedSsid = wifiManager.getConnectionInfo().getSSID();
			if (connectedSsid != null) {
				if (connectedSsid.contains("\"")) {
					connectedSsid = connectedSsid.replace("\"", "");
				} else if (connectedSsid.equals("0x") || connectedSsid.equals("<unknown ssid>")) {
					connectedSsid = null;
				}
			}
			if (connectedSsid != null && connectedSsid.equals(targetSsid)) {
				// すでに対象SSIDに接続
				if (listener != null) {
					listener.onSuccess();
				}
			} else if (connectedSsid != null && !connectedSsid.equals(targetSsid)) {
				// 他のSSIDに接続中の場合、他の方法で使用するか確認
				final int btnYesId = context.getResources().getIdentifier("app_yes", "string", context.getPackageName());
				final int btnNoId = context.getResources().getIdentifier("app_no", "string", context.getPackageName());

				Bundle bundle = new Bundle();
				bundle.putInt("dialogNumber", 18205);
				bundle.putInt("btn_yes_resid", btnYesId);
				bundle.putInt("btn_no_resid", btnNoId);
				bundle.putString("target_ssid", targetSsid);

				NttO2oDialog.sendDialogBroadcast(context, bundle);
				if (listener != null) {
					listener.onFailure();
				}
			} else {
				Logger.verbose(logTag, targetSsid + "に接続");
				// Not connected: joins the target. On success startConnection runs before
				// listener.onSuccess. When called from startManualConnection, that listener calls
				// startConnection again, and the isEtcConnecting check at its start makes the
				// second call return if the first left the flag set.
				SSIDService.connectWithDefaultDialog(context, wifiManager, targetSsid, new SSIDService.WifiConnectListener() {
					@Override
					public void onSuccess() {
						// SSID取得成功の場合、処理継続
						startConnection(wifiManager.getConnectionInfo());
						if (listener != null) {
							listener.onSuccess();
						}
					}

					@Override
					public void onFailure() {
						NttO2oKpi.addLog(context, "MCE3", "", "", "", "", "", "", "", "", "", "");
						NttO2oError.broadcastError(context, -91202);
						Bundle bundle = new Bundle();
						bundle.putInt("dialogNumber", 18203);
						bundle.putInt("dialog_type", 2);
						bundle.putBoolean("progress_cancel", true);
						bundle.putInt("btn_yes_resid", context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
						showDialogAndReset(bundle, 18203);
					}
				});

			}
		}
	}


	/**
	 * The connecting flag is set by the two start methods and cleared on their end paths; the
	 * start methods refuse to run while it is true.
	 */
	public synchronized void setConnecting(boolean bool) {
		this.connecting = bool;
	}

	public synchronized boolean isConnecting() {
		return connecting;
	}

	private boolean connecting = false;

	/**
	 * Blocks the caller: it waits up to 60000 ms for connectivity and then sleeps 2000 ms. It
	 * returns at once when etcConnecting is already set, so overlapping calls start only one
	 * getAp.
	 */
	public void startConnection(WifiInfo wifiInfo) {
		Logger.verbose(logTag, "startConnection");

		if (isEtcConnecting()) {
			Logger.verbose(logTag, "光ST手動接続中");
			return;
		}

		Bundle bundle;
		bundle = new Bundle();
		bundle.putInt("dialogNumber", -1);
		bundle.putInt("dialog_type", 4);
		NttO2oDialog.sendDialogBroadcast(context, bundle);


		// Setting this flag also ends the 100 ms watcher threads in decideWifiConnect and
		// decideWifiEtcConnect, since they stop once isEtcConnecting is true.
		setEtcConnecting(true);

		// 通信確認
		{
			// No connectivity within 60000 ms: error 11001 is shown through showDialogAndReset,
			// which also clears this flag again.
			if (!NetworkConnectivityReceiver.waitForConnection(context, 60_000)) {
				// インターネットにつながってないので、エラー。
				NttO2oKpi.addLog(context, "MCE4", "", "", "", "", "", "", "", "", "", "");
				NttO2oError.broadcastError(context, -91302);
				bundle = new Bundle();
				bundle.putInt("dialogNumber", 11001);
				bundle.putInt("dialog_type", 2);
				bundle.putBoolean("progress_cancel", true);
				bundle.putInt("btn_yes_resid", context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
				showDialogAndReset(bundle, 11001);
				return;
			}
		}

		AppPrefs.setConnectionStartTime(context, System.currentTimeMillis());

		// Stored raw from getSSID, so quotes are kept, unlike connectedSsid.
		AppPrefs.setConnectedSsid(context, wifiInfo.getSSID());
		AppPrefs.setConnectedBssid(context, wifiInfo.getBSSID());

		try {
			Thread.sleep(2 * 1000);
		} catch (InterruptedException e) {
			Logger.error(logTag, e);
		}

		bundle = new Bundle();
		bundle.putInt("dialogNumber", 22001);
		bundle.putInt("dialog_type", 1);
		showDialog(bundle);
		// The ap lookup continues in apResultListener; this method returns before it completes.
		FletsHikariStationConnection.getAp(context, 2, apResultListener);

	}

	/**
	 * Set only in startConnection, and cleared in connectResultListener.onConnected and
	 * showDialogAndReset.
	 */
	private boolean etcConnecting = false;


	public synchronized void setEtcConnecting(boolean bool) {
		this.etcConnecting = bool;
	}

	public synchronized boolean isEtcConnecting() {
		return etcConnecting;
	}

	public void decideWifiEtcConnect(WifiManager mWifiManager, SSIDService.WifiConnectListener listener) {
		Logger.verbose(logTag, "decisionWiFiEtcConnect");
		// Uses the same SSID normalization as decideWifiConnect, including null for the "0x" and
		// "<unknown ssid>" placeholders.
		connectedSsid = mWifiManager.getConnectionInfo().getSSID();
		if (connectedSsid != null) {
			if (connectedSsid.contains("\"")) {
				connectedSsid = connectedSsid.replace("\"", "");
			} else if (connectedSsid.equals("0x") || connectedSsid.equals("<unknown ssid>")) {
				connectedSsid = null;
			}
		}

		if (connectedSsid != null) {
			// どこかに接続している場合。
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AppPrefs.isAutoConnectSettingEnabled(context)) {
				// フレッツスポットと異なるSSIDに接続したとき、エラーにする。接続維持で。
				ApidInfo[] apdInfoList = ShopDataManager.getApidListExcludingSsids(context);
				if (apdInfoList != null) {
					for (ApidInfo apidInfo : apdInfoList) {
						if (connectedSsid.equals(apidInfo.SSID)) {
							// 一致するSSIDに接続済みなので、ダイアログを出さない
							NttO2oKpi.addLog(context, "EMCN2", "", "", "", String.valueOf(apidInfo.Latitude),
									String.valueOf(apidInfo.Longitude), String.valueOf(apidInfo.ID), "", "", "", "");
							Logger.verbose(logTag, "接続成功", context, Logger.getLogBroadcastAction(context));
							// Written directly rather than through setConnecting.
							connecting = false;
							SSIDService.notifyConnectResult(context, true);
							NttO2oWifi.getCurrentShopId(context);
							if (listener != null) {
								listener.onFailure();
							}
							return;
						}
					}
				}
				// Connected to an SSID outside the list: the flag is cleared and a yes-only dialog
				// 18212 is shown, then control falls through to the final onFailure.
				setConnecting(false);
				final int btnYesId = context.getResources().getIdentifier("app_yes", "string", context.getPackageName());

				Bundle bundle = new Bundle();
				bundle.putInt("dialogNumber", 18212);
				bundle.putInt("btn_yes_resid", btnYesId);
				bundle.putInt("btn_no_resid", -1);

				NttO2oDialog.sendDialogBroadcast(context, bundle);
			} else {
				// Below 6.0, or with auto-connect off: yes/no dialog 18209 is shown, and the
				// current SSID and its configured priority are logged.
				final int btnYesId = context.getResources().getIdentifier("app_yes", "string", context.getPackageName());
				final int btnNoId = context.getResources().getIdentifier("app_no", "string", context.getPackageName());

				Bundle bundle = new Bundle();
				bundle.putInt("dialogNumber", 18209);
				bundle.putInt("dialog_type", 0);
				bundle.putInt("btn_yes_resid", btnYesId);
				bundle.putInt("btn_no_resid", btnNoId);
				NttO2oDialog.sendDialogBroadcast(context, bundle);

				// 切断するSSIDとPriorityをログ出力
				if (mWifiManager != null) {
					WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
					// The priority is found by matching the current networkId against the
					// configured networks; each match is logged.
					int networkId = wifiInfo.getNetworkId();
					List<WifiConfiguration> networks = mWifiManager.getConfiguredNetworks();

					Logger.infoFormatted(logTag, "切断対象SSID：" + wifiInfo.getSSID(), Logger.getLogBroadcastAction(context));

					if (networks != null) {
						for (WifiConfiguration network : networks) {
							if (networkId == network.networkId) {
								Logger.infoFormatted(logTag, "切断対象プライオリティ：" + network.priority, Logger.getLogBroadcastAction(context));
							}
						}
					}
				}

			}

		} else {
			// どのネットワークにも接続していない場合
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AppPrefs.isAutoConnectSettingEnabled(context)) {
				// Not connected on 6.0+ with auto-connect on: networks are registered with (false,
				// true), and a watcher thread handles the timeout like the one in
				// decideWifiConnect. Here the timeout uses dialog 18207 and re-enables networks
				// with true.
				Bundle bundle;
				bundle = new Bundle();
				bundle.putInt("dialogNumber", -1);
				bundle.putInt("dialog_type", 4);
				NttO2oDialog.sendDialogBroadcast(context, bundle);

				bundle = new Bundle();
				bundle.putInt("dialogNumber", 28202);
				bundle.putInt("dialog_type", 1);
				NttO2oDialog.sendDialogBroadcast(context, bundle);

				// 設定済みSSIDを無効にする。
				List<WifiConfiguration> wifiConfigurationList = mWifiManager.getConfiguredNetworks();
				if (wifiConfigurationList != null) {
					for (WifiConfiguration wifiConfiguration : wifiConfigurationList) {
						mWifiManager.disableNetwork(wifiConfiguration.networkId);
					}
					mWifiManager.saveConfiguration();
				}

				NetworkDataManager.registerWifiNetworks(context, false, true);

				// 接続されるまでタイムアウト時間を監視する。
				new Thread(new Runnable() {
					@Override
					public void run() {
						long startTime = System.currentTimeMillis();
						long timeout = AppPrefs.getScanTimeout(context);
						while (true) {
							if (System.currentTimeMillis() - startTime >= timeout) {
								Logger.verbose(logTag, "タイムアウト");
								NttO2oKpi.addLog(context, "EMCE6", "", "", "", "", "", "", "", "", "", "");
								NttO2oError.broadcastError(context, -92102);
								Bundle bundle = new Bundle();
								bundle.putInt("dialogNumber", 18207);
								bundle.putInt("dialog_type", 2);
								bundle.putBoolean("progress_cancel", true);
								bundle.putInt("btn_yes_resid", context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
								showDialogAndReset(bundle, 18207);
								if (!AppPrefs.isEtcWifiEnabled(context)) {
									NetworkDataManager.removeRegisteredNetworks(context, false);
								}
								NetworkDataManager.enableNetworks(context, true);
								break;
							} else {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									// Do nothing
								}
								if (getInstance(context).isEtcConnecting()) {
									break;
								}
							}
						}
					}
				}).start();
				// Returns without calling the listener; success goes on through startConnection,
				// which ends the watcher.
				return;
			}

			// The KPI entry uses the ApidInfo found by the connected BSSID, or is written without
			// coordinates when none matches. Control then reaches the final onFailure without
			// waiting on this callback.
			SSIDService.connectOrScanWithDialog(context, mWifiManager, true, false, new SSIDService.WifiConnectListener() {
				@Override
				public void onSuccess() {
					ApidInfo bestApid = ShopDataManager.getApidByBssid(context, mWifiManager.getConnectionInfo().getBSSID());
					if (bestApid != null) {
						NttO2oKpi.addLog(context, "EMCN2", "", "", "", String.valueOf(bestApid.Latitude),
								String.valueOf(bestApid.Longitude), String.valueOf(bestApid.ID), "", "", "", "");
					} else {
						NttO2oKpi.addLog(context, "EMCN2", "", "", "", "", "", "", "", "", "", "");
					}
					Logger.verbose(logTag, "接続成功", context, Logger.getLogBroadcastAction(context));
					setConnecting(false);
					SSIDService.notifyConnectResult(context, true);
					NttO2oWifi.getCurrentShopId(context);
				}

				@Override
				public void onFailure() {
					NttO2oKpi.addLog(context, "EMCE6", "", "", "", "", "", "", "", "", "", "");
					NttO2oError.broadcastError(context, -92102);
					Bundle bundle = new Bundle();
					bundle.putInt("dialogNumber", 18207);
					bundle.putInt("dialog_type", 2);
					bundle.putBoolean("progress_cancel", true);
					bundle.putInt("btn_yes_resid", context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
					showDialogAndReset(bundle, 18207);
				}
			});
		}

		// This method never calls listener.onSuccess; its outcomes reach the UI through dialogs,
		// notifyConnectResult and the callbacks above.
		if (listener != null) {
			listener.onFailure();
		}
	}

	// 手動接続開始
	public void startManualConnection() {
		// Guards run in order: a connection already running, the reconnect flag in SSIDService,
		// the auto-connection flag (which shows error 21001 and resets) and a running
		// AutoWiFiService, which returns silently.
		if (isConnecting()) {
			Logger.verbose(logTag, "手動接続 開始中", context, Logger.getLogBroadcastAction(context));
			return;
		}
		if (SSIDService.getReconnectFlag()) {
			Logger.error(logTag, "再接続中（光ST手動）");
			return;
		}

		Logger.verbose(logTag, "onCreate");
		NttO2oKpi.addLog(context, "MCN1", "", "", "", "", "", "", "", "", "", "");

		// AutoConnectionServiceの起動状態を確認
		if (isAutoConnectionRunning()) {
			Logger.verbose(logTag, "自動接続 開始中", context, Logger.getLogBroadcastAction(context));
			NttO2oKpi.addLog(context, "MCE1", "", "", "", "", "", "", "", "", "", "");
			NttO2oError.broadcastError(context, -91002);
			Bundle bundle = new Bundle();
			bundle.putInt("dialogNumber", 21001);
			bundle.putInt("dialog_type", 2);
			bundle.putBoolean("progress_cancel", true);
			bundle.putInt("btn_yes_resid", context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
			showDialogAndReset(bundle, 21001);
			return;
		} else if (AutoWiFiService.running) {
			Logger.verbose(logTag, "定期WiFiオンオフ 開始中", context, Logger.getLogBroadcastAction(context));
			return;
		}

		// Set only after every guard has passed, then the chain decideWifiOn, decideWifiConnect
		// and startConnection runs, each step continuing only through onSuccess.
		setConnecting(true);
		// Wi-Fi接続確認 + SSID取得 + 接続処理
		final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		decideWifiOn(wifiManager, new SSIDService.WifiConnectListener() {
			@Override
			public void onSuccess() {
				decideWifiConnect(wifiManager, new SSIDService.WifiConnectListener() {
					@Override
					public void onSuccess() {
						startConnection(wifiManager.getConnectionInfo());
					}

					@Override
					public void onFailure() {
						// 実際の処理はdecideWifiConnect内で実施
					}
				});
			}

			@Override
			public void onFailure() {
				// 実際の処理はdecideWifiOn内で実施
			}
		});
	}

	public void startEtcConnection() {
		// Same guards as startManualConnection except the reconnect flag; the auto-connection
		// refusal logs the same MCE1 code and error -91002.
		if (isConnecting()) {
			Logger.verbose(logTag, "手動接続 開始中", context, Logger.getLogBroadcastAction(context));
			return;
		}

		Logger.verbose(logTag, "onCreateEtc");
		NttO2oKpi.addLog(context, "EMCN1", "", "", "", "", "", "", "", "", "", "");

		// AutoConnectionServiceの起動状態を確認
		if (isAutoConnectionRunning()) {
			Logger.verbose(logTag, "自動接続 開始中", context, Logger.getLogBroadcastAction(context));
			NttO2oKpi.addLog(context, "MCE1", "", "", "", "", "", "", "", "", "", "");
			NttO2oError.broadcastError(context, -91002);
			Bundle bundle = new Bundle();
			bundle.putInt("dialogNumber", 21001);
			bundle.putInt("dialog_type", 2);
			bundle.putBoolean("progress_cancel", true);
			bundle.putInt("btn_yes_resid", context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
			showDialogAndReset(bundle, 21001);
			return;
		} else if (AutoWiFiService.running) {
			Logger.verbose(logTag, "定期WiFiオンオフ 開始中", context, Logger.getLogBroadcastAction(context));
			return;
		}

		// Set only after the guards pass, then the chain decideWifiOnEtc and decideWifiEtcConnect
		// runs.
		setConnecting(true);

		// Wi-Fi接続確認 + SSID取得 + 接続処理
		final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		decideWifiOnEtc(wifiManager, new SSIDService.WifiConnectListener() {
			@Override
			public void onSuccess() {
				decideWifiEtcConnect(wifiManager, new SSIDService.WifiConnectListener() {
					@Override
					public void onSuccess() {
						setConnecting(false);
					}

					@Override
					public void onFailure() {
						// 実処理はdecideWiFiEtcConnect内
					}
				});
			}

			@Override
			public void onFailure() {
				// 実処理はdecideWiFiOnEtc内
			}
		});
	}

	/**
	 * Starts the ap lookup directly with the shared listener, skipping the guards, the
	 * connectivity wait and the dialogs of startConnection; on success it still proceeds to
	 * connectAp.
	 */
	public void requestApLookup() {
		FletsHikariStationConnection.getAp(context, 2, apResultListener);
	}
}
