/*
 * Sends stored KPI log records from an encrypted SQLite table to each configured log server on a
 * repeating timer, and separately registers an ID with a server through a GET request. One shared
 * instance holds the context, the timer and a sending flag. startSchedule replaces any existing
 * timer and runs SendLogTask at once, then at the interval stored in AppPrefs. Each run posts the
 * rows not yet sent to each server index, marks them sent when the server replies "ok", and
 * deletes rows that are marked sent for all three server columns. registerId reports its result
 * through RegistIDlistener.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

class LogSender {
	static final int SEND_INTERVAL_MS = 24 * 60 * 60 * 1000; // 24時間間隔

	private static String TAG = "LogSender";
	private static LogSender instance;

	private Context context;
	private Timer timer;
	private boolean sending = false;

	private LogSender(Context context) {
		this.context = context;
	}

	/**
	 * Creates the instance lazily on the first call; the context passed on any later call is
	 * ignored.
	 */
	public static LogSender getInstance(Context context) {
		if (instance == null) {
			instance = new LogSender(context);
		}
		return instance;
	}

	public void cancelSchedule() {
		if (timer != null) timer.cancel();
	}
	
	/**
	 * Only stores the value, so a running timer keeps its old period until startSchedule is called
	 * again.
	 */
	public void setSendInterval(long sendIntervalMS) {
		AppPrefs.saveSendInterval(context, sendIntervalMS);
	}

	/**
	 * Blocks the calling thread for up to 10 seconds on the GET. A "result" of "ok" calls
	 * onRegistered. Any other result passes errCode and errMessage to onFailed, as empty strings
	 * when they are absent. A missing "result" key or unparsable text goes to onFailed through the
	 * JSONException catch.
	 */
	public void registerId(Context context, String query, final RegistIDlistener registIDlistener) {
		// REST-APIでサーバに送信
		String fullUrl = Servers.REGIST_ID_URL + query;
		String json = HttpUtil.executeWithTimeout(new HttpGet(fullUrl), 10000);
		Logger.debug(TAG, "ログ送信JSON：" + json);
		if (json != null) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				if (jsonObj != null && jsonObj.get("result").equals("ok")) {
					Logger.debug(TAG, "ログ送信成功");
					if (registIDlistener != null) registIDlistener.onRegistered();
					return;
				} else if (jsonObj != null) {
					Logger.debug(TAG, jsonObj.getString("result"));
					String errorCode = jsonObj.optString("errCode");
					String errorMessage = jsonObj.optString("errMessage");
					if (registIDlistener != null) registIDlistener.onFailed(errorCode, errorMessage, null);
					return;
				}
			} catch (JSONException e) {
				if (registIDlistener != null) registIDlistener.onFailed("", "JSONException", e);
				return;
			}
		} else if (registIDlistener != null) {
			registIDlistener.onFailed("", "JSON=null", null);
		}
	}

	/**
	 * ログの定期送信を開始します。
	 * @return 実行結果（0：成功）
	 */
	public int startSchedule() {
		if (timer != null) timer.cancel();
		timer = new Timer();
		TimerTask timerTask = new SendLogTask();
		// A delay of 0 makes the first send run immediately on the timer thread.
		timer.schedule(timerTask, 0, AppPrefs.getSendInterval(context));
		return 0;
	}

	/**
	 * ログ一括送信
	 *
	 */
	private class SendLogTask extends TimerTask {

		@Override
		public void run() {
			// Locking on the outer instance, together with the sending flag, keeps two runs from
			// sending at the same time.
			synchronized (LogSender.this) {
			Logger.debug(TAG, "ログ送信");
			if (sending) {
				Logger.debug(TAG, "ログ送信中");
				return;
			}
			
			String[] urls = AppPrefs.getLogServerUrls(context);
			if (urls == null) {
				Logger.error(TAG, "送信サーバが設定されていません。");
				return;
			}

			SQLiteDatabase db = null;
			sending = true;

			try {
				LogDbHelper helper = new LogDbHelper(context);
				db = helper.getWritableDatabase(NttO2oUtil.getDatabaseKey(context));

				// ServerUrl毎に送信。送信済み以外のログを読込
				String deviceID = AppPrefs.getDeviceId(context);

				// Index num selects both the URL and the column ServerUrl+num, where '0' marks a
				// row not yet sent to that server.
				for (int num = 0; num < urls.length; num++) {
					Cursor cursor = db.rawQuery("select * from kpi_table where ServerUrl" + num
							+ "='0' order by EventTime;", null);
					if (cursor == null || cursor.getCount() <= 0 || cursor.moveToFirst() == false) {
						if (cursor != null) cursor.close();
						continue;
					}

					StringBuffer buff = new StringBuffer("[");
					StringBuffer ids = new StringBuffer();

					// ログを1件ずつ追加
					do {
						KpiRecord kpi = new KpiRecord();
						kpi.id = cursor.getInt(cursor.getColumnIndex("ID"));
						// Collects the IDs as a comma-separated list, for example "3,7,9", so that
						// only the rows read here are marked sent later.
						ids.append(ids.length() > 0 ? "," : "").append(kpi.id);
						kpi.eventTime = cursor.getString(cursor.getColumnIndex("EventTime"));
						kpi.code = cursor.getString(cursor.getColumnIndex("Code"));
						kpi.logData = cursor.getString(cursor.getColumnIndex("LogData"));
						kpi.ppData = cursor.getString(cursor.getColumnIndex("PpData"));
	
						// Each row becomes one quoted JSON string of the form
						// "EventTime,Code,deviceID,APP_KEY,LogData,PpData".
						StringBuffer param = new StringBuffer();
						param.append(kpi.eventTime);
						param.append(",");
						param.append(kpi.code);
						param.append(",");
						param.append(deviceID);
						param.append(",");
						param.append(AppPrefs.APP_KEY);
						param.append(",");
						param.append(kpi.logData);
						param.append(",");
						param.append(kpi.ppData);
						buff.append(JSONObject.quote(param.toString()));
						buff.append(",");
					} while (cursor.moveToNext());
					cursor.close();
					
					// Removes the trailing comma. The loop ran at least once, so the buffer holds
					// more than "[".
					buff.deleteCharAt(buff.length() - 1);
					buff.append("]");
					Logger.verbose("", buff.toString());
					
					// 送信
					String url = urls[num];
					if (HttpUtil.isEmpty(url)) {
						Logger.debug(TAG, "[" + num + "]URL未設定");
						// 送信済みを設定
						ContentValues values = new ContentValues();
						// When this index has no URL, every row is marked sent for it so the
						// cleanup delete below can still remove those rows.
						values.put("ServerUrl" + num, 1);
						db.update("kpi_table", values, null, null);
						continue;
					} 
					String json = buff.toString();
					Map<String, String> params = Servers.getCommonParams(context);					
					params.put("LogData", json);
					String result = HttpUtil.postForm(new HttpPost(url), params);
					Logger.debug(TAG, "[" + num + "]ログ送信URL：" + url);
					Logger.debug(TAG, "[" + num + "]ログ送信JSON：" + result);

					// With no reply, the rows stay at '0' and are retried on the next run.
					if (result == null) continue;

					JSONObject jsonObj = new JSONObject(result);
					if (jsonObj != null && jsonObj.get("result").equals("ok")) {
						Logger.debug(TAG, "[" + num + "]ログ送信成功");
						// 送信済みを設定
						ContentValues values = new ContentValues();
						values.put("ServerUrl" + num, 1);
						db.update("kpi_table", values, "ID in (" + ids + ")", null);
					} else if (jsonObj != null) {
						Logger.debug(TAG, jsonObj.getString("result"));
					}
				}

				// すべて送信済みのテーブルをクリアする
				db.delete("kpi_table", "ServerUrl0='1' and ServerUrl1='1' and ServerUrl2='1'", (String[]) null);

			} catch (Exception e) {
				Logger.error(TAG, e);
			}
			// Runs after the catch, so the database is closed even when a send throws.
			if (db != null && db.isOpen()) {
				db.close();
			}

			sending = false;
			// 未送信ログが無くなったらタイマー停止
			if (AppPrefs.hasUnsentLogs(context) == false && timer != null) {
				timer.cancel();
			}
			}
		}
	}

	public interface RegistIDlistener {
		public void onRegistered();

		public void onFailed(String errCode, String errMessage, Throwable e);
	}
}
