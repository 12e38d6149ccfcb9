/*
 * Records KPI log events in an encrypted SQLite table, and exchanges user attributes with a
 * server. addLog joins the event values into one comma string and the location and time fields
 * into a 12-field line from buildLogLine, then hands both to addKpi. addKpi inserts the row with
 * three per-server sent flags at 0; markServerSent later sets one flag, and updateRecordLocation
 * rewrites the latitude and longitude inside a stored line. updateUserInfo and fetchUserInfo run
 * AsyncTasks that post or fetch attributes off the main thread and report to a listener: onStart
 * first, then onSuccess or onFailed. applyUserPresets copies fetched attributes into push SDK
 * preset values.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.ralnolor.NttO2oSdk.data.UserInfo;
import jp.pp.android.push.PPPushManager;
import jp.pp.android.sdk.entity.UserLocation;
import jp.pp.android.sdk.entity.WeekDay;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LogDataManager {
	
	private static final String LOG_TAG = "log_LogDataManager";
	/**
	 * Lower bounds of the age groups used in applyUserPresets; an age is labelled "A" plus the
	 * largest bound not above it.
	 */
	private static final int[] AGE_BRACKETS = new int[] {10, 20, 30, 40, 50, 60, 70};
	/**
	 * Maps the Temp attribute keys to the preset IDs used by the fallback branch of
	 * applyUserPresets.
	 */
	private static final Map<String, String> PRESET_IDS;
	static {
		Map<String, String> map = new HashMap<String, String>();
		map.put("Temp1", "2001");
		map.put("Temp2", "2002");
		map.put("Temp3", "2003");
		map.put("Temp4", "2004");
		map.put("Temp5", "2005");
		PRESET_IDS = Collections.unmodifiableMap(map);
	}
	
	/**
	 * The only attribute keys parseUserInfo copies from a server record; any other key in the JSON
	 * is ignored.
	 */
	private final String[] LOG_KEYS = new String[] {
		"Gender", "Yob", "Mob", "Dob", "Area",
		"Temp1", "Temp2", "Temp3", "Temp4", "Temp5",
		"DateTime"
	};

	private final Context context;

	public LogDataManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Builds a line of exactly 12 comma-separated fields: an empty first field, temp6 to temp9,
	 * the location type, latitude, longitude, radius, hours, weekdays and temp15.
	 * updateRecordLocation depends on this layout, with latitude at index 6 and longitude at index
	 * 7. Null temp6 to temp9 are written as the text "null", while null location values leave
	 * their field empty.
	 */
	private static String buildLogLine(
			String tempLogType,
			String temp6, String temp7, String temp8, String temp9,
			UserLocation.UserLocationType locationType, Double latitude, Double logitude, Integer radius,
			Integer[] hours, WeekDay[] dayOfWeeks, String temp15) {
		
		StringBuffer buff = new StringBuffer();
		// 12項目（先頭項目は空）
		buff.append("");
		buff.append(",");
		buff.append(temp6);
		buff.append(",");
		buff.append(temp7);
		buff.append(",");
		buff.append(temp8);
		buff.append(",");
		buff.append(temp9);
		buff.append(",");
		buff.append(locationType != null ? locationType.name() : "");
		buff.append(",");
		if (latitude != null) buff.append(latitude);
		buff.append(",");
		if (logitude != null) buff.append(logitude);
		buff.append(",");
		if (radius != null) buff.append(radius);
		buff.append(",");
		String hoursToken = "";
		if (hours != null && hours.length > 0) {
			StringBuffer hourBuff = new StringBuffer();
			for (Integer hour : hours) {
				hourBuff.append(hour);
				hourBuff.append("|");
			}
			// Drops the trailing "|", so hours {9, 18} become "9|18"; a null or empty array leaves
			// the field empty.
			hoursToken = hourBuff.substring(0, hourBuff.length() - 1);
		}
		buff.append(hoursToken);
		buff.append(",");
		String daysToken = "";
		if (dayOfWeeks != null && dayOfWeeks.length > 0) {
			StringBuffer dayBuff = new StringBuffer();
			for (WeekDay day : dayOfWeeks) {
				dayBuff.append(day.name());
				dayBuff.append("|");
			}
			daysToken = dayBuff.substring(0, dayBuff.length() - 1);
		}
		buff.append(daysToken);
		buff.append(",");
		if (temp15 != null) buff.append(temp15);
		return buff.toString();
	}
	
	/**
	 * ユーザ属性を取り出す
	 */
	private Map<String, String> parseUserInfo(JSONObject jsonObj) {
		// Keys missing from the JSON are skipped; a key whose value can't be read is logged and
		// left out, so the map may be partial or empty.
		Map<String, String> map = new HashMap<String, String>();
		for (String key : LOG_KEYS) {
			if (jsonObj.has(key) == false) continue;
			try {
				map.put(key, jsonObj.getString(key));
			} catch (JSONException e) {
				Logger.error(LOG_TAG, e);
			}
		}
		return map;
	}

	/**
	 * ユーザ属性を更新する
	 * 
	 * @param info	更新内容
	 * @param listener 処理コールバック
	 */
	public void updateUserInfo(UserInfo info, final NttO2oRegist.PutUserInfoResultListener listener) {
		// A new task is created on every call because an AsyncTask instance can be executed only
		// once.
		new PutUserInfoTask(info, listener).execute();
	}

	/**
	 * ユーザ属性更新タスク
	 */
	private class PutUserInfoTask extends AsyncTask<Integer, Void, Boolean> {
		private UserInfo info;
		private NttO2oRegist.PutUserInfoResultListener listener;
		private String errorCode;
		private String errorMessage;
		private Throwable e = null;

		public PutUserInfoTask(UserInfo info, final NttO2oRegist.PutUserInfoResultListener listener) {
			this.info = info;
			this.listener = listener;
		}

		@Override
		protected Boolean doInBackground(Integer... arg0) {
			return sendUserInfo(arg0);
		}

		protected Boolean sendUserInfo(Integer... arg0) {
			// 日時取得
			String yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
			// Only non-null attributes are added to the common parameters, so the server receives
			// just the fields that were set.
			Map<String, String> map = Servers.getCommonParams(context);
			map.put("upd", yyyyMMddHHmmss);
			if (info.Gender != null) map.put("Gender", String.valueOf(info.Gender));
			if (info.Yob != null) map.put("Yob", String.valueOf(info.Yob));
			if (info.Mob != null) map.put("Mob", String.valueOf(info.Mob));
			if (info.Dob != null) map.put("Dob", String.valueOf(info.Dob));
			if (info.Area != null) map.put("Area", String.valueOf(info.Area));
			if (info.Temp1 != null) map.put("Temp1", info.Temp1);
			if (info.Temp2 != null) map.put("Temp2", info.Temp2);
			if (info.Temp3 != null) map.put("Temp3", info.Temp3);
			if (info.Temp4 != null) map.put("Temp4", info.Temp4);
			if (info.Temp5 != null) map.put("Temp5", info.Temp5);
			try {
				Logger.debug(LOG_TAG, "属性情報更新URL：" + Servers.PUT_USER_INFO_URL, context, Logger.getLogBroadcastAction(context));
				String json = HttpUtil.postForm(
						new HttpPost(Servers.PUT_USER_INFO_URL),
						map);
				Logger.debug(LOG_TAG, "属性情報更新JSON：" + json, context, Logger.getLogBroadcastAction(context));
				if (json != null) {
					JSONObject jsonObj = new JSONObject(json);
					// Success only when "result" is exactly "ok". A missing "result" throws
					// JSONException, which the catch below turns into a failure with empty code
					// and message. optString yields "" when errCode or errMessage is absent.
					if (jsonObj.getString("result").equals("ok")) {
						return true;
					} else {
						errorCode = jsonObj.optString("errCode");
						errorMessage = jsonObj.optString("errMessage");
					}
				} else {
					// A null response is marked by the message "result = null", which lets
					// listeners tell it apart from a thrown exception.
					errorCode = "";
					errorMessage = "result = null";
				}
			} catch (Exception e) {
				Logger.error(LOG_TAG, e);
				// The exception is kept so that onFailed can receive it on the UI thread.
				this.e = e;
				errorCode = "";
				errorMessage = "";
			}
			return false;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so onStart always precedes onSuccess or
			// onFailed.
			if (listener != null) listener.onStart();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			notifyResult(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Called from onPostExecute on the UI thread, using the error fields set in the background
		 * method.
		 */
		protected void notifyResult(Boolean result) {
			if (result) {
				if (listener != null) listener.onSuccess();
			} else {
				if (listener != null) listener.onFailed(errorCode, errorMessage, e);
			}
		}
	}

	/**
	 * ログを追加する
	 */
	public static int addKpi(Context context, KpiRecord kpi) {
		Logger.debug(LOG_TAG, "addKPI:" + kpi.code + "," + kpi.logData + "," + kpi.ppData);

		SQLiteDatabase db = null;
		LogDbHelper helper = new LogDbHelper(context);

		int result = -1;

		// Up to five attempts, 100 ms apart. Each attempt opens the database with its key, inserts
		// inside a transaction and closes it. Exceptions are swallowed, so the method returns 0 on
		// success and -1 if all five attempts fail.
		for (int i = 0; i < 5; i++) {
			try {
				db = helper.getWritableDatabase(NttO2oUtil.getDatabaseKey(context));
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("EventTime", kpi.eventTime);
				values.put("Code", kpi.code);
				values.put("LogData", kpi.logData);
				values.put("PpData", kpi.ppData);
				// Each server's sent flag starts at 0; markServerSent sets it to 1.
				values.put("ServerUrl0", 0); // 未送信状態
				values.put("ServerUrl1", 0); // 未送信状態
				values.put("ServerUrl2", 0); // 未送信状態
				// insert returns the new row id, or -1 on failure, so only a real row commits the
				// transaction.
				if (db.insert("kpi_table", null, values) > 0) {
					db.setTransactionSuccessful();
					result = 0;
				}
			} catch (Exception e) {
			}

			// endTransaction commits only if setTransactionSuccessful was called; otherwise the
			// insert is rolled back before the retry.
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}

			if (result == 0) break;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Logger.error(LOG_TAG, e);
			}
		}

		return result;
	}
	
	public static void markServerSent(Context context, int serverNum) {
		SQLiteDatabase db = null;
		LogDbHelper helper = new LogDbHelper(context);

		int result = -1;

		for (int i = 0; i < 5; i++) {
			try {
				db = helper.getWritableDatabase(NttO2oUtil.getDatabaseKey(context));
				db.beginTransaction();
				
				ContentValues values = new ContentValues();
				// The column name is built from serverNum, matching the ServerUrl0 to ServerUrl2
				// columns written by addKpi.
				values.put("ServerUrl" + serverNum, 1);
				// With a null where clause this sets the flag on every row. On an empty table
				// update returns 0, so all five attempts run; no result is returned.
				if (db.update("kpi_table", values, null, null) > 0) {
					db.setTransactionSuccessful();
					result = 0;
				}
			} catch (Exception e) {
			}

			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}

			if (result == 0) break;
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignored) {
			}
		}
	}		

	public static void updateRecordLocation(Context context,
			long eventTime, double latitude, double longitude) {

		SQLiteDatabase db = null;
		Cursor cursor = null;
		LogDbHelper helper = new LogDbHelper(context);

		try {
			db = helper.getWritableDatabase(NttO2oUtil.getDatabaseKey(context));
			db.beginTransaction();
			
			// EventTime holds seconds since the epoch, as written by addLog, so this matches
			// records stored within the same second.
			cursor = db.rawQuery("select * from kpi_table where EventTime='" + eventTime + "';", null);
			
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				String ppData = cursor.getString(cursor.getColumnIndex("PpData"));
				// The limit of -1 keeps trailing empty fields, so a line ending in an empty temp15
				// still splits into 12 tokens.
				String[] datas = ppData.split(",", -1);
				// 位置情報を上書き
				if (datas != null && datas.length == 12) {
					datas[6] = String.valueOf(latitude);
					datas[7] = String.valueOf(longitude);

					StringBuffer buff = new StringBuffer();
					for (String token : datas) {
						buff.append(token);
						buff.append(",");
					}
					if (buff != null && buff.length() > 0) {
						ppData = buff.substring(0, buff.length() - 1);
					}
				}
				// The cursor is closed before the update; the check below skips a second close.
				cursor.close();
				
				ContentValues values = new ContentValues();
				values.put("PpData", ppData);
				if (db.update("kpi_table", values,
						"EventTime='" + eventTime + "'", null) > 0) {
					// Commits only if at least one row was updated; otherwise endTransaction rolls
					// back.
					db.setTransactionSuccessful();
				}
			}
		} catch (Exception e) {
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		if (db != null && db.inTransaction()) {
			db.endTransaction();
		}
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * ユーザー情報を取得する
	 * 
	 * @param listener 処理コールバック
	 */
	public void fetchUserInfo(final NttO2oRegist.GetUserInfoResultListener listener) {
		new GetUserInfoTask(listener).execute();
	}

	/**
	 * ユーザー情報を取得タスク
	 */
	private class GetUserInfoTask extends AsyncTask<Integer, Void, Boolean> {

		private NttO2oRegist.GetUserInfoResultListener listener;
		private Throwable exception = null;
		private Map<String, String> userInfoMap;
		private String errorCode;
		private String errorMessage;

		public GetUserInfoTask(final NttO2oRegist.GetUserInfoResultListener listener) {
			this.listener = listener;
		}

		@Override
		protected Boolean doInBackground(Integer... arg0) {
			return requestUserInfo(arg0);
		}

		protected Boolean requestUserInfo(Integer... arg0) {
			StringBuffer sb = new StringBuffer(Servers.GET_USER_INFO_URL);
			sb.append("?" + Servers.buildQueryString(context));
			// The last update time from preferences is sent as "upd" along with the common query
			// parameters.
			sb.append("&upd=" + AppPrefs.getLastUpdateTime(context));

			// 送信
			try {
				Logger.debug(LOG_TAG, "属性情報取得URL：" + sb.toString(), context, Logger.getLogBroadcastAction(context));
				String json = HttpUtil.execute(new HttpGet(sb.toString()));
				Logger.debug(LOG_TAG, "属性情報取得JSON：" + json, context, Logger.getLogBroadcastAction(context));
				Logger.debug(LOG_TAG, "属性情報取得完了", context, Logger.getLogBroadcastAction(context));
				if (json == null) {
					errorCode = "";
					errorMessage = "result = null";
				} else {
					JSONObject jsonObj = new JSONObject(json);
					// There are three outcomes. "ok" with non-null data parses the first record
					// and succeeds. "ng" fails with the server's error. Anything else, such as
					// "ok" with missing or null data, succeeds with a null map. An empty data
					// array makes getJSONObject(0) throw, which ends as a failure with
					// "JSONException".
					if (jsonObj.getString("result").equals("ok") && jsonObj.isNull("data") == false) {
						JSONArray datas = jsonObj.getJSONArray("data");
						userInfoMap = parseUserInfo(datas.getJSONObject(0));
						return true;
					} else if (jsonObj.getString("result").equals("ng")) {
						errorCode = jsonObj.optString("errCode");
						errorMessage = jsonObj.optString("errMessage");
					} else {
						Logger.debug(LOG_TAG, "データなし", context, Logger.getLogBroadcastAction(context));
						userInfoMap = null;
						return true;
					}
				}
			} catch (JSONException e) {
				Logger.error(LOG_TAG, e);
				exception = e;
				errorCode = "";
				errorMessage = "JSONException";
			} catch (Exception e) {
				Logger.error(LOG_TAG, e);
				exception = e;
				errorCode = "";
				errorMessage = "Exception";
			}

			return false;
		}

		@Override
		protected void onPreExecute() {
			if (listener != null) listener.onStart();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			notifyResult(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void notifyResult(Boolean result) {
			if (result) {
				if (listener != null) {
					listener.onSuccess(userInfoMap);
				}
			} else {
				if (listener != null) {
					listener.onFailed(errorCode, errorMessage, exception);
				}
			}
		}
	}

	public void addLog(
			String tempLogType,
			String eventLogValue1, String eventLogValue2, String eventLogValue3, String eventLogValue4, String eventLogValue5,
			String eventType1, String eventType2, String eventType3, String eventType4, String eventType5,
			String temp6, String temp7, String temp8, String temp9,
			UserLocation.UserLocationType locationType, Double latitude, Double logitude, Integer radius,
			Integer[] hours, WeekDay[] dayOfWeeks, String temp15) {
		// Nothing is recorded while logging is disabled in preferences.
		if (AppPrefs.isLogEnabled(context) == false) return;
		
		KpiRecord kpi = new KpiRecord();
		// Time in whole seconds; for example, 1700000123456 ms becomes "1700000123".
		kpi.eventTime = "" + System.currentTimeMillis() / 1000L;
		kpi.code = tempLogType;
		// Ten fields: five event values, then five event types. Null values appear as "null".
		kpi.logData = String.valueOf(eventLogValue1) + "," +
				eventLogValue2 + "," +
				eventLogValue3 + "," +
				eventLogValue4 + "," +
				eventLogValue5 + "," +
				eventType1 + "," +
				eventType2 + "," +
				eventType3 + "," +
				eventType4 + "," +
				eventType5;
		kpi.ppData = buildLogLine(tempLogType, temp6, temp7, temp8, temp9, locationType, latitude, logitude, radius, hours, dayOfWeeks, temp15);
		addKpi(context, kpi);
	}

	public void applyUserPresets(Map<String,String> logData) {
		try {
			// Referencing the class throws NoClassDefFoundError when the push library is absent at
			// runtime. The method then returns before any entry is processed, including DateTime.
			PPPushManager.class.getName();
		} catch (NoClassDefFoundError ex) {
			Logger.debug("", "Profile Passport SDK not found");
			return;
		}
		
		for (Iterator<Entry<String,String>> it = logData.entrySet().iterator(); it.hasNext(); ) {
			Entry<String,String> entry = it.next();
			Logger.debug(LOG_TAG, "key:" + entry.getKey());
			String key = entry.getKey();
			String value = entry.getValue();
			// DateTime is stored in preferences instead of being sent as a preset.
			if (key.equals("DateTime")) {
				AppPrefs.saveLogDateTime(context, value);
			} else if (key.equals("Gender")) {
				try {
					PPPushManager.setUserPresetValue(context, "1001", value);
				} catch (IllegalArgumentException e) {
					Logger.error(LOG_TAG, e);
				}
			} else if (key.equals("Yob")) {
				try {
					Calendar now = Calendar.getInstance();
					now.setTimeInMillis(System.currentTimeMillis());
					// parseInt's NumberFormatException is an IllegalArgumentException, so a
					// non-numeric year is logged by the catch below.
					int age = now.get(Calendar.YEAR) - Integer.parseInt(value);
					if (age > 0) {

						// Default for ages of 70 or more. For an age of 35 the loop stops at i=3
						// (35 < 40) and gives "A30"; ages 1 to 19 stop at i=1 and give "A10"; an
						// age of 0 or less sets nothing.
						String ageGroup = "A" + AGE_BRACKETS[AGE_BRACKETS.length - 1]; // とりあえず「-1」の項目を設定
						for (int i = 1; i < AGE_BRACKETS.length; i++) {
							if (age < AGE_BRACKETS[i]) {
								ageGroup = "A" + AGE_BRACKETS[i - 1];
								break;
							}
						}
						PPPushManager.setUserPresetValue(context, "1002", ageGroup);
					}
				} catch (IllegalArgumentException e) {
					Logger.error(LOG_TAG, e);
				}
			} else if (key.equals("Mob")) {
				PPPushManager.setUserPresetValue(context, "1003", value);
			} else if (key.equals("Area")) {
				PPPushManager.setUserPresetValue(context, "1004", value);
			} else { // PresetIDマッピング
				try {
					if (PRESET_IDS.containsKey(key)) {
						// Sends only the text before the first ":", so "3:Tokyo" gives "3". A
						// value with no colon, or one starting with a colon, is skipped.
						int index = value.indexOf(":");
						if (index > 0) {
							PPPushManager.setUserPresetValue(context, PRESET_IDS.get(key), value.substring(0, index));
						}
					}
				} catch (Exception e) {
					Logger.error(LOG_TAG, e);
				}
			}
		}
	}	

}
