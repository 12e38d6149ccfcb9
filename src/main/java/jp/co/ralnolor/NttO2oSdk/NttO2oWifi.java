/*
 * Works out which shop the current Wi-Fi connection belongs to, and wraps Wi-Fi settings and
 * services. getCurrentShopId resolves the shop on a worker thread while the caller waits. It
 * matches the connected SSID and BSSID against shop data; for SSIDs in the stored portal SSID
 * list, it matches an APID fetched over the network instead. The result, a positive shop ID or a
 * negative code, is saved as the last shop ID alongside the last BSSID. A positive match triggers
 * logShopLocation, which records a GCS log entry with the shop's coordinates. getMessage uses this
 * lookup to fetch messages for the shop. The remaining methods store settings in AppPrefs, switch
 * the radio, or start and stop AutoWiFiService and SSIDService.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;
import jp.co.ralnolor.NttO2oSdk.data.LocationInfo;

/**
 * Wifiに係る、利用設定を管理するクラスです。<br>
 * 
 */
public class NttO2oWifi {
	
	/*
	 * セキュリティ未使用時
	 *
	*/
	public final static int WIFISEC_NONE = 0;

	/**
	 * WEP使用時
	 *
	 */
	public final static int WIFISEC_WEP = 1;

	/**
	 * WPA-PSK使用時
	 *
	 */
	public final static int WIFISEC_WPA_WPA_2_PSK = 2;

	/**
	 * onResult runs on the worker thread started by fetchFletsSsid, not on the caller's thread.
	 */
	interface FletsResultCallback {
		public void onResult(String apid);
	}

	/**
	 * The worker thread in getCurrentShopId writes this field, and the caller reads it after join.
	 * Because the method is synchronized, two lookups never use it at once.
	 */
	private static int currentShopId;

	private NttO2oWifi()
	{
		
	}

