/*
 * Stores, per shop ID, the time a message was last received, in the encrypted SQLite table
 * message_table with columns ID and curDate in epoch milliseconds. setCurDate writes the time,
 * getCurDate reads it back only while it is within the retention window from AppPrefs, and
 * deleteOldMessages purges rows well past that window. Each method opens its own connection with
 * the key from NttO2oUtil.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * メッセージの受信履歴を扱うクラス
 */
class MessageHistoryManager
{
	private static String TAG = "MessageHistoryManager";
	/**
	 * Grace margin added only to the deletion cutoff, not to the read cutoff in getCurDate.
	 */
	private static final long ONE_HOUR_MILLIS = (long) 3600000;

	/**
	 * 有効期間を過ぎたレコードをmessage_tableから物理削除する
	 * 
	 * @param context   コンテキスト
	 * 
	 * @return 0 : 成功、負の値 : 失敗
	 */
    public static int
	deleteOldMessages(Context context)
	{
		long curDate = System.currentTimeMillis();

		// 有効期間に1時間を加えた時刻より前のレコードを対象とする
		long threshold = curDate - (AppPrefs.getMessageRetentionMinutes(context) * 60L * 1000L + ONE_HOUR_MILLIS);

		WifiDbHelper helper = new WifiDbHelper(context);

		int ret = 0;

		SQLiteDatabase db = null;

		try
		{
			db = helper.getWritableDatabase(NttO2oUtil.getDatabaseKey(context));

			db.beginTransaction();

			db.delete("message_table", "curDate<?", new String[] { String.valueOf(threshold) });

			db.setTransactionSuccessful();
		}
		catch (SQLiteException | net.sqlcipher.database.SQLiteException e)
		{
			Logger.error(TAG, e);

			// Callers can tell a database error (-2) from an IllegalStateException (-1).
			ret = -2;
		}
		catch (IllegalStateException e)
		{
			Logger.error(TAG, e);

			ret = -1;
		}

		// トランザクション中であれば終了してから閉じる
		if ((db != null) && db.inTransaction())
		{
			// Commits if setTransactionSuccessful ran, otherwise rolls the delete back.
			db.endTransaction();

			if ((db != null) && db.isOpen())
			{
				db.close();
			}
		}

		// Covers failures that happened before a transaction was open.
		if ((ret < 0) && (db != null) && db.isOpen())
		{
			db.close();
		}

		return ret;
	}

	/**
	 * 指定の店舗IDについて、有効期間内に記録されたレコードの日時を取得する
	 * 
	 * @param context   コンテキスト
	 * @param sid       店舗ID
	 * 
	 * @return レコードの日時。レコードが存在しない場合や失敗した場合は-1
	 */
	public static long
	getCurDate(Context context, int sid)
	{
		Logger.verbose(TAG, "getDatefromID");

		WifiDbHelper helper = new WifiDbHelper(context);

		long date = -1;

		// Up to five attempts, 100 ms apart; if every attempt fails, date stays -1.
		int retryMax = 5;
		int retry = 0;

		SQLiteDatabase db = null;

		while (true)
		{
			try
			{
				db = helper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));

				long curDate = System.currentTimeMillis();

				// Same cutoff as deleteOldMessages but without the one-hour margin.
				long threshold = curDate - (AppPrefs.getMessageRetentionMinutes(context) * 60L * 1000L);

				String sql = "select * from message_table where ID='" + sid + "' and curDate>=" + threshold + ";";

				Cursor cursor = db.rawQuery(sql, null);

				// Only the first matching row is read; no row leaves date at -1.
				if (cursor.moveToFirst())
				{
					date = cursor.getLong(cursor.getColumnIndex("curDate"));

					Logger.verbose(TAG, "curDate=" + date);
				}

				cursor.close();

				db.close();

				break;
			}
			catch (Exception e)
			{
				Logger.error(TAG, e);

				if ((db != null) && db.isOpen())
				{
					db.close();
				}

				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e1)
				{
					Logger.error(TAG, e1);
				}

				Logger.verbose(TAG, "Retry:" + retry);

				retry += 1;

				if (retry >= retryMax)
				{
					break;
				}
				else
				{
					continue;
				}
			}
		}

		Logger.verbose(TAG, "ID=" + sid + ", curDate=" + date);

		return date;
	}

	/**
	 * 指定の店舗IDの受信日時を保存する（レコードが無ければ追加する）
	 *
	 * @param context  コンテキスト
	 * @param id       店舗ID
	 * @param curDate  受信日時
	 */
	public static void
	setCurDate(Context context, int id, long curDate)
	{
		WifiDbHelper helper = new WifiDbHelper(context);

		ContentValues values = new ContentValues();

		values.put("ID", id);
		values.put("curDate", curDate);

		Logger.verbose(TAG, "setCurDate");

		Logger.verbose(TAG, "shopId=" + id + ", curDate=" + curDate);

		SQLiteDatabase db = null;

		try
		{
			db = helper.getWritableDatabase(NttO2oUtil.getDatabaseKey(context));

			db.beginTransaction();

			// update returns the number of rows changed, so 0 means this ID has no row yet.
			long ret = db.update("message_table", values, "ID=?", new String[]{String.valueOf(id)});

			Logger.verbose(TAG, "update:" + ret);

			// 更新対象が無ければ新規に追加する
			if (ret < 1)
			{
				// insert returns the new row ID or -1; either way the result is only logged.
				ret = db.insert("message_table", null, values);

				Logger.verbose(TAG, "insert:" + ret);
			}

			db.setTransactionSuccessful();
		}
		catch (SQLiteException | net.sqlcipher.database.SQLiteException e)
		{
			Logger.error(TAG, e);
		}
		catch (IllegalStateException e)
		{
			Logger.error(TAG, e);
		}

		// Errors are logged and swallowed, so the caller is never told whether the write
		// succeeded.
		if ((db != null) && db.inTransaction())
		{
			db.endTransaction();
		}

		if ((db != null) && db.isOpen())
		{
			db.close();
		}
	}
}
