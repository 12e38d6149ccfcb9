package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDKの設定値（SharedPreferences に保存）。
 */
class AppPrefs {
	private static final String TAG = "AppPrefs";
	private static final String PREF_NAME = "ntto2o_sdk";

	static final String OS_TYPE = "Android";
	// アプリの識別キー（KPIログの各行に入る）
	static final String APP_KEY = "ntto2o-app";

	private static final long DEFAULT_TIMEOUT_MS = 30 * 1000L;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private static String getString(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	private static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	private static boolean getBoolean(Context context, String key, boolean def) {
		return prefs(context).getBoolean(key, def);
	}

	private static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	private static long getLong(Context context, String key, long def) {
		return prefs(context).getLong(key, def);
	}

	private static void putLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).apply();
	}

	private static int getInt(Context context, String key, int def) {
		return prefs(context).getInt(key, def);
	}

	private static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	private static ArrayList<String> getList(Context context, String key) {
		String s = getString(context, key);
		if (s == null) return null;
		ArrayList<String> list = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(s);
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (JSONException e) {
			Logger.error(TAG, e);
		}
		return list;
	}

	private static void putList(Context context, String key, ArrayList<String> list) {
		putString(context, key, list == null ? null : new JSONArray(list).toString());
	}

	// ---- 端末・アプリ情報

	static String getOsVersion() { return Build.VERSION.RELEASE; }
	static String getDeviceName() { return Build.MODEL; }

	static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	static String getActionPrefix(Context context) { return context.getPackageName(); }
	static String getPackagePrefix(Context context) { return getActionPrefix(context); }
	static String getSdkVersion(Context context) { return getString(context, "sdkVersion"); }
	static void setSdkVersion(Context context, String value) { putString(context, "sdkVersion", value); }
	static void setWifiDataVersion(Context context, String value) { putString(context, "wifiDataVersion", value); }

	// ---- ID

	static String getUuid(Context context) { return getString(context, "uuid"); }
	static void setUuid(Context context, String value) { putString(context, "uuid", value); }
	static String getUserId(Context context) { return getString(context, "userId"); }
	static void setUserId(Context context, String value) { putString(context, "userId", value); }
	static String getBusinessCode(Context context) { return getString(context, "businessCode"); }
	static void setBusinessCode(Context context, String value) { putString(context, "businessCode", value); }

	/** KPIログの端末ID */
	static String getDeviceId(Context context) { return getUuid(context); }

	/** サーバに対するアプリ・端末の認証キー */
	static String getAuthKey(Context context) { return HttpUtil.sha256Hex(APP_KEY + getUuid(context)); }

	static void setPpUserId(Context context, String value) { putString(context, "ppUserId", value); }
	static void setPpSdkLogEnabled(Context context, boolean value) { putBoolean(context, "ppSdkLogEnabled", value); }

	// ---- 自動接続

	static boolean isAutoConnection(Context context) { return getBoolean(context, "autoConnection", false); }
	static void setAutoConnection(Context context, boolean value) { putBoolean(context, "autoConnection", value); }
	static boolean isAutoConnectionEtc(Context context) { return getBoolean(context, "autoConnectionEtc", false); }
	static void setAutoConnectionEtc(Context context, boolean value) { putBoolean(context, "autoConnectionEtc", value); }
	static boolean isAutoConnectEnabled(Context context) { return isAutoConnection(context); }
	static boolean isAutoConnectSettingEnabled(Context context) { return isAutoConnection(context); }
	static boolean isWifiAutoConnect(Context context) { return isAutoConnection(context); }
	static boolean isFletsWifiEnabled(Context context) { return isAutoConnection(context); }
	static boolean isInScannedSsidEnabled(Context context) { return isAutoConnection(context); }
	static boolean isWifiEtcAutoConnect(Context context) { return isAutoConnectionEtc(context); }
	static boolean isEtcWifiEnabled(Context context) { return isAutoConnectionEtc(context); }
	static boolean isEtcEnabled(Context context) { return isAutoConnectionEtc(context); }
	static boolean isNotInScannedSsidEnabled(Context context) { return isAutoConnectionEtc(context); }
	static boolean getPresetFlg(Context context) { return getBoolean(context, "presetFlg", false); }
	static void setPresetFlg(Context context, boolean value) { putBoolean(context, "presetFlg", value); }
	static boolean isPresetApEnabled(Context context) { return getPresetFlg(context); }
	static boolean isWifiRegistrationEnabled(Context context) { return getPresetFlg(context); }
	static boolean isPresetApSkipped(Context context) { return getBoolean(context, "presetApSkipped", false); }
	static boolean isWifiAutoOnEnabled(Context context) { return getBoolean(context, "wifiAutoOn", false); }
	static void setWifiEnabled(Context context, boolean value) { putBoolean(context, "wifiEnabled", value); }
	static void setRegisteredApid(Context context, String value) { putString(context, "registeredApid", value); }
	static void setRequestCode(Context context, int value) { putInt(context, "requestCode", value); }

	// ---- 対象SSID（店舗データ同期で更新されるフレッツ光スポットのSSID）

	static ArrayList<String> getFletsSsidList(Context context) { return getList(context, "fletsSsidList"); }
	static void setFletsSsidList(Context context, ArrayList<String> list) { putList(context, "fletsSsidList", list); }
	static ArrayList<String> getFletsSsids(Context context) { return getFletsSsidList(context); }
	static ArrayList<String> getFletsPortalSsids(Context context) { return getFletsSsidList(context); }
	static ArrayList<String> getSsidList(Context context) { return getFletsSsidList(context); }
	static ArrayList<String> getKnownSsids(Context context) { return getFletsSsidList(context); }
	static ArrayList<String> getTargetSsids(Context context) { return getFletsSsidList(context); }

	static boolean isFletsSsid(String ssid, Context context) {
		ArrayList<String> list = getFletsSsidList(context);
		return list != null && ssid != null && list.contains(ssid.replace("\"", ""));
	}

	// ---- 接続状態

	static String getLastSsid(Context context) { return getString(context, "lastSsid"); }
	static void setLastSsid(Context context, String value) { putString(context, "lastSsid", value); }
	static String getLastBssid(Context context) { return getString(context, "lastBssid"); }
	static void setLastBssid(Context context, String value) { putString(context, "lastBssid", value); }
	static int getLastShopId(Context context) { return getInt(context, "lastShopId", -10000); }
	static void setLastShopId(Context context, int value) { putInt(context, "lastShopId", value); }
	static String getStoredSsid(Context context) { return getString(context, "storedSsid"); }
	static void setStoredSsid(Context context, String value) { putString(context, "storedSsid", value); }
	static String getStoredBssid(Context context) { return getString(context, "storedBssid"); }
	static void setStoredBssid(Context context, String value) { putString(context, "storedBssid", value); }
	static String getPreviousBssid(Context context) { return getString(context, "previousBssid"); }
	static void setPreviousBssid(Context context, String value) { putString(context, "previousBssid", value); }
	static int getPreviousShopId(Context context) { return getInt(context, "previousShopId", -10000); }
	static void setPreviousShopId(Context context, int value) { putInt(context, "previousShopId", value); }
	static void setConnectedSsid(Context context, String value) { putString(context, "connectedSsid", value); }
	static void setConnectedBssid(Context context, String value) { putString(context, "connectedBssid", value); }
	static void setConnectionStartTime(Context context, long value) { putLong(context, "connectionStartTime", value); }
	static long getLastConnectTime(Context context) { return getLong(context, "lastConnectTime", 0L); }
	static void setLastConnectTime(Context context, long value) { putLong(context, "lastConnectTime", value); }

	static String getLastUpdate(Context context) {
		String value = getString(context, "lastUpdate");
		return value == null ? "" : value;
	}

	static void setLastUpdate(Context context, String value) { putString(context, "lastUpdate", value); }

	// ---- 間隔・しきい値

	static long getScanIntervalSetting(Context context) { return getWifiCapabilityInterval(context); }
	static long getWifiCapabilityInterval(Context context) { return getLong(context, "wifiCapabilityInterval", 60 * 1000L); }
	static void setWifiCapabilityInterval(Context context, long value) { putLong(context, "wifiCapabilityInterval", value); }
	static boolean isWifiCapabilityIntervalEnabled(Context context) { return getBoolean(context, "wifiCapabilityIntervalEnabled", false); }
	static void setWifiCapabilityIntervalEnabled(Context context, boolean value) { putBoolean(context, "wifiCapabilityIntervalEnabled", value); }

	/** メッセージの取得周期（分） */
	static long getMessageInterval(Context context) { return getLong(context, "messageInterval", 0L); }
	static void setMessageInterval(Context context, long value) { putLong(context, "messageInterval", value); }
	static long getMessageRetentionMinutes(Context context) { return getMessageInterval(context); }
	static long getTimeOutValue(Context context) { return getLong(context, "timeOutValue", DEFAULT_TIMEOUT_MS); }
	static void setTimeOutValue(Context context, long value) { putLong(context, "timeOutValue", value); }
	static long getScanTimeout(Context context) { return getTimeOutValue(context); }
	static long getConnectTimeout(Context context) { return getTimeOutValue(context); }
	static int getWifiBorderLevel(Context context) { return getInt(context, "wifiBorderLevel", -80); }
	static void setWifiBorderLevel(Context context, int value) { putInt(context, "wifiBorderLevel", value); }

	// ---- KPIログ

	static boolean isLogEnabled(Context context) { return getBoolean(context, "logEnabled", false); }
	static void setLogEnabled(Context context, boolean value) { putBoolean(context, "logEnabled", value); }
	static boolean isAutoSendEnabled(Context context) { return getBoolean(context, "autoSendEnabled", false); }
	static void setAutoSendEnabled(Context context, boolean value) { putBoolean(context, "autoSendEnabled", value); }
	static long getSendInterval(Context context) { return getLong(context, "sendInterval", LogSender.SEND_INTERVAL_MS); }
	static void saveSendInterval(Context context, long value) { putLong(context, "sendInterval", value); }
	static String getLogServer1(Context context) { return getString(context, "logServer1"); }
	static void setLogServer1(Context context, String value) { putString(context, "logServer1", value); }
	static String getLogServer2(Context context) { return getString(context, "logServer2"); }
	static void setLogServer2(Context context, String value) { putString(context, "logServer2", value); }
	static String getLogServer3(Context context) { return getString(context, "logServer3"); }
	static void setLogServer3(Context context, String value) { putString(context, "logServer3", value); }

	static String[] getLogServers(Context context) {
		return new String[] { getLogServer1(context), getLogServer2(context), getLogServer3(context) };
	}

	/** 送信先URL（1件も設定されていなければ null） */
	static String[] getLogServerUrls(Context context) {
		String[] urls = getLogServers(context);
		for (String url : urls) {
			if (!HttpUtil.isEmpty(url)) return urls;
		}
		return null;
	}

	/** 未送信のKPIログがあるか */
	static boolean hasUnsentLogs(Context context) {
		SQLiteDatabase db = null;
		boolean result = false;
		try {
			db = new LogDbHelper(context).getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
			Cursor cursor = db.rawQuery("select count(*) from kpi_table", null);
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0) > 0;
			}
			cursor.close();
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		if (db != null && db.isOpen()) {
			db.close();
		}
		return result;
	}

	static long getPoiInterval(Context context) { return getLong(context, "poiInterval", 60L); }
	static void setPoiInterval(Context context, long value) { putLong(context, "poiInterval", value); }
	static long getLastPoiTime(Context context) { return getLong(context, "lastPoiTime", 0L); }
	static void setLastPoiTime(Context context, long value) { putLong(context, "lastPoiTime", value); }

	/** ユーザ属性の更新日時（サーバの DateTime） */
	static String getLastUpdateTime(Context context) {
		String value = getString(context, "logDateTime");
		return value == null ? "" : value;
	}

	static void saveLogDateTime(Context context, String value) { putString(context, "logDateTime", value); }

	// ---- メッセージ

	/** 切断時に表示するメッセージを保存する */
	static void saveMessage(Context context, ApidMessage message) { setPendingMessage(context, message); }

	static void setPendingMessage(Context context, ApidMessage message) {
		if (message == null) {
			putString(context, "pendingMessage", null);
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("shopId", message.shopId);
			json.put("message", message.json);
			putString(context, "pendingMessage", json.toString());
		} catch (JSONException e) {
			Logger.error(TAG, e);
		}
	}

	static ApidMessage getPendingMessage(Context context) {
		String s = getString(context, "pendingMessage");
		if (s == null) return null;
		try {
			JSONObject json = new JSONObject(s);
			return new ApidMessage(json.getJSONObject("message"), json.getInt("shopId"));
		} catch (JSONException e) {
			Logger.error(TAG, e);
			return null;
		}
	}

	static void saveShopMessages(Context context, int shopId, JSONObject messages) { putString(context, "shopMessages_" + shopId, messages.toString()); }
	static void setTargetClass(Context context, Class<?> cls) { putString(context, "targetClass", cls == null ? null : cls.getName()); }

	/** メッセージのURLを開く画面 */
	static Class<?> getWebViewClass(Context context) {
		String name = getString(context, "targetClass");
		if (name == null) return null;
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			Logger.error(TAG, e);
			return null;
		}
	}
}