	/**
	 * hikari station のAPID を取得します。<br>
	 * 取得処理は別スレッドで行われ、callback#onResult にその結果が通知されます。
	 * 
	 * @param callback
	 *            取得ハンドラ
	 */
	static void fetchFletsSsid(final FletsResultCallback callback) {
		Thread r = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// If the callback is null, the fetched value is discarded.
				String ssid = FletsHikariStationConnection.getApId(1);
				if (callback != null) {
					callback.onResult(ssid);
				}
			}
		});
		r.start();
	}
	
	/**
	 * 現在の店舗ID取得処理<br>
	 * 呼び出し元スレッドをブロックしてパラメータを返します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 店舗ID
	 */
	public static synchronized int getCurrentShopId(final Context context){
		// -1 remains the result when no branch sets another value, for example when several APIDs
		// match and the BSSID is empty.
		NttO2oWifi.currentShopId = -1;

		Thread r = new Thread(new Runnable(){
			@Override
			public void run() {
				
				WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				
				// Codes set below: -10000 means no SSID or no BSSID, -10001 no matching shop
				// entry, -10002 the APID fetch returned an empty string, -10003 no shop data for
				// the APID, and -10004 more than one candidate. Only positive values count as a
				// shop.
				if (wifiInfo == null || HttpUtil.isEmpty(wifiInfo.getSSID())) {
					NttO2oWifi.currentShopId = -10000;
					AppPrefs.setLastShopId(context, NttO2oWifi.currentShopId);
				}
				else {
					String bssid = wifiInfo.getBSSID();
					Logger.error("getCurrentShopId", "BSSID_NOW:" + bssid);
					Logger.error("getCurrentShopId", "BSSID_PREV:" + AppPrefs.getLastBssid(context));
					
					if (bssid == null) {
						
						NttO2oWifi.currentShopId = -10000;
						AppPrefs.setLastShopId(context, NttO2oWifi.currentShopId);
						return;
					}
					else if (bssid.equals(AppPrefs.getLastBssid(context))) {
						Logger.error("getCurrentShopId", "BSSID_NOW = BSSID_PREV");					
						NttO2oWifi.currentShopId = AppPrefs.getLastShopId(context);
						Logger.error("getCurrentShopId", "PREV_SHOPID:" + AppPrefs.getLastShopId(context));
						if (NttO2oWifi.currentShopId > 0) {
							logShopLocation(context);
							return;
						} 
						else if (NttO2oWifi.currentShopId == -10002) {
							// 前回APIDの取得に失敗していた場合のみ、判定し直す
						} else {
							return;
						} 
					}
					// The BSSID is saved before the lookup, so the next call can use the cache
					// check above.
					AppPrefs.setLastBssid(context, bssid);
					
					// Double quotes are removed, so a reported "\"ShopNet\"" compares as ShopNet
					// against the stored lists.
					String ssid = wifiInfo.getSSID().replace("\"", "");
					AppPrefs.setLastSsid(context, ssid);

					ArrayList<String> ssidList = AppPrefs.getFletsPortalSsids(context);
										
					// 対象SSIDリストに含まれる場合は、APIDから店舗IDを判定する
					if (ssidList != null && ssidList.contains(ssid)) {
						Logger.error("getCurrentShopId", "IS_FLETSPORTAL");					
						// An empty result is saved as -10002, so the next call with the same BSSID
						// tries the fetch again instead of reusing the cache.
						String hikariId = FletsHikariStationConnection.fetchApIdWithTimeout(1, 5000);
						if (hikariId.equals("")) {
							NttO2oWifi.currentShopId = -10002;
							AppPrefs.setLastShopId(context, NttO2oWifi.currentShopId);
							return;
						} else {
							
							NttO2oWifi.currentShopId = -1;
							
							ApidInfo[] aplist = ShopDataManager.getApidListByNttShopId(context, hikariId);
							if (aplist == null || aplist.length <= 0) {
								NttO2oWifi.currentShopId = -10003;
								AppPrefs.setLastShopId(context, NttO2oWifi.currentShopId);
								return;
							} else {
								Logger.error("getCurrentShopId", "APID_COUNT:" + aplist.length);
								// A single APID entry is accepted without checking the BSSID. With
								// several entries, only those whose BSSID equals the connected one
								// count: none gives -10001, one gives that shop, and more than one
								// gives -10004.
								if (aplist.length == 1) {
									NttO2oWifi.currentShopId = aplist[0].ID;
									AppPrefs.setLastShopId(context, NttO2oWifi.currentShopId);
									logShopLocation(context);
									return;
								}
								else if (!HttpUtil.isEmpty(wifiInfo.getBSSID())) {
									
									ArrayList<ApidInfo> shopapidlist = new ArrayList<ApidInfo>();
									
									for(ApidInfo apInfo : aplist) {
										if (wifiInfo.getBSSID().equals(apInfo.BSSID)) {
											shopapidlist.add(apInfo);
										}
									}
									Logger.error("getCurrentShopId", "BSSID_COUNT:" + shopapidlist.size());
									if (shopapidlist.size() == 0) {
										NttO2oWifi.currentShopId = -10001;										
									}
									else if (shopapidlist.size() == 1) {
										NttO2oWifi.currentShopId = shopapidlist.get(0).ID;
										AppPrefs.setLastShopId(context, NttO2oWifi.currentShopId);
										logShopLocation(context);
										return;										
									}
									else {
										NttO2oWifi.currentShopId = -10004;
									}
									AppPrefs.setLastShopId(context, NttO2oWifi.currentShopId);
									return;
								}
							}
						}
						AppPrefs.setLastShopId(context, NttO2oWifi.currentShopId);
						return;
					}

					// SSIDで店舗IDを取得する
					ApidInfo[] result = ShopDataManager.getApidListBySsid(context, ssid);
					
					if (result != null && result.length > 0) {
						
						Logger.error("getCurrentShopId", "SSID_COUNT:" + result.length);					
						if (result.length == 1) {

							Logger.error("getCurrentShopId", "ssidlist[0].BSSID:" + result[0].BSSID);
							Logger.error("getCurrentShopId", "BSSID_NOW == ssidlist[0].BSSID:" + bssid.equals(result[0].BSSID));
							
							if (HttpUtil.isEmpty(result[0].BSSID) || bssid.equals(result[0].BSSID)) {
								NttO2oWifi.currentShopId = result[0].ID;
								AppPrefs.setLastShopId(context, NttO2oWifi.currentShopId);
								logShopLocation(context);
							} 
							else {
								NttO2oWifi.currentShopId = -10001;
								AppPrefs.setLastShopId(context, NttO2oWifi.currentShopId);
							}
							return;
						} 
						else {
							result = ShopDataManager.getApidListByBssid(context, bssid);	
							if (result != null && result.length > 0) {
								Logger.error("getCurrentShopId", "BSSID_RECOUNT:" + result.length);
								if (result.length == 1) {
									NttO2oWifi.currentShopId = result[0].ID;
									AppPrefs.setLastShopId(context, NttO2oWifi.currentShopId);
									logShopLocation(context);
								} 
								else {
									NttO2oWifi.currentShopId = -10004;
									AppPrefs.setLastShopId(context, NttO2oWifi.currentShopId);
								}
								return;
							} 
							else {
								NttO2oWifi.currentShopId = -10001;
								AppPrefs.setLastShopId(context, NttO2oWifi.currentShopId);
								return;
							}
						}
					} 
					else {
						NttO2oWifi.currentShopId = -10001;
						AppPrefs.setLastShopId(context, NttO2oWifi.currentShopId);
					}
				}
			}
		});
		r.start();
		
		try {
			r.join();
		}
		catch (InterruptedException e) {
		}
		
		Logger.error("getCurrentShopId", "ShopId:" + NttO2oWifi.currentShopId);
		return NttO2oWifi.currentShopId;
	}

	
	private static void logShopLocation(final Context context) {
		// The ID is re-saved and captured as a string before the asynchronous request, so the
		// callbacks log this ID even if currentShopId changes before they run.
		AppPrefs.setLastShopId(context, NttO2oWifi.currentShopId);
		final String shopId = "" + NttO2oWifi.currentShopId;
		NttO2oMgrApid.requestLocation(context, "" + NttO2oWifi.currentShopId, new NttO2oMgrApid.LocationResultListner() {
					@Override
					public void OnSuccess(LocationInfo[] locationParameter) {
						// On success, the GCS entry carries the first location's latitude and
						// longitude in logId_4 and logId_5, plus the shop ID. On failure, the same
						// entry is logged with blank coordinates.
						NttO2oKpi.addLog(context,
										 "GCS",
										 "",
										 "",
										 "",
										 "" + locationParameter[0].latitude,
										 "" + locationParameter[0].longitude,
										 shopId,
										 "",
										 "",
										 "",
										 "");

					}
					
					@Override
					public void OnFailure(Throwable thr) {
						NttO2oKpi.addLog(context,
										 "GCS",
										 "",
										 "",
										 "",
										 "", 
										 "",
										 shopId,
										 "",
										 "",
										 "",
										 "");					
					}
				});
	}

	/**
	 * 自動メッセージ通知処理
	 * 
	 * @param context
	 *            コンテキスト
	 * @param targetClass
	 *            戻り先のActivity画面
	 */
	public static void getMessage(final Context context, Class<?> targetClass) {
		final NetworkDataManager manager = NetworkDataManager.getInstance(context);
		MessageDisplayHelper.setTargetClass(context, targetClass);
		// The blocking getCurrentShopId runs on a new thread, so getMessage returns at once.
		// Messages are fetched only for a positive shop ID.
		Thread r = new Thread(new Runnable() {
			@Override
			public void run() {
				int shopId = getCurrentShopId(context);
				if (shopId > 0) {
					manager.fetchMessages(shopId);
				} else {
					Logger.debug("", "該当する店舗IDがありません。", context, Logger.getLogBroadcastAction(context));
				}
			}
		});
		r.start();
	}
	
	/**
	 * メッセージの取得周期の取得を行います。
	 * 
	 * @param cxt コンテキスト
	 * @return メッセージの取得周期間隔
	 */
	public static long getMessageInterval(Context cxt) {
		return AppPrefs.getMessageInterval(cxt);
	}

	/**
	 * 設定失敗SSIDリストを取得します。
	 *
	 * @param context コンテキスト
	 * @return 設定失敗SSIDリスト
	 */
	public static ArrayList<String> getPresetErrorSsidList(Context context) {
		return NetworkDataManager.getInstance(context).getFailedSsids();
	}

	/**
	 * WiFiのタイムアウト値を取得します。
	 * 
	 * @param cxt
	 *            コンテキスト
	 */
	public static long getTimeOutValue(Context cxt) {
		return AppPrefs.getTimeOutValue(cxt);
	}
	
	/**
	 * 設定した閾値レベルを取得します
	 * 
	 * @param cxt
	 *            コンテキスト
	 */
	public static int getWifiBorderLevel(Context cxt) {
		return AppPrefs.getWifiBorderLevel(cxt);
	}

	/**
	 * 電波状況取得間隔を取得します。
	 * 
	 * @param cxt
	 *            コンテキスト
	 * @return 電波状況取得間隔
	 */
	public static long getWifiCapabilityInterval(Context cxt) {
		return AppPrefs.getWifiCapabilityInterval(cxt);
	}
	
	/**
	 * Wifiレベルを取得します。
	 * 
	 * @param cxt
	 *            コンテキスト
	 * @return wifiレベル
	 */
	public static int getWifiLevel(Context cxt) {
		WifiManager wifiManager = (WifiManager) cxt
				.getSystemService(Context.WIFI_SERVICE);
		// Returns the RSSI of the current connection, read live from WifiManager rather than from
		// stored settings.
		return wifiManager.getConnectionInfo().getRssi();
	}
	
	/**
	 * 自動接続の有効チェックを取得します。
	 * 
	 * @param cxt
	 *            コンテキスト
	 * @return 自動接続状況
	 */
	public static boolean isAutoConnection(Context cxt) {
		return AppPrefs.isAutoConnection(cxt);
	}

	/**
	 * 自動接続（その他Wifi含む）の有効チェックを取得します。
	 * 
	 * @param cxt
	 *            コンテキスト
	 * @return 自動接続（その他Wifi含む）状況
	 */
	public static boolean isAutoConnectionEtc(Context cxt) {
		return AppPrefs.isAutoConnectionEtc(cxt);
	}

	/**
	 * 電波状況取得間隔の有効状況を取得します。
	 * 
	 * @param cxt
	 *            コンテキスト
	 * @return 電波状況取得間隔の有効状況
	 */
	public static boolean isEnabledWifiCapabilityInterval(Context cxt) {
		return AppPrefs.isWifiCapabilityIntervalEnabled(cxt);
	}

	/**
	 * Wifiを無効化します。
	 * 
	 * @param cxt
	 *            コンテキスト
	 */
	public static void offWifiCapability(Context cxt) {
		((WifiManager) cxt.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
	}

	/**
	 * 電波状況の取得のタイマーをオフにする。
	 * 
	 * @param cxt
	 *            コンテキスト
	 */
	public static void offWifiCapabilityInterval(Context cxt) {
		AppPrefs.setWifiCapabilityIntervalEnabled(cxt, false);

		Intent intent = new Intent();
		intent.setClass(cxt, AutoWiFiService.class);
		cxt.stopService(intent);
	}

	/**
	 * Wifiを有効化します。
	 * 
	 * @param cxt
	 *            コンテキスト
	 */
	public static void onWifiCapability(Context cxt) {
		((WifiManager) cxt.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
	}

	/**
	 * 電波状況の取得のタイマーをオンにします。
	 * 
	 * @param cxt
	 *            コンテキスト
	 */
	public static void onWifiCapabilityInterval(Context cxt) {
		// The flag is stored before the service starts; offWifiCapabilityInterval likewise clears
		// it before stopping the service.
		AppPrefs.setWifiCapabilityIntervalEnabled(cxt, true);

		Intent intent = new Intent();
		intent.setClass(cxt, AutoWiFiService.class);
		cxt.startService(intent);
	}

	/**
	 * 電波状況の取得のタイマーをオンにします。
	 * 
	 * @param cxt
	 *            コンテキスト
	 * @param interval
	 *            間隔
	 */
	public static void onWifiCapabilityInterval(Context cxt,
			long interval) {
		// The interval is stored first, and then the single-argument overload sets the flag and
		// starts the service.
		AppPrefs.setWifiCapabilityInterval(cxt, interval);
		onWifiCapabilityInterval(cxt);
	}

	/**
	 * メッセージの取得の周期を設定します。
	 * 
	 * @param cxt コンテキスト
	 * @param interval 取得周期間隔
	 */
	public static void setMessageInterval(Context cxt,
			long interval) {
		AppPrefs.setMessageInterval(cxt, interval);
	}

	/**
	 * Wifiのタイムアウト値を指定します。
	 * 
	 * @param cxt
	 *            コンテキスト
	 * @param value
	 *            タイムアウト値
	 */
	public static void setTimeOutValue(Context cxt, long value) {
		AppPrefs.setTimeOutValue(cxt, value);
	}

	/**
	 * Wifiの閾値レベルを指定します。
	 * 
	 * @param cxt
	 *            コンテキスト
	 * @param setWifiVal
	 *            閾値レベル
	 */
	public static void setWifiBorderLevel(Context cxt, int setWifiVal) {
		AppPrefs.setWifiBorderLevel(cxt, setWifiVal);
	}

	/**
	 * Wifiの有効・無効を設定します。
	 * 
	 * @param cxt
	 *            コンテキスト
	 * @param enabled
	 *            true:有効/false:無効
	 */
	public static void setWifiCapability(Context cxt, boolean enabled) {
		((WifiManager) cxt.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enabled);
	}

	/**
	 * Wifiの電波状況を取得する周期を設定します。
	 * 
	 * @param cxt
	 *            コンテキスト
	 * @param interval
	 *            電波状況を取得する周期
	 */
	public static void setWifiCapabilityInterval(Context cxt, long interval) {
		AppPrefs.setWifiCapabilityInterval(cxt, interval);
	}
	
	/**
	 * 自動接続を開始します。<br>
	 * 
	 * @param cxt
	 *            コンテキスト
	 */
	public static void startAutoConnection(Context cxt) {
		AppPrefs.setAutoConnection(cxt, true);
		
		// On API level 23 and above with the preset flag set, networks are registered through
		// NetworkDataManager using both current auto-connect flags; otherwise SSIDService is
		// started. The flag is saved first, so isAutoConnection already reads the new value.
		if (android.os.Build.VERSION.SDK_INT >= 23 &&
				AppPrefs.getPresetFlg(cxt)) {
			NetworkDataManager.registerWifiNetworks(cxt, isAutoConnection(cxt), isAutoConnectionEtc(cxt));
		} else {
			Intent intent = new Intent();
			intent.setClass(cxt, SSIDService.class);
			cxt.startService(intent);
		}
	}

	/**
	 * 自動接続（その他Wifi含む）を開始します。
	 * 
	 * @param cxt
	 *            コンテキスト
	 */
	public static void startAutoConnectionEtcwifi(Context cxt) {
		AppPrefs.setAutoConnectionEtc(cxt, true);
		
		if (android.os.Build.VERSION.SDK_INT >= 23 &&
				AppPrefs.getPresetFlg(cxt)) {
			NetworkDataManager.registerWifiNetworks(cxt, isAutoConnection(cxt), isAutoConnectionEtc(cxt));
		} else {
			Intent intent = new Intent();
			intent.setClass(cxt, SSIDService.class);
			cxt.startService(intent);
		}
	}

	/**
	 * 手動接続を開始します。
	 * 
	 * @param cxt
	 *            コンテキスト
	 */
	public static void startManualConnection(Context cxt) {
		ManualConnectionManager manualConnectionManager = ManualConnectionManager
				.getInstance(cxt);
		manualConnectionManager.startManualConnection();
	}

	/**
	 * 手動接続（その他Wifi）を開始します。
	 * 
	 * @param cxt
	 *            コンテキスト
	 */
	public static void startManualConnectionEtcwifi(Context cxt) {
		ManualConnectionManager manualConnectionManager = ManualConnectionManager
				.getInstance(cxt);
		manualConnectionManager.startEtcConnection();
	}

	/**
	 * 自動接続を停止します。
	 * 
	 * @param cxt
	 *            コンテキスト
	 */
	public static void stopAutoConnection(Context cxt) {
		AppPrefs.setAutoConnection(cxt, false);
		// On the service path, SSIDService is shared by both auto-connect modes, so it is stopped
		// only when the other mode is also off. stopAutoConnectionEtcwifi mirrors this, passing
		// false instead of true on the registration path.
		if (android.os.Build.VERSION.SDK_INT >= 23 &&
				AppPrefs.getPresetFlg(cxt)) {
			NetworkDataManager.removeRegisteredNetworks(cxt, true);
		} else {
			/**
			 * isAutoConnection == falseかつ、
			 * isAutoConnectionEtcwifi == trueの場合、処理を行わない
			 */
			if (!isAutoConnectionEtc(cxt)) {
				Intent i = new Intent();
				i.setClass(cxt, SSIDService.class);
				cxt.stopService(i);
			}
		}
	}

	/**
	 * 自動接続（その他Wifi含む）を停止します。
	 * 
	 * @param cxt
	 *            コンテキスト
	 */
	public static void stopAutoConnectionEtcwifi(Context cxt) {
		AppPrefs.setAutoConnectionEtc(cxt, false);
		if (android.os.Build.VERSION.SDK_INT >= 23 &&
				AppPrefs.getPresetFlg(cxt)) {
			NetworkDataManager.removeRegisteredNetworks(cxt, false);
		} else {
			/**
			 * isAutoConnectionEtc == false かつ、isAutoConnection == trueの場合、
			 * 処理を行わない。
			 */
			if (!isAutoConnection(cxt)) {
				Intent i = new Intent();
				i.setClass(cxt, SSIDService.class);
				cxt.stopService(i);
			}

		}
	}

	/**
	 * WIFIに再接続します。
	 * 
	 * @param cxt
	 *            コンテキスト
	 * @return 接続可否状態(true:OK/false:NG)
	 */
	public static boolean wifiReconnect(Context cxt) {
		WifiManager wm = (WifiManager) cxt.getSystemService(Context.WIFI_SERVICE);
		// Reconnecting turns the radio off and on again. If Wi-Fi is on, it is first disabled, and
		// a refused disable returns false before any enable is tried. The result is then whether
		// enabling was accepted.
		if (wm.isWifiEnabled()) {
			boolean result = wm.setWifiEnabled(false);
			if(!result){
				return false;
			}
		}
		boolean result = wm.setWifiEnabled(true);
		if(result){
			return true;
		}else{
			return false;
		}
	}
}
