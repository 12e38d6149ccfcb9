/*
 * Keeps a local encrypted copy of shop records in apid_table, synced from the server, and drives
 * Android Wi-Fi registration from it; it also fetches and shows per-shop messages. updateShopData
 * runs the sync on an AsyncTask in a fixed order: it deletes removed shops, upserts changed ones,
 * merges the stored SSID list, reloads apidInfos and, on API 23 or newer, re-registers Wi-Fi
 * networks. toContentValues fills fletsSsids and otherSsids during the upsert, and refreshSsidList
 * then consumes them. Each registration run starts with a new, empty failedSsids on the singleton
 * instance, which getFailedSsids exposes afterwards. The static helpers pick either the scanned or
 * the excluding shop list from ShopDataManager and call WifiManager.saveConfiguration once after
 * their changes.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 店舗データをすべて取得。<br>
 * 
 */
class NetworkDataManager {
	private static String TAG = "NetworkDataManager";
	/**
	 * Shared by fetchMessages and the sync task to build the 14-digit, year-first upd value in the
	 * device's default locale; the sync also saves a value in this format as lastUpdate.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
	/**
	 * Result of the last sync, reloaded from ShopDataManager.getApidShopList once the database
	 * work is done and handed to OnSuccess.
	 */
	private ApidInfo[] apidInfos;
	/**
	 * Holds the full rows of shops that the deletion phase removes, read just before each delete,
	 * so that removeNetworks can drop their Wi-Fi configurations after the sync.
	 */
	private ArrayList<ApidInfo> addedApids;
	/**
	 * Replaced on every updateShopData call; the task reads this field when it calls back, so a
	 * later call also redirects the callbacks of a task that is still running.
	 */
	private NttO2oMgrApid.NetworkDataListner networkDataListener;
	/**
	 * Never set to null in this class; registerWifiNetworks and registerWifiNetworksOrdered
	 * replace it with an empty list at the start of each run.
	 */
	private ArrayList<String> failedSsids;//wifi登録失敗対象のspotリスト
	/**
	 * This list and otherSsids are created lazily in toContentValues and never cleared here, so
	 * they collect SSIDs across every sync made by this instance.
	 */
	private ArrayList<String> fletsSsids;	//fletsスポット対象のspotリスト
	private ArrayList<String> otherSsids;	//fletsスポット以外のspotリスト

	private Context context;
	private Handler handler;
	/**
	 * Lazy singleton with no synchronization; the static registration helpers reach failedSsids
	 * through it.
	 */
	private static NetworkDataManager instance = null;

	/**
	 * The Handler is bound to the constructing thread's Looper, and dispatchMessages posts its
	 * dialogs to that thread.
	 */
	public NetworkDataManager(Context context) {
		this.context = context;
		this.handler = new Handler();
		this.failedSsids = new ArrayList<String>();
	}
	
	/**
	 * Maps one shop JSON object onto the apid_table columns. A missing or mistyped required key
	 * throws JSONException, which is logged and turns the result into null, so the caller skips
	 * that shop. As a side effect, the SSID is recorded once in fletsSsids when isFletsPortal is
	 * 1, or in otherSsids otherwise. For example, two shops sharing SSID X, both flagged 1, both
	 * get full rows, but X is listed once.
	 */
	private ContentValues toContentValues(JSONObject jObject) {
		ContentValues cv = new ContentValues();
		try {
			cv.put("ID", jObject.getInt("ID"));
			cv.put("NTTShopID", jObject.getString("NTTShopID"));
			cv.put("Latitude", jObject.getDouble("Latitude"));
			cv.put("Longitude", jObject.getDouble("Longitude"));
			cv.put("SSID", jObject.getString("SSID"));
			cv.put("WifiSec", jObject.getString("WifiSec"));
			cv.put("WifiPass", jObject.getString("WifiPass"));
			cv.put("BSSID", jObject.getString("BSSID"));
			cv.put("Priority", jObject.getInt("Priority"));
			Logger.debug(TAG, "NTTShopID:" + jObject.getString("NTTShopID"), this.context, Logger.getLogBroadcastAction(this.context));
			if(fletsSsids == null){
				fletsSsids = new ArrayList<String>();
			}
			if(otherSsids == null){
				otherSsids = new ArrayList<String>();
			}
			// A missing isFletsPortal key counts the same as any value other than 1 and files the
			// SSID under otherSsids.
			if(jObject.has("isFletsPortal") && jObject.getInt("isFletsPortal") == 1){
				if(fletsSsids.contains(jObject.getString("SSID"))){
					// On a duplicate SSID the complete ContentValues is still returned; only the
					// list insertion is skipped.
					return cv;
				}
				fletsSsids.add(jObject.getString("SSID"));
			}else{
				if(otherSsids.contains(jObject.getString("SSID"))){
					return cv;
				}
				otherSsids.add(jObject.getString("SSID"));
			}
		} catch (JSONException e) {
			Logger.error(TAG, e);
			cv = null;
		}
		return cv;
	}

