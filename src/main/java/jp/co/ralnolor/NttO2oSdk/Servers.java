package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * SDKの接続先サーバ。
 * 接続先は設定 ntto2o.server.url（Javaのシステムプロパティ）で決まり、既定はこの端末（127.0.0.1）です。
 */
class Servers {
	static final String SERVER_URL = System.getProperty("ntto2o.server.url", "http://127.0.0.1:18081");

	// KPIログ
	static final String DEFAULT_LOG_SERVER = SERVER_URL + "/kpi/log";
	// ID登録（"?UUID=..." が続く）
	static final String REGIST_ID_URL = SERVER_URL + "/o2o/regist";
	// ユーザ属性
	static final String PUT_USER_INFO_URL = SERVER_URL + "/o2o/userinfo/put";
	static final String GET_USER_INFO_URL = SERVER_URL + "/o2o/userinfo/get";
	// 接続メッセージ
	static final String URL_MESSAGE = SERVER_URL + "/o2o/message";
	// 店舗データ
	static final String URL_DELETED_SHOPS = SERVER_URL + "/o2o/shop/deleted";
	static final String URL_SHOP_IDS = SERVER_URL + "/o2o/shop/ids";
	static final String URL_SHOP_DATA = SERVER_URL + "/o2o/shop/data";
	static final String URL_SHOP_DATA_ALL = SERVER_URL + "/o2o/shop/all";

	// フレッツ光スポットのログイン（login/task/taskStatus はクエリ付き）
	static final String connectionCheckUrl = SERVER_URL + "/portal/check";
	static final String apIdUrl = SERVER_URL + "/portal/apid";
	static final String loginUrl = SERVER_URL + "/portal/login?svc=spot";
	static final String taskUrl = SERVER_URL + "/portal/task?svc=spot";
	static final String taskStatusUrl = SERVER_URL + "/portal/taskstatus?svc=spot";

	// 0: 本番
	private static final int SERVER_MODE = 0;

	static int getServerMode() {
		return SERVER_MODE;
	}

	/**
	 * フレッツ光スポットへのログインID（SDKのID）
	 */
	static String getLoginIdentity(Context context) {
		return AppPrefs.getUserId(context);
	}

	/**
	 * 各APIに共通のパラメータ
	 */
	static Map<String, String> getCommonParams(Context context) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("UUID", AppPrefs.getUuid(context));
		map.put("ORGID", AppPrefs.getBusinessCode(context));
		map.put("appVer", AppPrefs.getAppVersion(context));
		map.put("dNm", AppPrefs.getDeviceName());
		map.put("osType", AppPrefs.OS_TYPE);
		map.put("osVer", AppPrefs.getOsVersion());
		map.put("authKey", AppPrefs.getAuthKey(context));
		// 未設定の項目は空で送る
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (e.getValue() == null) e.setValue("");
		}
		return map;
	}

	/**
	 * 共通パラメータのクエリ文字列（先頭の "?" なし）
	 */
	static String buildQueryString(Context context) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : getCommonParams(context).entrySet()) {
			if (sb.length() > 0) sb.append("&");
			try {
				sb.append(e.getKey()).append("=").append(URLEncoder.encode(e.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				Logger.error("Servers", ex);
			}
		}
		return sb.toString();
	}
}
