/*
 * Reads and clears rows of apid_table in an encrypted SQLCipher database, which it opens through
 * WifiDbHelper with the key from NttO2oUtil.getDatabaseKey, and maps each row to an ApidInfo. The
 * static lookups run on the caller's thread. They build SQL by concatenation through escapeSql and
 * retry up to five times, with a 100 ms pause, whenever anything throws. An instance instead runs
 * one background task at a time: startDbLoad runs a statement the caller supplies, and
 * startLocationLookup builds one from a mode and a value. Both tasks fill the shared apidList and
 * hand arrays to a listener on the UI thread. The shared loading flag blocks a new start until the
 * running task finishes or is cancelled.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;
import jp.co.ralnolor.NttO2oSdk.data.LocationInfo;

import net.sqlcipher.database.SQLiteDatabase;

class ShopDataManager {

    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_THREE = 3;

    private static String TAG = "ShopDataManager";
    /**
     * Used to open the database and to reach the Wi-Fi service, both from the calling thread and
     * from the background tasks.
     */
    private Context context;
    /**
     * Raw SQL that startDbLoad stores and ApidLoadTask runs; LocationLookupTask builds its own
     * local query instead.
     */
    private String sqlQuery;
    /**
     * Receives the ApidLoadTask outcome on the UI thread; it is replaced only when startDbLoad
     * actually starts a task.
     */
    private NttO2oMgrApid.DBResultListner dbListener;
    /**
     * Receives the LocationLookupTask outcome on the UI thread; it is replaced only when
     * startLocationLookup actually starts a task.
     */
    private NttO2oMgrApid.LocationResultListner locationListener;
    /**
     * Scratch list shared by both tasks. It is filled on the background thread, read in
     * onPostExecute and cleared at the start of each query attempt, and it is created lazily on
     * first use.
     */
    private ArrayList<ApidInfo> apidList = null;

    /**
     * Latest task of each kind, kept so cancel can reach it. These fields are never reset to null,
     * so cancel may reach a finished task, where AsyncTask.cancel has no effect.
     */
    private ApidLoadTask dbTask = null;
    private LocationLookupTask locationTask = null;
    /**
     * True from a successful start call until that task's onPostExecute or onCancelled. Both task
     * kinds share it, so one instance runs at most one lookup or load at a time.
     */
    private boolean loading = false;

    public ShopDataManager(Context context) {
        this.context = context;
    }

    /**
     * Returns the ID of the first row whose NTTShopID equals id, or -1 when no row matches or
     * every attempt fails. Each attempt opens a readable database and closes it before the break.
     * On an exception the database is closed if still open, the thread sleeps 100 ms and the loop
     * tries again.
     */
    public static int getIdByNttShopId(Context context, String id) {
        Logger.verbose(TAG, "getIdfromNTTId");
        WifiDbHelper helper = new WifiDbHelper(context);
        SQLiteDatabase db = null;
        int locallID = -1;

        // Every static lookup here uses this retry shape: at most five attempts, the first success
        // breaks out, and a failure on the fifth attempt falls through to the return.
        for (int i = 0; i < 5; i++) {
            try {
                db = helper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
                // escapeSql doubles single quotes so the value stays inside the quoted literal; an
                // id of a'b becomes 'a''b'.
                String sql = "select ID from apid_table where NTTShopID='" + escapeSql(id) + "';";
                Cursor cur = db.rawQuery(sql, null);
                if (cur.moveToFirst()) {
                    locallID = cur.getInt(0);
                }
                cur.close();
                db.close();

                break;
            } catch (Exception ex) {
                Logger.error(TAG, ex);

                if (db != null) {
                    if (db.isOpen()) {
                        db.close();
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                }

                Logger.verbose(TAG, "Retry:" + i);
            }
        }

        return locallID;
    }

    /**
     * Copies the cursor's current row into a new ApidInfo by column name, without moving the
     * cursor. If a read throws, the error is logged and the partly filled object is still
     * returned, so callers always get a non-null instance. Both background tasks call this once
     * per row.
     */
    public static ApidInfo toApidInfo(Cursor c) {

        ApidInfo info = new ApidInfo();

        try {
            info.ID = c.getInt(c.getColumnIndex("ID"));
            info.NTTShopID = c.getString(c.getColumnIndex("NTTShopID"));
            info.Longitude = c.getDouble(c.getColumnIndex("Longitude"));
            info.Latitude = c.getDouble(c.getColumnIndex("Latitude"));
            info.SSID = c.getString(c.getColumnIndex("SSID"));
            info.WifiSec = c.getInt(c.getColumnIndex("WifiSec"));
            info.WifiPass = c.getString(c.getColumnIndex("WifiPass"));
            info.BSSID = c.getString(c.getColumnIndex("BSSID"));
            info.Priority = c.getInt(c.getColumnIndex("Priority"));
        } catch (Exception ex1) {
            Logger.error(TAG, ex1);
        }

        return info;
    }

    /**
     * Keeps only the coordinates of a row; the location lookup reports these to its listener
     * instead of full ApidInfo records.
     */
    private LocationInfo toLocationInfo(ApidInfo apidInfo) {
        LocationInfo loc = new LocationInfo();
        loc.latitude = apidInfo.Latitude;
        loc.longitude = apidInfo.Longitude;

        return loc;
    }

    /**
     * Loads every row of apid_table, in the order the database returns them, into an array sized
     * from the cursor count. An empty table gives a zero-length array, and the result is null only
     * if no attempt reached the query.
     */
    public static ApidInfo[] getApidShopList(Context context) {

        Logger.verbose(TAG, "getApidShopList");
        WifiDbHelper helper = new WifiDbHelper(context);

        SQLiteDatabase db = null;
        ApidInfo[] list = null;

        for (int i = 0; i < 5; i++) {
            try {
                db = helper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
                String sql = "select * from apid_table;";

                Cursor cur = db.rawQuery(sql, null);
                // The array is sized before iteration and the loop advances one row per slot, so
                // slot j holds the j-th cursor row.
                list = new ApidInfo[cur.getCount()];

                // moveToFirst is false on an empty result, which leaves a zero-length array rather
                // than null.
                if (cur.moveToFirst()) {
                    for (int j = 0; j < cur.getCount(); j++) {

                        list[j] = new ApidInfo();
                        list[j].ID = cur.getInt(cur.getColumnIndex("ID"));
                        list[j].NTTShopID = cur.getString(cur
                                .getColumnIndex("NTTShopID"));
                        list[j].Latitude = cur.getDouble(cur.getColumnIndex("Latitude"));
                        list[j].Longitude = cur.getDouble(cur
                                .getColumnIndex("Longitude"));
                        list[j].BSSID = cur.getString(cur.getColumnIndex("BSSID"));
                        list[j].SSID = cur.getString(cur.getColumnIndex("SSID"));
                        list[j].WifiSec = cur.getInt(cur.getColumnIndex("WifiSec"));
                        list[j].WifiPass = cur.getString(cur
                                .getColumnIndex("WifiPass"));
                        list[j].Priority = cur.getInt(cur.getColumnIndex("Priority"));

                        cur.moveToNext();
                    }
                }
                cur.close();

                db.close();
                break;
            } catch (Exception ex) {
                Logger.error(TAG, ex);

                if (db != null) {
                    if (db.isOpen()) {
                        db.close();
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                }

                Logger.verbose(TAG, "Retry:" + i);
            }

        }

        return list;
    }

    /**
     * Works like getIdByNttShopId but matches on BSSID. It returns -1 when nothing matches, and
     * the ID of the first row returned when several rows share the BSSID.
     */
    public static int getIdByBssid(Context context, String bssid) {
        Logger.verbose(TAG, "getIdfromNTTId");
        WifiDbHelper helper = new WifiDbHelper(context);
        SQLiteDatabase db = null;
        int locallID = -1;

        for (int i = 0; i < 5; i++) {
            try {
                db = helper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
                String sql = "select ID from apid_table where BSSID='" + escapeSql(bssid) + "';";
                Cursor cur = db.rawQuery(sql, null);
                if (cur.moveToFirst()) {
                    locallID = cur.getInt(0);
                }
                cur.close();
                db.close();

                break;
            } catch (Exception ex) {
                Logger.error(TAG, ex);

                if (db != null) {
                    if (db.isOpen()) {
                        db.close();
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                }

                Logger.verbose(TAG, "Retry:" + i);
            }
        }

        return locallID;
    }

    /**
     * Doubles every single quote so the value can sit inside a single-quoted SQL literal; a'b
     * becomes a''b. A null input throws NullPointerException, which the static lookups catch and
     * retry like any other failure.
     */
    static String escapeSql(String input) {
        return input.replace("'", "''");
    }

    /**
     * Loads the rows whose SSID is not among the SSIDs stored by AppPrefs.getSsidList, ordered by
     * ascending Priority. With no stored SSIDs it loads every row in that order. The stored list
     * is read again on each attempt.
     */
    public static ApidInfo[] getApidListExcludingSsids(Context context) {

        WifiDbHelper helper = new WifiDbHelper(context);

        SQLiteDatabase db = null;
        ApidInfo[] list = null;

        for (int i = 0; i < 5; i++) {
            try {
                db = helper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));

                ArrayList<String> sl = AppPrefs.getSsidList(context);
                StringBuffer sb = new StringBuffer();

                if (sl != null && sl.size() > 0) {
                    StringBuffer ss = new StringBuffer();
                    ss.append(" where SSID not in (");

                    // A comma follows each quoted SSID and the substring below drops the last one,
                    // so stored SSIDs a and b yield " where SSID not in ('a','b')".
                    for (int k = 0; k < sl.size(); k++) {
                        ss.append("'" + escapeSql(sl.get(k)) + "'");
                        ss.append(",");
                    }

                    sb.append(ss.substring(0, ss.length() - 1));
                    sb.append(")");
                }

                // sb.append returns the buffer itself, so the order clause lands after any where
                // clause. With no stored SSIDs the statement is "select * from apid_table order by
                // Priority asc;".
                String sql = "select * from apid_table" + sb.append(" order by Priority asc") + ";";
                Cursor cur = db.rawQuery(sql, null);
                list = new ApidInfo[cur.getCount()];

                if (cur.moveToFirst()) {
                    for (int j = 0; j < cur.getCount(); j++) {
                        list[j] = new ApidInfo();
                        list[j].ID = cur.getInt(cur.getColumnIndex("ID"));
                        list[j].NTTShopID = cur.getString(cur
                                .getColumnIndex("NTTShopID"));
                        list[j].Latitude = cur.getDouble(cur.getColumnIndex("Latitude"));
                        list[j].Longitude = cur.getDouble(cur
                                .getColumnIndex("Longitude"));
                        list[j].BSSID = cur.getString(cur.getColumnIndex("BSSID"));
                        list[j].SSID = cur.getString(cur.getColumnIndex("SSID"));
                        list[j].WifiSec = cur.getInt(cur.getColumnIndex("WifiSec"));
                        list[j].WifiPass = cur.getString(cur
                                .getColumnIndex("WifiPass"));
                        list[j].Priority = cur.getInt(cur.getColumnIndex("Priority"));

                        cur.moveToNext();
                    }
                }
                cur.close();

                db.close();
                break;
            } catch (Exception ex) {
                Logger.error(TAG, ex);

                if (db != null) {
                    if (db.isOpen()) {
                        db.close();
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                }

                Logger.verbose(TAG, "Retry:" + i);
            }
        }

        return list;
    }

    /**
     * Loads the rows whose SSID is among those stored by AppPrefs.getSsidList, ordered by
     * ascending Priority. Unlike getApidListExcludingSsids, a null or empty stored list closes the
     * database and returns null at once, with no query and no retry.
     */
    public static ApidInfo[] getApidListInScannedSsids(Context context) {
        WifiDbHelper helper = new WifiDbHelper(context);

        SQLiteDatabase db = null;
        ApidInfo[] list = null;

        for (int i = 0; i < 5; i++) {
            try {
                db = helper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));

                ArrayList<String> sl = AppPrefs.getSsidList(context);
                StringBuffer sb = new StringBuffer();

                if (sl != null && sl.size() > 0) {
                    StringBuffer ss = new StringBuffer();
                    ss.append(" where SSID in (");

                    // Builds the same comma-separated quoted list as getApidListExcludingSsids,
                    // but with "in" instead of "not in".
                    for (int k = 0; k < sl.size(); k++) {
                        ss.append("'" + escapeSql(sl.get(k)) + "'");
                        ss.append(",");
                    }

                    sb.append(ss.substring(0, ss.length() - 1));
                    sb.append(")");

                    String sql = "select * from apid_table" + sb.append(" order by Priority asc") + ";";
                    Cursor cur = db.rawQuery(sql, null);

                    list = new ApidInfo[cur.getCount()];

                    if (cur.moveToFirst()) {
                        for (int j = 0; j < cur.getCount(); j++) {

                            list[j] = new ApidInfo();
                            list[j].ID = cur.getInt(cur.getColumnIndex("ID"));
                            list[j].NTTShopID = cur.getString(cur
                                    .getColumnIndex("NTTShopID"));
                            list[j].Latitude = cur.getDouble(cur
                                    .getColumnIndex("Latitude"));
                            list[j].Longitude = cur.getDouble(cur
                                    .getColumnIndex("Longitude"));
                            list[j].BSSID = cur.getString(cur.getColumnIndex("BSSID"));
                            list[j].SSID = cur.getString(cur.getColumnIndex("SSID"));
                            list[j].WifiSec = cur.getInt(cur.getColumnIndex("WifiSec"));
                            list[j].WifiPass = cur.getString(cur
                                    .getColumnIndex("WifiPass"));
                            list[j].Priority = cur.getInt(cur
                                    .getColumnIndex("Priority"));

                            cur.moveToNext();
                        }
                    }

                    cur.close();
                } else {
                    db.close();
                    return null;
                }

                // Reached only after the query has run and its cursor has been closed; the break
                // then ends the retry loop.
                db.close();

                break;
            } catch (Exception ex) {
                Logger.error(TAG, ex);

                if (db != null) {
                    if (db.isOpen()) {
                        db.close();
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                }

                Logger.verbose(TAG, "Retry:" + i);
            }
        }

        return list;
    }

    /**
     * Loads every row whose NTTShopID equals id. Zero matches give an empty array; getBestApid
     * picks one row from this result.
     */
    public static ApidInfo[] getApidListByNttShopId(Context context, String id) {

        Logger.verbose(TAG, "getApidListFromApid");
        WifiDbHelper helper = new WifiDbHelper(context);

        SQLiteDatabase db = null;
        ApidInfo[] list = null;

        for (int i = 0; i < 5; i++) {
            try {
                db = helper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
                String sql = "select * from apid_table where NTTShopID='" + escapeSql(id) + "';";
                Cursor cur = db.rawQuery(sql, null);
                list = new ApidInfo[cur.getCount()];

                if (cur.moveToFirst()) {
                    for (int j = 0; j < cur.getCount(); j++) {

                        list[j] = new ApidInfo();
                        list[j].ID = cur.getInt(cur.getColumnIndex("ID"));
                        list[j].NTTShopID = cur.getString(cur
                                .getColumnIndex("NTTShopID"));
                        list[j].Latitude = cur.getDouble(cur.getColumnIndex("Latitude"));
                        list[j].Longitude = cur.getDouble(cur
                                .getColumnIndex("Longitude"));
                        list[j].BSSID = cur.getString(cur.getColumnIndex("BSSID"));
                        list[j].SSID = cur.getString(cur.getColumnIndex("SSID"));
                        list[j].WifiSec = cur.getInt(cur.getColumnIndex("WifiSec"));
                        list[j].WifiPass = cur.getString(cur
                                .getColumnIndex("WifiPass"));
                        list[j].Priority = cur.getInt(cur.getColumnIndex("Priority"));

                        cur.moveToNext();
                    }
                }

                cur.close();

                db.close();

                break;
            } catch (Exception ex) {
                Logger.error(TAG, ex);

                if (db != null) {
                    if (db.isOpen()) {
                        db.close();
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                }

                Logger.verbose(TAG, "Retry:" + i);
            }
        }

        return list;
    }

    /**
     * Requests a Wi-Fi scan and returns whatever scan results WifiManager holds at that moment.
     * startScan only asks for a scan, so the list can come from an earlier one. A null result is
     * logged and returned as null, which buildScanQuery treats as no match.
     */
    private List<ScanResult> scanWifi() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        wifi.startScan();
        List<ScanResult> list = wifi.getScanResults();

        if (list == null) {
            Logger.verbose(TAG, "NO SSID");
            list = null;
        }

        return list;
    }

    /**
     * Chooses one row for a shop ID. A single match is returned directly. With several matches,
     * the row whose BSSID equals the currently connected access point wins, otherwise the first
     * row. Null comes back when the lookup gives null or no rows, or when several rows match but
     * the connection reports an empty BSSID.
     */
    public static ApidInfo getBestApid(Context context, String id) {
        ApidInfo[] infoList = getApidListByNttShopId(context, id);

        if (infoList != null) {
            if (infoList.length == 1) {
                return infoList[0];
            } else if (infoList.length > 1) {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo curInfo = wifi.getConnectionInfo();

                // Ties are broken only while HttpUtil.isEmpty reports the connected BSSID as
                // non-empty. Otherwise control falls to the final return null, even though matches
                // exist.
                if (!HttpUtil.isEmpty(curInfo.getBSSID())) {
                    for (int i = 0; i < infoList.length; i++) {
                        if (curInfo.getBSSID().equals(infoList[i].BSSID)) {
                            return infoList[i];
                        }
                    }

                    return infoList[0];
                }
            }
        }

        return null;
    }

    /**
     * Loads every row whose BSSID equals bssid. It follows the same retry and empty-array rules as
     * getApidListByNttShopId; getApidByBssid narrows the result.
     */
    public static ApidInfo[] getApidListByBssid(Context context, String bssid) {

        Logger.verbose(TAG, "getApidListFromBssid");
        WifiDbHelper helper = new WifiDbHelper(context);

        SQLiteDatabase db = null;
        ApidInfo[] list = null;

        for (int i = 0; i < 5; i++) {
            try {
                db = helper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
                String sql = "select * from apid_table where BSSID='" + escapeSql(bssid) + "';";
                Cursor cur = db.rawQuery(sql, null);
                list = new ApidInfo[cur.getCount()];

                if (cur.moveToFirst()) {
                    for (int j = 0; j < cur.getCount(); j++) {

                        list[j] = new ApidInfo();
                        list[j].ID = cur.getInt(cur.getColumnIndex("ID"));
                        list[j].NTTShopID = cur.getString(cur
                                .getColumnIndex("NTTShopID"));
                        list[j].Latitude = cur.getDouble(cur.getColumnIndex("Latitude"));
                        list[j].Longitude = cur.getDouble(cur
                                .getColumnIndex("Longitude"));
                        list[j].BSSID = cur.getString(cur.getColumnIndex("BSSID"));
                        list[j].SSID = cur.getString(cur.getColumnIndex("SSID"));
                        list[j].WifiSec = cur.getInt(cur.getColumnIndex("WifiSec"));
                        list[j].WifiPass = cur.getString(cur
                                .getColumnIndex("WifiPass"));
                        list[j].Priority = cur.getInt(cur.getColumnIndex("Priority"));

                        cur.moveToNext();
                    }
                }

                cur.close();

                db.close();

                break;
            } catch (Exception ex) {
                Logger.error(TAG, ex);

                if (db != null) {
                    if (db.isOpen()) {
                        db.close();
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                }

                Logger.verbose(TAG, "Retry:" + i);
            }
        }

        return list;
    }

    /**
     * Returns the row only when exactly one row has this BSSID. Zero or several matches, or a
     * lookup that gave null, all return null.
     */
    public static ApidInfo getApidByBssid(Context context, String bssid) {
        ApidInfo[] infoList = getApidListByBssid(context, bssid);

        if (infoList != null) {
            if (infoList.length == 1) {
                return infoList[0];
            }
        }

        return null;
    }

    /**
     * Loads every row whose SSID equals ssid, one ApidInfo per row, with the same retry and
     * empty-array rules as the other list lookups.
     */
    public static ApidInfo[] getApidListBySsid(Context context, String ssid) {

        Logger.verbose(TAG, "getApidListFromSsidAndBssid");
        WifiDbHelper helper = new WifiDbHelper(context);

        SQLiteDatabase db = null;
        ApidInfo[] list = null;

        for (int i = 0; i < 5; i++) {
            try {
                db = helper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
                String sql = "select * from apid_table where SSID='" + escapeSql(ssid) + "';";
                Cursor cur = db.rawQuery(sql, null);
                list = new ApidInfo[cur.getCount()];

                if (cur.moveToFirst()) {
                    for (int j = 0; j < cur.getCount(); j++) {

                        list[j] = new ApidInfo();
                        list[j].ID = cur.getInt(cur.getColumnIndex("ID"));
                        list[j].NTTShopID = cur.getString(cur
                                .getColumnIndex("NTTShopID"));
                        list[j].Latitude = cur.getDouble(cur.getColumnIndex("Latitude"));
                        list[j].Longitude = cur.getDouble(cur
                                .getColumnIndex("Longitude"));
                        list[j].BSSID = cur.getString(cur.getColumnIndex("BSSID"));
                        list[j].SSID = cur.getString(cur.getColumnIndex("SSID"));
                        list[j].WifiSec = cur.getInt(cur.getColumnIndex("WifiSec"));
                        list[j].WifiPass = cur.getString(cur
                                .getColumnIndex("WifiPass"));
                        list[j].Priority = cur.getInt(cur.getColumnIndex("Priority"));

                        cur.moveToNext();
                    }
                }

                cur.close();

                db.close();

                break;
            } catch (Exception ex) {
                Logger.error(TAG, ex);

                if (db != null) {
                    if (db.isOpen()) {
                        db.close();
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                }

                Logger.verbose(TAG, "Retry:" + i);
            }
        }

        return list;
    }

    /**
     * Returns the row whose ID column matches id, compared against a quoted literal, or null when
     * nothing matches or no attempt reaches a result. If several rows match, only the first is
     * read.
     */
    public static ApidInfo getApidById(Context context, String id) {

        Logger.verbose(TAG, "getIdfromNTTId");
        WifiDbHelper helper = new WifiDbHelper(context);
        ApidInfo info = null;

        SQLiteDatabase db = null;
        for (int i = 0; i < 5; i++) {
            try {
                db = helper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
                // id arrives as a String, so it is escaped and quoted like the text lookups rather
                // than inserted as a number.
                String sql = "select * from apid_table where ID='" + escapeSql(id) + "';";
                Cursor cur = db.rawQuery(sql, null);
                if (cur.moveToFirst()) {
                    info = new ApidInfo();
                    info.ID = cur.getInt(cur.getColumnIndex("ID"));
                    info.NTTShopID = cur.getString(cur
                            .getColumnIndex("NTTShopID"));
                    info.Latitude = cur.getDouble(cur
                            .getColumnIndex("Latitude"));
                    info.Longitude = cur.getDouble(cur
                            .getColumnIndex("Longitude"));
                    info.SSID = cur.getString(cur
                            .getColumnIndex("SSID"));
                    info.WifiSec = cur.getInt(cur
                            .getColumnIndex("WifiSec"));
                    info.WifiPass = cur.getString(cur
                            .getColumnIndex("WifiPass"));
                    info.BSSID = cur.getString(cur
                            .getColumnIndex("BSSID"));
                    info.Priority = cur.getInt(cur
                            .getColumnIndex("Priority"));
                }
                cur.close();

                db.close();
                break;
            } catch (Exception ex) {
                Logger.error(TAG, ex);

                if (db != null) {
                    if (db.isOpen()) {
                        db.close();
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                }

                Logger.verbose(TAG, "Retry:" + i);
            }
        }

        return info;
    }

    /**
     * Builds a select on apid_table for the given mode. "ALL" returns the unfiltered statement
     * without scanning. "SSID" and "BSSID" scan Wi-Fi and keep only rows matching the scanned
     * values, highest Priority first. Null comes back when the scan yields nothing or the mode is
     * anything else, so callers must check the result before running it.
     */
    public String buildScanQuery(String gpsResult) {
        StringBuffer sb = new StringBuffer();
        sb.append("select * from apid_table");

        if ("ALL".equals(gpsResult)) {
            return sb.toString();
        } else {
            // The scan runs before the mode check, so an unrecognised mode still triggers a scan
            // before returning null.
            List<ScanResult> list = scanWifi();

            if (list == null) {
                return null;
            }

            if (list.size() == 0) {
                return null;
            }

            if ("SSID".equals(gpsResult)) {
                StringBuffer ss = new StringBuffer();
                ss.append(" where SSID in (");

                // Each scanned SSID is quoted and followed by a comma, and the substring then
                // drops the last comma. Results x and y give "select * from apid_table where SSID
                // in ('x','y') order by Priority desc". Names repeated across access points simply
                // repeat inside the list.
                for (int i = 0; i < list.size(); i++) {
                    ss.append("'" + escapeSql(list.get(i).SSID) + "'");
                    ss.append(",");
                }

                sb.append(ss.substring(0, ss.length() - 1));
                sb.append(")");
                sb.append(" order by Priority desc");

                Logger.verbose(TAG, "SQL:" + sb.toString());
                return sb.toString();
            } else if ("BSSID".equals(gpsResult)) {
                StringBuffer ss = new StringBuffer();
                ss.append(" where BSSID in (");

                // Builds the BSSID list the same way. The order here is descending by Priority,
                // while the static SSID lists sort ascending.
                for (int i = 0; i < list.size(); i++) {
                    ss.append("'" + escapeSql(list.get(i).BSSID) + "'");
                    ss.append(",");
                }

                sb.append(ss.substring(0, ss.length() - 1));
                sb.append(")");
                sb.append(" order by Priority desc");

                Logger.verbose(TAG, "SQL:" + sb.toString());
                return sb.toString();
            }
        }

        return null;
    }

    /**
     * Requests cancellation of the latest task of each kind without interrupting its thread, and
     * the background loops stop at their next isCancelled check. AsyncTask then calls onCancelled
     * instead of onPostExecute, so no listener is notified and loading is reset.
     */
    public void cancel() {
        if (dbTask != null) {
            dbTask.cancel(false);
        }
        if (locationTask != null) {
            locationTask.cancel(false);
        }
    }

    /**
     * Starts a LocationLookupTask for the given mode and value unless a task is already running;
     * in that case the call is dropped silently and the earlier listener stays in place. Only
     * BSSID, APID, SSID and ShopId can match anything; other modes end in OnFailure with a null
     * error.
     */
    public void startLocationLookup(String lookupMode, String lookupType,
                                    NttO2oMgrApid.LocationResultListner paramLocationListner) {

        if (loading) {
            return;
        }

        this.locationListener = paramLocationListner;

        // loading is set on the calling thread before execute, so an immediate second start call
        // already sees it.
        loading = true;
        locationTask = new LocationLookupTask();
        locationTask.execute(new String[] {
                lookupMode, lookupType
        });
    }

    /**
     * Runs paramString as raw SQL in an ApidLoadTask and reports the rows to the listener; a call
     * while any task is running is ignored. Rows that lack the columns toApidInfo reads come back
     * partly filled. A non-null string from buildScanQuery is one statement that fits here.
     */
    public void startDbLoad(String paramString, NttO2oMgrApid.DBResultListner paramDBResultListner) {

        if (loading) {
            return;
        }

        this.dbListener = paramDBResultListner;
        this.sqlQuery = paramString;
        loading = true;

        dbTask = new ApidLoadTask();
        // The task reads no parameters; an empty array satisfies the varargs signature.
        dbTask.execute(new Integer[0]);
    }

    /**
     * Deletes every row of apid_table inside a transaction. It returns 0 on success, -2 when
     * either the platform or the SQLCipher SQLite layer throws, and -1 on IllegalStateException;
     * other runtime exceptions are not caught here.
     */
    public int clearApidTable() {
        int result = 0;

        WifiDbHelper helper = new WifiDbHelper(context);
        SQLiteDatabase db = null;

        try {
            db = helper.getWritableDatabase(NttO2oUtil.getDatabaseKey(context));
            db.beginTransaction();

            db.delete("apid_table", (String) null, (String[]) null);
            // The delete commits only because the transaction is marked successful before
            // endTransaction below. An exception from the delete skips this call, so the delete
            // rolls back.
            db.setTransactionSuccessful();

            result = 0;
        } catch (android.database.sqlite.SQLiteException | net.sqlcipher.database.SQLiteException e) {
            Logger.error(TAG, e);
            result = -2;
        } catch (java.lang.IllegalStateException e) {
            Logger.error(TAG, e);
            result = -1;
        }

        // Runs after either outcome. It ends an open transaction, which commits or rolls back as
        // marked, and then closes the database.
        if (db != null) {
            if (db.inTransaction()) {
                db.endTransaction();
            }
            if (db.isOpen()) {
                db.close();
            }
        }

        if (result < 0) {
            if (db != null) {
                if (db.isOpen()) {
                    db.close();
                }
            }
        }

        return result;
    }

    /**
     * Runs the stored sqlQuery on a background thread and reports the resulting rows through
     * dbListener.
     */
    private class ApidLoadTask extends AsyncTask<Integer, Void, Boolean> {

        /**
         * Exception from the most recent failed attempt, handed to OnFailure when the task returns
         * false.
         */
        private Throwable lastError = null;

        protected Boolean queryInBackground(Integer... paramArray) {
            loading = true;

            WifiDbHelper helper = new WifiDbHelper(context);
            SQLiteDatabase db = null;

            // While the database is locked the loop retries without limit, pausing 500 ms each
            // time, until it succeeds or the task is cancelled. Any other exception ends the loop
            // and the task returns false.
            while (!isCancelled()) {
                try {
                    db = helper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
                    Cursor cur = db.rawQuery(sqlQuery, null);

                    if (apidList == null) {
                        apidList = new ArrayList<ApidInfo>();
                    }
                    // Clearing on each attempt keeps rows read by an earlier failed attempt from
                    // being reported twice.
                    apidList.clear();

                    if (cur.moveToFirst()) {
                        // The row loop also stops on cancellation. The method still returns true,
                        // but AsyncTask then delivers onCancelled, so the partial list is never
                        // reported.
                        while (!isCancelled()) {
                            try {
                                // toApidInfo already logs its own read errors, so each row is
                                // normally added, possibly with fields left at their defaults.
                                ApidInfo info = toApidInfo(cur);
                                apidList.add(info);
                            } catch (Exception ex1) {
                                Logger.error(TAG, ex1);
                            }

                            if (!cur.moveToNext())
                                break;
                        }
                    }

                    cur.close();

                    db.close();
                    return true;
                } catch (android.database.sqlite.SQLiteDatabaseLockedException e) {
                    lastError = e;
                    if (db != null) {
                        if (db.inTransaction()) {
                            db.endTransaction();
                        }

                        if (db.isOpen()) {
                            db.close();
                        }
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e2) {
                        Logger.error(TAG, e2);
                    }
                } catch (Exception ex) {
                    lastError = ex;

                    if (db != null) {
                        if (db.inTransaction()) {
                            db.endTransaction();
                        }
                        if (db.isOpen()) {
                            db.close();
                        }
                    }

                    Logger.error(TAG, ex);
                    break;
                }
            }

            return false;
        }

        /**
         * Runs on the UI thread. It copies apidList into an array and leaves the array null when
         * no rows were read, so OnSuccess can receive null for an empty result; on false,
         * OnFailure gets lastError. loading is cleared first so a listener can start the next task
         * right away.
         */
        protected void onPostExecute(Boolean queryResult) {
            Logger.verbose(TAG, "DataLoadTask#onPostExecute:" + queryResult);
            loading = false;

            ApidInfo[] infoList = null;

            if (apidList != null && apidList.size() > 0) {
                infoList = new ApidInfo[apidList.size()];
                for (int i = 0; i < apidList.size(); i++) {
                    infoList[i] = apidList.get(i);
                }
            }

            if (queryResult) {
                if (dbListener != null) {
                    dbListener.OnSuccess(infoList);
                }
            } else {
                if (dbListener != null) {
                    dbListener.OnFailure(lastError);
                }
            }
        }

        /**
         * Runs instead of onPostExecute after cancel and only resets loading, so neither listener
         * method is called.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            loading = false;
        }

        /**
         * Delegates to queryInBackground; the Integer arguments are never read.
         */
        @Override
        protected Boolean doInBackground(Integer[] arrayOfInteger) {
            return queryInBackground(arrayOfInteger);
        }
    }

    /**
     * Builds a single-column equality query from a mode and a value and runs it in the background
     * with the same retry rules as ApidLoadTask. It reports only the coordinates of each matched
     * row through locationListener.
     */
    private class LocationLookupTask extends AsyncTask<String, Void, Boolean> {

        private Throwable lastError = null;

        /**
         * params[0] picks the column: BSSID matches BSSID, APID matches NTTShopID, SSID matches
         * SSID and ShopId matches ID; params[1] is the value to match. APID with a'1 gives "select
         * * from apid_table where NTTShopID = 'a''1'". An empty value or an unknown mode returns
         * false before the database is opened, so OnFailure receives null.
         */
        protected Boolean lookupInBackground(String... params) {

            loading = true;
            String lookupMode = params[0];
            String lookupdType = params[1];
            // This local shadows the sqlQuery field, so a lookup never changes the statement that
            // startDbLoad stored.
            String sqlQuery = null;

            if (HttpUtil.isEmpty(lookupdType)) {
                return false;
            }

            if ("BSSID".equals(lookupMode)) {
                if (HttpUtil.isEmpty(lookupdType)) {
                    return false;
                }

                sqlQuery = "select * from apid_table where BSSID = '" + escapeSql(lookupdType) + "'";
            }

            if ("APID".equals(lookupMode)) {
                if (HttpUtil.isEmpty(lookupdType)) {
                    return false;
                }

                sqlQuery = "select * from apid_table where NTTShopID = '" + escapeSql(lookupdType)
                        + "'";
            }

            if ("SSID".equals(lookupMode)) {
                if (HttpUtil.isEmpty(lookupdType)) {
                    return false;
                }

                sqlQuery = "select * from apid_table where SSID = '" + escapeSql(lookupdType) + "'";
            }

            if ("ShopId".equals(lookupMode)) {
                if (HttpUtil.isEmpty(lookupdType)) {
                    return false;
                }

                sqlQuery = "select * from apid_table where ID = '" + escapeSql(lookupdType) + "'";
            }

            // The query is still null only when lookupMode matched none of the four modes; the
            // comparisons are case-sensitive.
            if (sqlQuery == null) {
                return false;
            }

            Logger.debug("SQL", sqlQuery);

            WifiDbHelper helper = new WifiDbHelper(context);
            SQLiteDatabase db = null;

            // Same loop as ApidLoadTask: retries every 500 ms without limit while the database is
            // locked, and stops on any other exception or on cancellation.
            while (!isCancelled()) {
                try {
                    db = helper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
                    Cursor cur = db.rawQuery(sqlQuery, null);

                    if (apidList == null) {
                        apidList = new ArrayList<ApidInfo>();
                    }
                    // apidList is the same field ApidLoadTask fills; the loading guard keeps the
                    // two tasks of one instance from running at once.
                    apidList.clear();

                    if (cur.moveToFirst()) {
                        while (!isCancelled()) {
                            try {
                                ApidInfo info = toApidInfo(cur);
                                apidList.add(info);
                            } catch (Exception ex1) {
                                Logger.error(TAG, ex1);
                            }

                            if (!cur.moveToNext())
                                break;
                        }
                    }

                    cur.close();

                    db.close();
                    return true;
                } catch (android.database.sqlite.SQLiteDatabaseLockedException e) {
                    lastError = e;
                    if (db != null) {
                        if (db.inTransaction()) {
                            db.endTransaction();
                        }

                        if (db.isOpen()) {
                            db.close();
                        }
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e2) {
                        Logger.error(TAG, e2);
                    }
                } catch (Exception ex) {
                    lastError = ex;

                    if (db != null) {
                        if (db.inTransaction()) {
                            db.endTransaction();
                        }
                        if (db.isOpen()) {
                            db.close();
                        }
                    }

                    Logger.error(TAG, ex);
                    break;
                }
            }

            return false;
        }

        /**
         * On success each row becomes a LocationInfo holding only latitude and longitude, and
         * OnSuccess gets null rather than an empty array when nothing matched. On failure
         * OnFailure gets lastError, which is null when the input was rejected before any query.
         */
        protected void onPostExecute(Boolean result) {
            Logger.verbose(TAG, "DataLoadTask#onPostExecute:" + result);
            loading = false;

            if (result) {
                LocationInfo[] infoList = null;

                if (apidList != null && apidList.size() > 0) {
                    infoList = new LocationInfo[apidList.size()];
                    for (int i = 0; i < apidList.size(); i++) {
                        infoList[i] = toLocationInfo(apidList.get(i));
                    }
                }

                if (locationListener != null) {
                    locationListener.OnSuccess(infoList);
                }

            } else {
                if (locationListener != null) {
                    locationListener.OnFailure(lastError);
                }
            }
        }

        /**
         * Resets loading so a new lookup or load can start; no listener is notified.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            loading = false;
        }

        /**
         * params must hold at least the mode and the value, in that order, as startLocationLookup
         * passes them.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            return lookupInBackground(params);
        }
    }
}