	/**
	 * The Context from the first call is kept for the life of the process, and contexts passed on
	 * later calls are ignored.
	 */
	static NetworkDataManager getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkDataManager(context);
		}
		return instance;
	}

	/**
	 * Turns each object in the response's data array into an ApidMessage and acts by type. Type 1
	 * shows a dialog right away, type 2 is stored through AppPrefs, and type 3 shows a dialog
	 * after delay seconds. Other types are ignored. Messages with empty text are skipped for every
	 * handled type, and a JSONException ends processing silently.
	 */
	private void dispatchMessages(int shopId, JSONObject json){
		try {
			if (!json.getString("result").equals("ok") || json.isNull("data")) {
				return;
			}
			JSONArray array = json.getJSONArray("data");
			for(int cnt = 0; cnt < array.length(); cnt++){
				// optJSONObject gives null for entries that are not objects, so those entries are
				// skipped rather than aborting the loop.
				JSONObject obj = array.optJSONObject(cnt);
				if (obj == null) {
					continue;
				}
				final ApidMessage message = new ApidMessage(obj, shopId);
				Logger.debug(TAG, Logger.formatMessage(message), this.context, Logger.getLogBroadcastAction(this.context));
				switch(message.type){
					case 1:
						// Inside the switch, continue moves on to the next array entry, not merely
						// out of the switch.
						if(HttpUtil.isEmpty(message.text)){
							continue;
						}
						final Bundle bundle = new Bundle();
						bundle.putString("MsgText", message.text);
						bundle.putString("MsgUrl", message.url);
						bundle.putInt("isWebView", message.isWebView);
						bundle.putInt("ID", message.id);
						bundle.putString("messageTag", message.tag);
						// getIdentifier returns 0 when the app has no drawable named ic_launcher,
						// so the dialog then receives icon id 0.
						bundle.putInt("iconResId", context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName()));
						// Posting through the handler runs showDialog on the thread that created
						// this manager, not on the caller's thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								MessageDisplayHelper.getInstance().showDialog(context, bundle);
							}
						});
						break;
					case 2:
						if(HttpUtil.isEmpty(message.text)){
							continue;
						}
						AppPrefs.saveMessage(context, message);
						break;
					case 3:
						if(HttpUtil.isEmpty(message.text)){
							continue;
						}
						// Each type 3 message gets its own Timer, and delay is in seconds: a delay
						// of 5 fires after 5000 ms. The Bundle is built when the timer fires, then
						// posted to the handler thread.
						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								final Bundle bundle = new Bundle();
								bundle.putString("MsgText", message.text);
								bundle.putString("MsgUrl", message.url);
								bundle.putInt("isWebView", message.isWebView);
								bundle.putInt("ID", message.id);
								bundle.putString("messageTag", message.tag);
								bundle.putInt("iconResId", context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName()));
								handler.post(new Runnable() {
									@Override
									public void run() {
										MessageDisplayHelper.getInstance().showDialog(context, bundle);
									}
								});
							}
						}, message.delay * 1000L);
						break;
					}
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Removes the configured network of every SSID in the chosen shop list except the one equal to
	 * registeredSsid. Passing null removes them all. Nothing is removed or saved when
	 * ShopDataManager returns null.
	 */
	static void removeOtherNetworks(Context context, String registeredSsid, boolean judgeInScannedSsid){
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		ApidInfo[] apidInfos = judgeInScannedSsid ?
				ShopDataManager.getApidListInScannedSsids(context) :
				ShopDataManager.getApidListExcludingSsids(context);
		if(apidInfos != null){
			for(ApidInfo apidInfo : apidInfos){
				// 登録成功した場合は、SSIDを削除しない。
				if(registeredSsid != null && apidInfo.SSID.equals(registeredSsid)){
					continue;
				}
				//失敗した場合は、ネットワークIDを削除する
				SSIDService.removeNetWorkId(wm, apidInfo.SSID);
			}
			wm.saveConfiguration();
		}
	}

	/**
	 * Used after a sync with the rows of deleted shops; null entries are skipped, and a null list
	 * leaves the configuration untouched and unsaved.
	 */
	static void removeNetworks(Context context, List<ApidInfo> apidInfoList){
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(apidInfoList != null){
			for(ApidInfo apidInfo : apidInfoList){
				if(apidInfo != null){
					SSIDService.removeNetWorkId(wm, apidInfo.SSID);
				}
			}
			wm.saveConfiguration();
		}
	}
	
	/**
	 * Same as removeOtherNetworks without the exception: every SSID in the chosen list loses its
	 * configured network.
	 */
	static void removeRegisteredNetworks(Context context, boolean judgeInScannedSsid){
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		ApidInfo[] apidInfos = judgeInScannedSsid ?
				ShopDataManager.getApidListInScannedSsids(context) :
				ShopDataManager.getApidListExcludingSsids(context);
		if(apidInfos != null){
			for(ApidInfo apidInfo : apidInfos){
				//ネットワークIDを削除
				SSIDService.removeNetWorkId(wm, apidInfo.SSID);
			}
			wm.saveConfiguration();
		}
	}

	/**
	 * Registers the shops of the scanned list, the excluding list or both with WifiManager. With
	 * both flags false it returns before touching prefs. When Wi-Fi is off, it records that and
	 * stops. For each SSID that setNetWorkId does not add, it checks for an existing configuration
	 * with the same password; SSIDs with neither go into failedSsids. One error broadcast follows
	 * if any SSID failed.
	 */
	static void registerWifiNetworks(Context context, boolean inScannedSsid, boolean notInScannedSsid){
		if(!inScannedSsid && !notInScannedSsid){
			return;
		}
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(!wm.isWifiEnabled()){
			AppPrefs.setWifiEnabled(context, false);
			return;
		}
		AppPrefs.setWifiEnabled(context, true);
		NetworkDataManager instance = getInstance(context);
		// Reset here so that getFailedSsids reports only this run.
		instance.failedSsids = new ArrayList<String>();

		if(inScannedSsid){
			
			ApidInfo[] apidInfos = ShopDataManager.getApidListInScannedSsids(context);
			if(apidInfos != null){
				for(ApidInfo apidInfo : apidInfos){
					// -1 marks "not added". Priorities outside 1 to 3 keep it, so those shops go
					// straight to the existing-configuration check.
					int networkId = -1;
					Logger.debug(TAG, "光ST登録開始：" + apidInfo.SSID);
					switch(apidInfo.Priority){
					case 1:
					case 2:
					case 3:
						// Every priority from 1 to 3 in the scanned list passes the same value,
						// 99999, to setNetWorkId.
						networkId = SSIDService.setNetWorkId(wm, apidInfo.SSID, apidInfo.WifiPass, apidInfo.WifiSec, 99999);
						break;
					default:
					}
					if(networkId != -1){
						Logger.debug(TAG, "光ST登録成功：" + apidInfo.SSID);
						// With the second argument false, enableNetwork enables this network
						// without disabling the others.
						wm.enableNetwork(networkId, false);
						continue;
					}
					// 同じSSIDの登録済みネットワークのパスワードを確認する
					boolean isRegistered = false;
					List<WifiConfiguration> apConfigs = wm.getConfiguredNetworks();
					if(apConfigs != null){
						for(WifiConfiguration config : apConfigs){
							// WifiConfiguration.SSID holds the name wrapped in double quotes, so
							// SSID abc is compared as "abc" with the quotes included.
							if(config.SSID.equals("\"" + apidInfo.SSID + "\"")){
								String pass = "";
		
								// WifiSec 1 reads WEP key slot 0 and WifiSec 2 reads the
								// pre-shared key, both with quotes stripped. Any other value
								// leaves pass empty, so it matches only when WifiPass is also
								// empty.
								switch(apidInfo.WifiSec){
								case 1:
									pass = config.wepKeys[0].replace("\"", "");
									break;
								case 2:
									pass = config.preSharedKey.replace("\"", "");
									break;
								default:
								}
								if (pass.equals(apidInfo.WifiPass)) {
									isRegistered = true;
								}
								// Only the first configuration with this SSID is compared; later
								// duplicates are not examined.
								break;
							}
						}
					}
					if (!isRegistered) {
						Logger.debug(TAG, "光ST登録失敗：" + apidInfo.SSID);
						instance.failedSsids.add(apidInfo.SSID);
					} else {
						Logger.debug(TAG, "光ST登録済み：" + apidInfo.SSID);
					}
				}
			}

		}
		if(notInScannedSsid){
			// 光ｓｔ以外も登録する
			ApidInfo[] apidInfos = ShopDataManager.getApidListExcludingSsids(context);
			if(apidInfos != null){
				for(ApidInfo apidInfo : apidInfos){
					int networkId = -1;
					// In the excluding list each priority maps to its own value: 1 to 99998, 2 to
					// 99997 and 3 to 99996. Other priorities are not added.
					switch(apidInfo.Priority){
					case 1:
						networkId = SSIDService.setNetWorkId(wm, apidInfo.SSID, apidInfo.WifiPass, apidInfo.WifiSec, 99998);
						break;
					case 2:
						networkId = SSIDService.setNetWorkId(wm, apidInfo.SSID, apidInfo.WifiPass, apidInfo.WifiSec, 99997);
						break;
					case 3:
						networkId = SSIDService.setNetWorkId(wm, apidInfo.SSID, apidInfo.WifiPass, apidInfo.WifiSec, 99996);
						break;
					default:
				}
					if(networkId != -1){
						Logger.debug(TAG, "他社WiFi登録成功：" + apidInfo.SSID);
						wm.enableNetwork(networkId, false);
						continue;
					}else{
						// 同じSSIDの登録済みネットワークのパスワードを確認する
						boolean isRegistered = false;
						List<WifiConfiguration> apConfigs = wm.getConfiguredNetworks();
						if(apConfigs != null){
							for(WifiConfiguration config : apConfigs){
								if(config.SSID.equals("\"" + apidInfo.SSID + "\"")){
									String pass = "";

									switch(apidInfo.WifiSec){
										case 1:
											pass = config.wepKeys[0].replace("\"", "");
											break;
										case 2:
											pass = config.preSharedKey.replace("\"", "");
											break;
										default:
									}
									if (pass.equals(apidInfo.WifiPass)) {
										isRegistered = true;
									}
									break;
								}
							}
						}
						if (!isRegistered) {
							Logger.debug(TAG, "他社WiFi登録失敗：" + apidInfo.SSID);
							instance.failedSsids.add(apidInfo.SSID);
						} else {
							Logger.debug(TAG, "他社WiFi登録済み：" + apidInfo.SSID);
						}
						continue;
					}
				}
			}
		}
		// Saved once after both phases. The early returns above skip this call.
		wm.saveConfiguration();
		// A single broadcast covers any number of failures; the failed SSIDs themselves are
		// available from getFailedSsids.
		if(instance != null && instance.failedSsids != null && instance.failedSsids.size() > 0){
			NttO2oError.broadcastError(context, -93001);
		}
	}
	
	/**
	 * Merges the stored SSID list with this sync's results. If nothing is stored yet, it stores
	 * fletsSsids as is. Otherwise it drops stored SSIDs now seen as other, keeps only those still
	 * present in apid_table (ordered by Priority, highest first), then appends new fletsSsids
	 * entries. Example: stored [A,B,C], otherSsids [B], table holds A and C, fletsSsids [D] gives
	 * [A,C,D] or [C,A,D], depending on priority.
	 */
	private void refreshSsidList(Context context) {
		ArrayList<String> filletsSsidList = AppPrefs.getFletsSsidList(context);
		if(filletsSsidList == null){
			AppPrefs.setFletsSsidList(context, this.fletsSsids);
			return;
		}
		if(otherSsids != null){
			for (String ssid : otherSsids) {
				// remove(Object) deletes only the first occurrence of the SSID.
				if(filletsSsidList.contains(ssid)){
					filletsSsidList.remove(ssid);
				}
			}
		}
		ArrayList<String> ssids = new ArrayList<String>();
		if (filletsSsidList != null && filletsSsidList.size() > 0) {
			StringBuffer sqlApidlist = new StringBuffer().append("select distinct SSID from apid_table")
					.append(" where SSID in (");

			StringBuffer inClause = new StringBuffer("");
			for (int pos = 0; pos < filletsSsidList.size(); pos++) {
				// Each SSID is escaped by ShopDataManager.escapeSql and single-quoted, then
				// followed by a comma.
				inClause.append("'" + ShopDataManager.escapeSql(filletsSsidList.get(pos)) + "'").append(",");
			}
			// Drops the trailing comma, turning 'A','C', into 'A','C' before the closing
			// parenthesis.
			inClause = new StringBuffer(inClause.substring(0, inClause.length() - 1));
			inClause.append(")");

			sqlApidlist.append(inClause).append(" order by Priority desc");
			WifiDbHelper dbHelper = new WifiDbHelper(this.context);
			SQLiteDatabase database = dbHelper.getReadableDatabase(NttO2oUtil
					.getDatabaseKey(this.context));

			Cursor cursor = database.rawQuery(sqlApidlist.toString(), null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					try {
						// A row that fails to read is logged and skipped, so the remaining rows
						// are still collected.
						ssids.add(cursor.getString(cursor.getColumnIndex("SSID")));
					} catch (Exception e) {
						Logger.error(TAG, e);
					}
				} while (cursor.moveToNext());

				cursor.close();
			}

			// Closes the cursor in the empty-result case, where the loop above never ran.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			database.close();
		}
		if(fletsSsids != null){
			for (String ssid : fletsSsids) {
				if (!ssids.contains(ssid)){
					ssids.add(ssid);
				}
			}
		}
		AppPrefs.setFletsSsidList(context, ssids);
	}

	/**
	 * APIDリストのネットワークを有効化する。
	 * 
	 * @param context
	 */
	static void enableNetworks(Context context, boolean inScannedSsid){
		// For each shop it re-reads the configured networks and enables every configuration with
		// the quoted SSID, without disabling the others. If the configured list is null, it
		// returns immediately and saves nothing.
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		ApidInfo[] apidInfos = inScannedSsid ?
				ShopDataManager.getApidListInScannedSsids(context) :
				ShopDataManager.getApidListExcludingSsids(context);
		if(apidInfos != null){
			// enableNetwork処理
			for(ApidInfo apidInfo : apidInfos){
				List<WifiConfiguration> apConfigs = wm.getConfiguredNetworks();
				if(apConfigs == null){
					return;
				}
				for(WifiConfiguration config : apConfigs){
					if(config.SSID.equals("\"" + apidInfo.SSID + "\"")){
						wm.enableNetwork(config.networkId,false);
					}
				}
			}
			wm.saveConfiguration();
		}
	}

	/**
	 * APIDリストのネットワークを無効化する。
	 * 
	 * @param context
	 */
	static void disableNetworks(Context context, boolean inScannedSsid){
		// Mirror of enableNetworks that calls disableNetwork on every configuration matching a
		// listed SSID; a null configured list also returns without saving.
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		ApidInfo[] apidInfos = inScannedSsid ?
				ShopDataManager.getApidListInScannedSsids(context) :
				ShopDataManager.getApidListExcludingSsids(context);
		if(apidInfos != null){
			// DisableNetwork処理
			for(ApidInfo apidInfo : apidInfos){
				List<WifiConfiguration> apConfigs = wm.getConfiguredNetworks();
				if(apConfigs == null){
					return;
				}
				for(WifiConfiguration config : apConfigs){
					if(config.SSID.equals("\"" + apidInfo.SSID + "\"")){
						wm.disableNetwork(config.networkId);
					}
				}
			}
			wm.saveConfiguration();
		}
	}
	
	/**
	 * wifiを登録し、最初に有効化するネットワークのみ他のネットワークを無効化して接続する
	 * 
	 * @param context
	 */
	static void registerWifiNetworksOrdered(Context context, boolean inScannedSsid) {
		// Handles only one list: the scanned list when inScannedSsid is true, otherwise the
		// excluding list. Networks that are newly added, or already configured with the same
		// password, are enabled. Only the first of them uses disableOthers true, so it takes
		// precedence over all other saved networks. Example: list [X fails, Y added, Z added]
		// enables Y exclusively, enables Z normally and records X as failed.
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(!wm.isWifiEnabled()){
			AppPrefs.setWifiEnabled(context, false);
			return;
		}
		AppPrefs.setWifiEnabled(context, true);
		NetworkDataManager instance = getInstance(context);
		instance.failedSsids = new ArrayList<String>();
		
		if(inScannedSsid){
			ApidInfo[] apidInfos = ShopDataManager.getApidListInScannedSsids(context);
			// enableNetwork処理
			if(apidInfos != null){
				// 最初の1件のみ他のネットワークを無効化して有効化する
				boolean isFirst = true;
				for(ApidInfo apidInfo : apidInfos){
					int networkId = -1;
					Logger.debug(TAG, "光ST登録開始：" + apidInfo.SSID);
					switch(apidInfo.Priority){
						case 1:
						case 2:
						case 3:
							networkId = SSIDService.setNetWorkId(wm, apidInfo.SSID, apidInfo.WifiPass, apidInfo.WifiSec, 99999);
							break;
						default:
					}
					if(networkId != -1){
						Logger.debug(TAG, "光ST登録成功：" + apidInfo.SSID);
						if(isFirst){
							isFirst = false;
							wm.enableNetwork(networkId, true);
							continue;
						}
						wm.enableNetwork(networkId, false);
						continue;
					}
					// 同じSSIDの登録済みネットワークのパスワードを確認する
					boolean isRegistered = false;
					List<WifiConfiguration> apConfigs = wm.getConfiguredNetworks();
					if(apConfigs != null){
						for(WifiConfiguration config : apConfigs){
							if(config.SSID.equals("\"" + apidInfo.SSID + "\"")){
								String pass = "";
								
								switch(apidInfo.WifiSec){
								case 1:
									pass = config.wepKeys[0].replace("\"", "");
									break;
								case 2:
									pass = config.preSharedKey.replace("\"", "");
									break;
								default:
								}
								if (pass.equals(apidInfo.WifiPass)) {
									isRegistered = true;
									// Keeps the matching configuration's id so that the existing
									// network can be enabled below, unlike registerWifiNetworks,
									// which only logs such networks.
									networkId = config.networkId;
								}
								break;
							}
						}
					}
					if (!isRegistered) {
						Logger.debug(TAG, "光ST登録失敗：" + apidInfo.SSID);
						instance.failedSsids.add(apidInfo.SSID);
					} else {
						// 登録済みのネットワークを有効化する
						Logger.debug(TAG, "光ST登録済み：" + apidInfo.SSID);
						// If no new network was added earlier, the first already-registered match
						// becomes the exclusively enabled one.
						if(isFirst){
							isFirst = false;
							wm.enableNetwork(networkId, true);
							continue;
						}
						wm.enableNetwork(networkId, false);
					}
				}
			}
		}else{
			// 光ｓｔ以外も登録する
			ApidInfo[] apidInfos = ShopDataManager.getApidListExcludingSsids(context);
			if(apidInfos != null){
				boolean isFirst = true;
				for(ApidInfo apidInfo : apidInfos){
					int networkId = -1;
					switch(apidInfo.Priority){
						case 1:
							networkId = SSIDService.setNetWorkId(wm, apidInfo.SSID, apidInfo.WifiPass, apidInfo.WifiSec, 99998);
							break;
						case 2:
							networkId = SSIDService.setNetWorkId(wm, apidInfo.SSID, apidInfo.WifiPass, apidInfo.WifiSec, 99997);
							break;
						case 3:
							networkId = SSIDService.setNetWorkId(wm, apidInfo.SSID, apidInfo.WifiPass, apidInfo.WifiSec, 99996);
							break;
						default:
					}
					if(networkId != -1){
						Logger.debug(TAG, "他社WiFi登録成功：" + apidInfo.SSID);
						if(isFirst){
							isFirst = false;
							wm.enableNetwork(networkId, true);
							continue;
						}
						wm.enableNetwork(networkId, false);
						continue;
					}else{
						boolean isRegistered = false;
						
						List<WifiConfiguration> apConfigs = wm.getConfiguredNetworks();
						if(apConfigs != null){
							for(WifiConfiguration config : apConfigs){
								if(config.SSID.equals("\"" + apidInfo.SSID + "\"")){
									String pass = "";
									
									switch(apidInfo.WifiSec){
										case 1:
											pass = config.wepKeys[0].replace("\"", "");
											break;
										case 2:
											pass = config.preSharedKey.replace("\"", "");
											break;
										default:
									}
									if (pass.equals(apidInfo.WifiPass)) {
										isRegistered = true;
										networkId = config.networkId;
									}
									break;
								}
							}
						}
						if (!isRegistered) {
							Logger.debug(TAG, "他社WiFi登録失敗：" + apidInfo.SSID);
							instance.failedSsids.add(apidInfo.SSID);
						}else{
							Logger.debug(TAG, "他社WiFi登録済み：" + apidInfo.SSID);
							if(isFirst){
								isFirst = false;
								wm.enableNetwork(networkId, true);
								continue;
							}
							wm.enableNetwork(networkId, false);
						}
						continue;
					}
				}
			}
		}
		// Saved once after the loop; one error broadcast covers all failed SSIDs.
		wm.saveConfiguration();
		if (instance != null && instance.failedSsids != null && instance.failedSsids.size() > 0) {
			NttO2oError.broadcastError(context, -93001);
		}
	}
	
	public ArrayList<String> getFailedSsids(){
		// Returns the live list, which the next registration run replaces rather than clears.
		return this.failedSsids;
	}
	
	public void fetchMessages(int shopId){
		// Old history is pruned before the request. The last fetch time for this shop then decides
		// whether upd is sent; 0 or less requests without it.
		MessageHistoryManager.deleteOldMessages(context);
		long lastUpdate = MessageHistoryManager.getCurDate(context, shopId);
		StringBuffer sbUrl = new StringBuffer(Servers.URL_MESSAGE);
		String param = Servers.buildQueryString(context);
		sbUrl.append("?" + param).append("&shopID=" + shopId);
		if(lastUpdate > 0){
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(lastUpdate);
			// The stored millisecond time is formatted with dateFormat so the server receives the
			// same 14-digit layout as the sync.
			sbUrl.append("&upd=" + this.dateFormat.format(cal.getTime()));
		}
		try {
			Logger.debug(TAG, "接続メッセージURL：" + sbUrl.toString(), context, Logger.getLogBroadcastAction(context));
			HttpGet httpGet = new HttpGet(sbUrl.toString());
			String json = HttpUtil.execute(httpGet);
			Logger.debug(TAG, "接続メッセージJSON：" + json, context, Logger.getLogBroadcastAction(context));
			Logger.debug(TAG, "接続メッセージ受信完了", context, Logger.getLogBroadcastAction(context));
			// A null response returns without updating the stored time, so the next call repeats
			// the same request.
			if (json == null) {
				return;
			}
			JSONObject object = new JSONObject(json);
			if (!object.getString("result").equals("ok") || object.isNull("data")) {
				Logger.debug(TAG, "データなし", context, Logger.getLogBroadcastAction(context));
				return;
			}
			// The raw response is stored before dispatch, so a failure while dispatching does not
			// lose it.
			AppPrefs.saveShopMessages(context, shopId, object);
			dispatchMessages(shopId, object);
			JSONArray devArray = object.getJSONArray("data");
			if(devArray != null && devArray.length() > 0){
				// The fetch time is recorded only when data is non-empty, so a reply with no
				// messages keeps the previous upd for the next request.
				MessageHistoryManager.setCurDate(context, shopId, System.currentTimeMillis());
			}
		} catch (Exception e) {
			// Any failure, including network and JSON errors, is logged and swallowed; callers get
			// no result.
			Logger.error(TAG, e);
		}
	}

	/**
	 * Starts the sync on a raw AsyncTask. OnStart runs in onPreExecute, and OnSuccess or OnFailure
	 * runs in onPostExecute, chosen by whether the background result is 0.
	 */
	public final void updateShopData(NttO2oMgrApid.NetworkDataListner callback) {
		networkDataListener = callback;
		
		new AsyncTask() {
			// Set when a server reply has result "ng". The sync then still ends in success but
			// does not save the new lastUpdate, so the next sync resends the old upd.
			boolean ngResult = false;
			// Set only by failures in the shop-data phase; a failure in the deletion phase leaves
			// it null, so OnFailure can receive null.
			Throwable lastError = null;
			
			// Runs three phases in order: delete removed shops, fetch and upsert changed shops,
			// then reload and re-register. It returns 0 on completion, -1 for an unexpected
			// exception, and -2 for a null response or a JSON error in the deletion phase.
			// Progress goes out as 0, 1, then 2 or 3.
			@SuppressLint("SimpleDateFormat")
			protected Integer syncInBackground(Void... values) {
				
				publishProgress(new Integer[]{0});
				
				final int BulkCountForTablet = 200;
		
				ArrayList<String> updateIds = new ArrayList<String>();
				int result = 0;
				String lastUpdate = AppPrefs.getLastUpdate(context);
				// Captured before any request and saved only after the phases succeed, so the next
				// sync asks for changes since the start of this one.
				String syncDate = dateFormat.format(new Date());
				JSONObject res = null;
				JSONArray devArray = null;
				WifiDbHelper dbHelper = new WifiDbHelper(context);
				SQLiteDatabase database = null;
				try {
					database = dbHelper.getWritableDatabase(NttO2oUtil.getDatabaseKey(context));
	
					StringBuffer url = new StringBuffer();
					String userCmn = Servers.buildQueryString(context);
					url.append(Servers.URL_DELETED_SHOPS).append("?").append(userCmn);
					
					StringBuffer sbUrlDelete = new StringBuffer(url.toString());
		
					sbUrlDelete.append("&upd=" + lastUpdate);
					
					Logger.debug(TAG, "削除店舗データ受信：" + sbUrlDelete.toString(), context, Logger.getLogBroadcastAction(context));
					HttpGet httpGetDelete = new HttpGet(sbUrlDelete.toString());
					String json = HttpUtil.execute(httpGetDelete);
					
					Logger.debug(TAG, "削除店舗データJSON：" + json, context, Logger.getLogBroadcastAction(context));
					
					// A null deletion response counts as -2 and stops the task after the
					// transaction check below.
					if (json == null) {
						result = -2;
					} else {
						JSONObject resDel = new JSONObject(json);
						
						if (!resDel.getString("result").equals("ok") || resDel.isNull("data")) {
							// Only "ng" sets ngResult; any other non-ok result, or missing data,
							// is logged as no data and the sync continues.
							if(resDel.getString("result").equals("ng")){
								ngResult = true;
							}else{
								Logger.debug(TAG, "データなし", context, Logger.getLogBroadcastAction(context));
							}
						} else {
							JSONArray devArrayDel = resDel.getJSONArray("data");
							
							if (devArrayDel.length() > 0) {
								AppPrefs.setRegisteredApid(context, null);
								// 登録済みリクエストコードを-10000に（エラーコードより小さい値）
								AppPrefs.setRequestCode(context, -10000);
							}
							
							if (devArrayDel != null) {
								addedApids = new ArrayList<ApidInfo>();
								Logger.debug(TAG, "削除店舗データ受信完了", context, Logger.getLogBroadcastAction(context));
								// All deletes share one transaction. It commits only if
								// setTransactionSuccessful is reached; otherwise endTransaction
								// below rolls it back.
								database.beginTransaction();
								for (int i = 0; i < devArrayDel.length(); i++) {
									JSONObject shop = devArrayDel.getJSONObject(i);
									ApidInfo apidInfo = null;
									// The full row is read before it is deleted so its SSID can
									// later be removed from the Wi-Fi configuration; IDs with no
									// row add nothing.
									Cursor c = database.rawQuery("select * from apid_table where ID='" + shop.getInt("ID") + "';",null);
									if (c.moveToFirst()) {
										apidInfo = new ApidInfo();
										apidInfo.ID = c.getInt(c.getColumnIndex("ID"));
										apidInfo.NTTShopID = c.getString(c.getColumnIndex("NTTShopID"));
										apidInfo.Latitude = c.getDouble(c.getColumnIndex("Latitude"));
										apidInfo.Longitude = c.getDouble(c.getColumnIndex("Longitude"));
										apidInfo.SSID = c.getString(c.getColumnIndex("SSID"));
										apidInfo.WifiSec = c.getInt(c.getColumnIndex("WifiSec"));
										apidInfo.WifiPass = c.getString(c.getColumnIndex("WifiPass"));
										apidInfo.BSSID = c.getString(c.getColumnIndex("BSSID"));
										apidInfo.Priority = c.getInt(c.getColumnIndex("Priority"));
									}
									c.close();
									if(apidInfo != null){
										addedApids.add(apidInfo);
									}
									database.execSQL("delete from apid_table where ID=" + shop.getInt("ID") + ";");
								}
								Logger.debug(TAG, "削除店舗データ削除完了", context, Logger.getLogBroadcastAction(context));
								database.setTransactionSuccessful();
							}
						}
					}
	
				} catch (JSONException e) {
					result = -2;
					Logger.error(TAG, e);
				} catch (Exception e) {
					result = -1;
					Logger.error(TAG, e);
				}
				
				// Runs after the try block, so the transaction is closed on both the success and
				// the exception paths.
				if (database != null && database.inTransaction()) {
					database.endTransaction();
				}
				
				// With a negative result and an open database, the task closes it and returns
				// before fetching shop data.
				if ((result < 0) && database != null && database.isOpen()) {
					database.close();
					return result;
				}
				publishProgress(new Integer[]{1});
				
				
				StringBuffer url = null;
				int progressStep;
				Logger.debug(TAG, "SDK=" + Build.VERSION.SDK_INT, context, Logger.getLogBroadcastAction(context));
				// Devices below Honeycomb first fetch the changed IDs and then request data in
				// batches of 200 IDs; newer devices fetch all changed shops in one request.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					Logger.debug(TAG, "分割", context, Logger.getLogBroadcastAction(context));
					try {
						url = new StringBuffer();
						String userCmn = Servers.buildQueryString(context);
						url.append(Servers.URL_SHOP_IDS).append("?").append(userCmn);
						url.append("&upd=" + lastUpdate);
						
						Logger.debug(TAG, "店舗データID受信:" + url.toString(), context, Logger.getLogBroadcastAction(context));
						HttpGet httpGet = new HttpGet(url.toString());
						String json = HttpUtil.execute(httpGet);
						
						Logger.debug(TAG, "店舗データJSON：" + json, context, Logger.getLogBroadcastAction(context));
						Logger.debug(TAG, "店舗データID受信完了", context, Logger.getLogBroadcastAction(context));
						
						if (json != null) {
							res = new JSONObject(json);
							
							if (!res.getString("result").equals("ok") || res.isNull("data")) {
								Logger.debug(TAG, "データなし", context, Logger.getLogBroadcastAction(context));
							} else {
								devArray = res.getJSONArray("data");
							}
						}
					} catch (JSONException e) {
						devArray = null;
						result = -2;
					} catch (Exception e) {
						devArray = null;
						result = -1;
					}
					
					if ((result < 0) && database != null && database.isOpen()) {
						database.close();
						return result;
					}
					
					if (devArray != null) {
						int loopCount = devArray.length();
						// Ceiling division: 450 IDs give 450 / 200 = 2, plus 1 for the remainder
						// 50, so 3 batches of 200, 200 and 50.
						int stepCount = (loopCount / BulkCountForTablet);
						
						if (loopCount % BulkCountForTablet > 0) {
							stepCount++;
						}
						String [] param = new String [stepCount];
						int stepIdx = 0;
						
						// Builds one comma-separated ID string per batch. Index 0 starts batch 0,
						// every multiple of 200 starts the next batch, and other indexes append a
						// comma first; for example, i = 200 begins param[1].
						for (int i = 0; i < loopCount; i++) {
							
							if (i == 0) {
								param[stepIdx] = "";
							} else if ((i % BulkCountForTablet) == 0) {
								stepIdx++;
								param[stepIdx] = "";
							} else {
								param[stepIdx] += ",";
							}
							
							try {
								JSONObject shop = null;
								shop = devArray.getJSONObject(i);
								param[stepIdx] += shop.getString("ID");
							} catch (JSONException e) {/* 無視 */}							
						}
						// Each batch is a separate request, and its rows are written one by one
						// without a transaction.
						for (String shopIds : param) {
							
							StringBuffer url2 = new StringBuffer();
							
							String userCmn2 = Servers.buildQueryString(context);
							url2.append(Servers.URL_SHOP_DATA).append("?").append(userCmn2);
							url2.append("&upd=" + lastUpdate);
							url2.append("&shopID=" + shopIds);
							
							Logger.debug(TAG, "店舗データ受信:" + url2.toString(), context, Logger.getLogBroadcastAction(context));
							
							try {
								HttpGet httpGet2 = new HttpGet(url2.toString());
								String json2 = HttpUtil.execute(httpGet2);
								
								Logger.debug(TAG, "店舗データJSON：" + json2, context, Logger.getLogBroadcastAction(context));
								Logger.debug(TAG, "店舗データ受信完了", context, Logger.getLogBroadcastAction(context));
								
								if (json2 != null) {
									res = new JSONObject(json2);
									
									if (!res.getString("result").equals("ok") || res.isNull("data")) {
										if(res.getString("result").equals("ng")){
											ngResult = true;
										}else{
											Logger.debug(TAG, "データなし", context, Logger.getLogBroadcastAction(context));
										}
									} else {
										devArray = res.getJSONArray("data");
										if (devArray.length() > 0) {
											AppPrefs.setRegisteredApid(context, null);
											// 登録済みリクエストコードを-10000に（エラーコードより小さい値）
											AppPrefs.setRequestCode(context, -10000);
										}
										loopCount = devArray.length();
										
										for (int i = 0; i < loopCount; i++) {
											JSONObject shop2 = devArray.getJSONObject(i);
											
											ContentValues cv = toContentValues(shop2);
											if (cv != null){
												long affectedCount = 0;
												String id = shop2.getString("ID");
												// Upsert by ID. An existing ID 5 is updated and
												// update returns 1; a new ID makes update return 0,
												// so the row is inserted, and insert's row id counts
												// it. Insert's -1 failure leaves the ID out of
												// updateIds.
												affectedCount = database.update("apid_table", cv, "ID=?", new String[] { id });
												
												if (affectedCount < 1){
													affectedCount = database.insert("apid_table", null, cv);
												}
												if (affectedCount > 0){
													updateIds.add(id);
												}
											}
										}
									}
								}
							} catch (Exception e) {
								lastError = e;
								result = -1;
							}
							
							// A failure in any batch stops the task. Earlier batches stay written,
							// but lastUpdate is not saved, so the next sync requests them again.
							if ((result < 0) && database != null && database.isOpen()) {
								database.close();
								return result;
							}
						}
						
						// Reached only when an ID list arrived; without one, neither the SSID list
						// nor lastUpdate changes.
						refreshSsidList(context);
						
						if(!ngResult){
							AppPrefs.setLastUpdate(context, syncDate);
						}
					}
					progressStep = 2;
				} else {
					Logger.debug(TAG, "一括", context, Logger.getLogBroadcastAction(context));
					progressStep = 2;
					
					try {
						
						url = new StringBuffer();
						String userCmn = Servers.buildQueryString(context);
						url.append(Servers.URL_SHOP_DATA_ALL).append("?").append(userCmn);
						url.append("&upd=" + lastUpdate);
						
						Logger.debug(TAG, "店舗データ受信:" + url.toString(), context, Logger.getLogBroadcastAction(context));
						HttpGet httpGet = new HttpGet(url.toString());
						
						String json = HttpUtil.execute(httpGet);
						
						Logger.debug(TAG, "店舗データJSON：" + json, context, Logger.getLogBroadcastAction(context));
						Logger.debug(TAG, "店舗データ受信完了", context, Logger.getLogBroadcastAction(context));
						
						// Stepped to 3 once the single response has arrived, after reporting
						// progress 2.
						progressStep = 3;
						publishProgress(new Integer[]{2});
						
						if (json == null) {
							result = -2;
						} else {
							res = new JSONObject(json);
							
							if (!res.getString("result").equals("ok") || res.isNull("data")) {
								if(res.getString("result").equals("ng")){
									ngResult = true;
								}else{
									Logger.debug(TAG, "データなし", context, Logger.getLogBroadcastAction(context));
								}
							} else {
								devArray = res.getJSONArray("data");
								
								if (devArray != null) {
									Logger.debug(TAG, "店舗データJSON Parse完了", context, Logger.getLogBroadcastAction(context));
									// All upserts of the single response share one transaction,
									// committed only if every row completes without an exception.
									database.beginTransaction();
									
									if (devArray.length() > 0) {
										AppPrefs.setRegisteredApid(context, null);
										// 登録済みリクエストコードを-10000に（エラーコードより小さい値）
										AppPrefs.setRequestCode(context, -10000);
									}
									
									int loopCount = devArray.length();
									
									for (int i = 0; i < loopCount; i++) {
										JSONObject shop = devArray.getJSONObject(i);
										ContentValues cv = toContentValues(shop);
										if (cv != null){
											long affectedCount = 0;
											String id = shop.getString("ID");
											affectedCount = database.update("apid_table", cv, "ID=?", new String[] { id });
											
											if (affectedCount < 1){
												affectedCount = database.insert("apid_table", null, cv);
											}
											if (affectedCount > 0){
												updateIds.add(id);
											}
										}
									}
									database.setTransactionSuccessful();
									Logger.debug(TAG, "店舗データ保存完了=" + updateIds, context, Logger.getLogBroadcastAction(context));
								}
							}
						}
					} catch (Exception e) {
						lastError = e;
						result = -1;
					}
					
					// Commits if setTransactionSuccessful was reached, or rolls back if an
					// exception skipped it.
					if (database != null && database.inTransaction()) {
						database.endTransaction();
					}
					
					if ((result < 0) && database != null && database.isOpen()) {
						database.close();
						return result;
					}
					// An "ng" reply also reaches this point: the SSID list is still refreshed, and
					// only the lastUpdate save is skipped.
					refreshSsidList(context);
					
					if(!ngResult){
						AppPrefs.setLastUpdate(context, syncDate);
					}
				}
				
				publishProgress(new Integer[]{progressStep});
				
				if (database != null && database.isOpen()) {
					database.close();
				}
				// Reloaded after the database is closed, so the list passed to OnSuccess reflects
				// the finished sync.
				apidInfos = ShopDataManager.getApidShopList(context);
				
				// On API 23 or newer, and only when registration is enabled in prefs, removes the
				// deleted shops' networks and re-registers both lists according to the stored
				// flags. addedApids is reset only when a deletion list arrives, so otherwise it
				// still holds rows from an earlier sync.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					if(AppPrefs.isWifiRegistrationEnabled(context)){
						if(addedApids != null && addedApids.size() > 0){
							removeNetworks(context, addedApids);
						}
						registerWifiNetworks(context, AppPrefs.isInScannedSsidEnabled(context), AppPrefs.isNotInScannedSsidEnabled(context));
					}
				}
				
				// An "ng" reply also ends here with 0; it only blocks the lastUpdate save.
				return 0;
			}
			@Override
			protected void onProgressUpdate(Object... values)
			{
				handleProgress((Integer[]) values);
			}
			
			@Override
			protected void onPostExecute(Object result)
			{
				handleResult((Integer) result);
			}
			
			@Override
			protected void onPreExecute()
			{
				// Runs on the UI thread before the background work, and clears the previous run's
				// error and "ng" state.
				if (networkDataListener != null) {
					networkDataListener.OnStart();
				}
				lastError = null;
				ngResult = false;
			}
			
			@Override
			protected Object doInBackground(Object... params) {
				// execute passes new Void[0] as the varargs array itself, so the cast to Void[]
				// holds at runtime.
				return syncInBackground((Void[])params);
			}
			
			protected void handleResult(Integer result)
			{
				if (networkDataListener != null) {
					// Any nonzero code, -1 or -2, is reported through OnFailure.
					int errorCode = result;
					
					if (errorCode == 0) {
						networkDataListener.OnSuccess(apidInfos);
					} else {
						networkDataListener.OnFailure(lastError);
					}
				}
			}
			
			protected void handleProgress(Integer... values)
			{
			}

		}.execute(new Void[0]);

	}

	/**
	 * Counts the rows in apid_table. It gives 0 if the cursor has no row and -1 if opening or
	 * querying the database throws.
	 */
	public final int getApidCount() {
		WifiDbHelper dbHelper = new WifiDbHelper(context);
		SQLiteDatabase database = null;
		try {
			database = dbHelper.getReadableDatabase(NttO2oUtil
					.getDatabaseKey(context));

			Cursor cur = database.rawQuery(
					"select count(*) from apid_table;", null);

			int ret = 0;

			if (cur.moveToFirst()) {
				ret = cur.getInt(0);
			}
			database.close();
			cur.close();
			return ret;
		} catch (Exception e) {
			if (database != null && database.isOpen()) {
				database.close();
			}
			return -1;
		}
	}
}
