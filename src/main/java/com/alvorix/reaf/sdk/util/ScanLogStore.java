/*
 * The SDK's SQLite log of beacons already handled. A beacon posted to /beacon is logged, and so are
 * all beacons (and Wi-Fi spots) of the shop it answered with, so none of them is posted again until
 * the daily LogDropService alarm clears the log.
 */
package com.alvorix.reaf.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvorix.reaf.sdk.gcp.dto.Beacon;
import com.alvorix.reaf.sdk.gcp.dto.Wifi;

import java.util.List;

public final class ScanLogStore {

    private final Helper helper;
    private SQLiteDatabase db;

    public ScanLogStore(Context context) {
        helper = new Helper(context);
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
        db = null;
    }

    public void clearAll() {
        db.delete("beacon_log", null, null);
        db.delete("wifi_log", null, null);
    }

    public boolean hasRecentBeaconLog(String uuid, int major, int minor) {
        Cursor c = db.rawQuery("SELECT 1 FROM beacon_log WHERE uuid = ? AND major = ? AND minor = ?",
                new String[]{uuid, Integer.toString(major), Integer.toString(minor)});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public void insertBeaconLog(String uuid, int major, int minor) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("major", major);
        values.put("minor", minor);
        values.put("logged_at", System.currentTimeMillis());
        db.insert("beacon_log", null, values);
    }

    /** Logs the beacons and Wi-Fi spots of the shop a check-in answered with. */
    public void insertCheckinData(String uuid, List beacons, List wifis) {
        insert(uuid, beacons, wifis);
    }

    public void insert(String uuid, List beacons, List wifis) {
        for (Object o : beacons) {
            Beacon beacon = (Beacon) o;
            insertBeaconLog(uuid, beacon.getMajor(), beacon.getMinor());
        }
        for (Object o : wifis) {
            Wifi wifi = (Wifi) o;
            ContentValues values = new ContentValues();
            values.put("ntt_id", wifi.getNttId());
            values.put("logged_at", System.currentTimeMillis());
            db.insert("wifi_log", null, values);
        }
    }

    private static final class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, "reaf_scan_log.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE beacon_log (uuid TEXT, major INTEGER, minor INTEGER, logged_at INTEGER)");
            db.execSQL("CREATE TABLE wifi_log (ntt_id INTEGER, logged_at INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
