/*
 * Opens the wifi.db database through SQLCipher's SQLiteOpenHelper and creates two tables on first
 * use. apid_table holds one row per ID with NTTShopID, Longitude, Latitude, SSID, WifiSec,
 * WifiPass, BSSID and Priority. message_table pairs a message ID with an integer curDate. Each
 * CREATE runs in its own try, so a failure on the first table still lets the second be created,
 * and the error is only logged.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

class WifiDbHelper extends SQLiteOpenHelper {
	// 最初にテーブルを作った時と同じバージョンであること
	public static final int DATABASE_VERSION = 1;
	// Database Name
	public static final String DATABASE_NAME = "wifi.db";
	// Table Name
	public static final String APID_TABLE = "apid_table";
	public static final String MESSAGE_TABLE = "message_table";
	private static String logTag = "DataOpenHelper";

	public WifiDbHelper(final Context context) {

		// A null cursor factory means the library's default cursors are used.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

  @Override
  public void onCreate(final SQLiteDatabase sqLiteDatabase) {
    Logger.verbose(logTag, "onCreate");
    // Next: if you alter any of the following table creates then make sure you add a {@link onUpgrade} block
    try {
      sqLiteDatabase
          .execSQL("CREATE TABLE " + APID_TABLE + "("
              + "ID integer PRIMARY KEY,"
              + "NTTShopID text ,"
              + "Longitude real,"
              + "Latitude real,"
              + "SSID text ,"
              + "WifiSec integer,"
              + "WifiPass text ,"
              + "BSSID text ,"
              + "Priority integer);");

    } catch (Exception ex) {
      Logger.error(logTag, ex);
    }
    try {
      sqLiteDatabase
          .execSQL("CREATE TABLE " + MESSAGE_TABLE + "("
              + "ID integer PRIMARY KEY,"
              + "curDate integer);");
      
     
    } catch (Exception ex) {
      Logger.error(logTag, ex);
    }
  }

  @Override
  public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
    Logger.verbose(logTag, "onUpgrade:" + oldVersion + " to " + newVersion);
    try {
      sqLiteDatabase.beginTransaction();
      if (newVersion == 1 && oldVersion == 1) {
        upgradeFromVersionOne(sqLiteDatabase);
      }
    } catch (Exception err) {
      sqLiteDatabase.endTransaction();

    }
    sqLiteDatabase.setTransactionSuccessful();
    sqLiteDatabase.endTransaction();
  }

	private void upgradeFromVersionOne(SQLiteDatabase mDb) {
	}

}
