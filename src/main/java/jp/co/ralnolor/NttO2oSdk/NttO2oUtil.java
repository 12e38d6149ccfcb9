/*
 * Loads the native library, migrates the SDK's own databases to SQLCipher encryption once, and
 * exposes the SDK version. initialize turns the stored SDK version into a number and compares it
 * with 200. Below that, each database that cannot be opened with the key from getDatabaseKey is
 * rebuilt encrypted by rekeyDatabase, and log servers ending with getPh1Api() are reset to the
 * default. The current version is then stored, so the migration does not repeat.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * O2oSDKに共通的に利用されるユーティリティメソッドを提供します。<br>
 * 
 */
public class NttO2oUtil {
	static {
		// The static block runs before any native method in this class can be called.
		System.loadLibrary("NttO2oSdk");
	}

	private static final String SDK_VERSION = "2.0.0";

	static native String decodeString(String str);

	static String getDatabaseKey(Context context) {
		// SQLCipher's native libraries are loaded before the key is fetched.
		SQLiteDatabase.loadLibs(context);
		return getKey(context);
	}

	/**
	 * 動作環境で使用するPH1 APIのURLを取得する。
	 * @return PH1 APIのURL
	 */
	static native String getPh1Api();

	static native String encodeString(String str);

	static native String getKey(Context context);

	/**
	 * 暗号化されていないDBを、指定したキーで暗号化したDBに置き換えます。
	 */
	static void rekeyDatabase(Context context, String dbName, String oldKey) throws IOException
	{
		File file = context.getDatabasePath(dbName);
		if (file.exists()) {
			// sqlcipher_export copies the whole database into the attached temp file under the
			// given key. The schema version is copied across by hand, and then the temp file takes
			// the original's name. If the file does not exist, nothing happens.
			File temp = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());
			SQLiteDatabase existingDB = SQLiteDatabase.openDatabase(file.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);
			existingDB.execSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';",
					temp.getAbsolutePath(),
					oldKey));
			existingDB.execSQL("SELECT sqlcipher_export('encrypted')");
			existingDB.execSQL("DETACH DATABASE encrypted;");

			int version = existingDB.getVersion();
			existingDB.close();

			SQLiteDatabase newDB = SQLiteDatabase.openDatabase(temp.getAbsolutePath(), oldKey, null, SQLiteDatabase.OPEN_READWRITE);
			newDB.setVersion(version);
			newDB.close();

			file.delete();
			temp.renameTo(file);
		}
	}

	public static boolean getPresetFlg(Context context) {
		return AppPrefs.getPresetFlg(context);
	}
	private static void applyLogServers(Context context) {
		String[] logServers = AppPrefs.getLogServers(context);
		// Entries are replaced in place, and indices 0 to 2 are written back through
		// NttO2oKpi.setLogServers.
		if (logServers == null) {
			return;
		}
		String ph1Api = getPh1Api();
		for (int i = 0, logServersLength = logServers.length; i < logServersLength; i++) {
			if (logServers[i] != null
					&& logServers[i].endsWith(ph1Api)) {
				logServers[i] = Servers.DEFAULT_LOG_SERVER;
			}
		}
		NttO2oKpi.setLogServers(context, logServers[0], logServers[1], logServers[2]);
	}

	/**
	 * SDKのバージョン情報を取得します。
	 * 
	 * @return SDKのバージョン
	 */
	public static String getSDKVersion() {
		return SDK_VERSION;
	}


	/**
	 * プリセットフラグを設定します。
	 *
	 * @param context コンテキスト
	 * @param presetFlg プリセットフラグ
	 */
	public static void setPresetFlg(Context context, boolean presetFlg) {
		AppPrefs.setPresetFlg(context, presetFlg);
	}
	
	/**
	 * SDKの初期化を行います。
	 * @param context コンテキスト
	 */
	public static void initialize(Context context) {
		SQLiteDatabase.loadLibs(context);
		Logger.loadEnabledFlag(context);
		String sdkver = AppPrefs.getSdkVersion(context);
		int ver = 100;
		
		if (sdkver != null) {
			// Example: "2.0.0" becomes 200 and skips the migration, while "1.5.0" becomes 150 and
			// runs it. With no stored version, 100 is used, so the migration runs too.
			ver = Integer.parseInt(sdkver.replace(".", ""));
		}
		
		// 旧バージョンからの更新時、開けないSDK独自DBを暗号化DBへ移行する
		if (ver < 200) {
			
			try {
				WifiDbHelper wdb = new WifiDbHelper(context);
				wdb.getWritableDatabase(getDatabaseKey(context));
				wdb.close();
			} catch (Exception e) {
				Logger.error("NttO2oUtil.initialize", e);
				// On failure, the wifi data version is also cleared before the file is rebuilt.
				AppPrefs.setWifiDataVersion(context, null);
				try {
					rekeyDatabase(context, "wifi.db", getDatabaseKey(context));
				} catch (IOException e1) {
					Logger.error("NttO2oUtil.initialize", e1);
				}
			}
			
			try {
				LogDbHelper ldb = new LogDbHelper(context);
				ldb.getWritableDatabase(getDatabaseKey(context));
				ldb.close();
			} catch (Exception e) {
				Logger.error("NttO2oUtil.initialize", e);
				try {
					rekeyDatabase(context, "log.db", getDatabaseKey(context));
				} catch (IOException e1) {
					Logger.error("NttO2oUtil.initialize", e1);
				}
			}
			
			// PH1 APIを指すログサーバのみ既定のサーバへ切り替え、
			// それ以外はユーザの設定値を残す
			applyLogServers(context);
		}

		AppPrefs.setSdkVersion(context, SDK_VERSION);
	}
}
