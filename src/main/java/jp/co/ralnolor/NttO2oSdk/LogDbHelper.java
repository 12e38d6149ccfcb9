package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

class LogDbHelper extends SQLiteOpenHelper {
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "log.db";
	public static final String KPI_TABLE = "kpi_table";
	private static String logTag = "LogDbHelper";

	public LogDbHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase sqLiteDatabase) {
		Logger.verbose(logTag, "onCreate");
		try {
			sqLiteDatabase.execSQL("CREATE TABLE " + KPI_TABLE + "("
					+ "ID integer PRIMARY KEY AUTOINCREMENT,"
					+ "EventTime text,"
					+ "Code text,"
					+ "LogData text,"
					+ "PpData text,"
					+ "ServerUrl0 integer,"
					+ "ServerUrl1 integer,"
					+ "ServerUrl2 integer);");
		} catch (Exception ex) {
			Logger.error(logTag, ex);
		}
	}

	@Override
	public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
		Logger.verbose(logTag, "onUpgrade:" + oldVersion + " to " + newVersion);
	}
}
