/*
 * Runs a periodic Wi-Fi monitor as a started Android service and provides static helpers that save
 * or update network configurations, connect to a chosen SSID and wait for the outcome, and
 * broadcast connection and SSID-change events. onStartCommand schedules a TimerTask every 30
 * seconds. The task does nothing when Wi-Fi is off, when both auto-connect and the other-spot
 * setting are off, when a manual connection is in progress, or when the reconnect flag is set.
 * Otherwise it reports the current SSID through notifySsidChange, or it scans and connects to a
 * listed SSID or a shop access point through connectToSsidWithKey. Callers reach the same connect
 * path through the AsyncTask wrappers, which run it off the main thread and report to a
 * WifiConnectListener. Static fields shared by all callers hold a notification throttle time and
 * two flags that expire after three minutes.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;

/**
 * SSID 監視サービス<br>
 * <br>
 * このクラスでは、 Wi-Fi のON／OFFや、Wi-Fi接続状態を定期的に監視しています。<br>
 * <br>
 * 各種ステータスの取得に使用しているメソッドは {@link SdkSettings } と {@link NttO2oWifi} に<br>
 * 含まれています。
 */
public class SSIDService extends Service {

    private static String TAG = "SSIDService";

    /**
     * Suffix only; getConnectResultAction prefixes it with the package prefix to form the
     * broadcast action that carries the boolean "result" extra.
     */
    public static final String CONNECT_BROADCAST = "CONNECT_RESULT";

    /**
     * Created lazily in onStartCommand and cancelled in onDestroy; one Timer serves every start of
     * the service.
     */
    private Timer timer = null;

    /**
     * The single scheduled monitor task; a new start cancels it and replaces it, so ticks never
     * stack up.
     */
    private TimerTask monitorTask = null;

    /**
     * Wall-clock time of the last successful-result broadcast, read and written only by
     * notifyConnectResult.
     */
    private static long lastConnectResultTime;
    /**
     * Milliseconds within which a second successful-result broadcast is dropped.
     */
    private static final long RESULT_NOTIFY_INTERVAL = 5000;

    /**
     * When true, the monitor task skips its tick; getReconnectFlag clears it once
     * RECONNECT_TIMEOUT has passed since reconnectFlagTime.
     */
    private static boolean isReconnect = false;
    private static long reconnectFlagTime;
    /**
     * 3 * 60 * 1000 = 180000 ms, i.e. three minutes.
     */
    private static final long RECONNECT_TIMEOUT = 3 * 60 * 1000;

    /**
     * Busy flag guarded by reconnectLock, not by the class monitor that the reconnect flag methods
     * use; it expires after RECONNECT_COMPLETE_TIMEOUT.
     */
    private static boolean isReconnectComplete = false;
    private static long reconnectCompleteTime;
    private static final long RECONNECT_COMPLETE_TIMEOUT = 3 * 60 * 1000;
    private static final Object reconnectLock = new Object();

    /**
     * Joins the package prefix and the suffix with a dot; for a prefix "a.b" the action is
     * "a.b.CONNECT_RESULT". Receivers must register for this exact string.
     */
    static String getConnectResultAction(Context context) {
        return AppPrefs.getPackagePrefix(context) + "." + CONNECT_BROADCAST;
    }

    /**
     * Broadcasts the current SSID and BSSID at most once per change, because the last reported
     * pair is kept in AppPrefs and compared first. The isSsid extra says whether the SSID is in
     * the stored list or matches a known shop access point.
     */
    static void notifySsidChange(Context context, WifiInfo info) {
        // The platform wraps UTF-8 SSIDs in double quotes, so "\"Cafe\"" becomes "Cafe" here,
        // matching how SSIDs are stored in the lists.
        String ssid = info.getSSID().replace("\"", "");
        // A null BSSID becomes "" so that the equals check and the stored value never involve
        // null.
        String bssid = info.getBSSID() == null ? "" : info.getBSSID();
        // When both values equal the stored pair, nothing is sent, so repeated 30-second ticks on
        // the same access point stay silent.
        if (ssid.equals(AppPrefs.getLastSsid(context)) && bssid.equals(AppPrefs.getLastBssid(context)))
            return;

        // The new pair is stored before the broadcast, so a later call with the same network
        // returns early.
        AppPrefs.setLastSsid(context, ssid);
        AppPrefs.setLastBssid(context, bssid);

        Intent intent = new Intent();
        intent.setAction(getConnectCheckAction(context));
        Bundle bundle = new Bundle();
        bundle.putString("ssid", ssid);
        bundle.putString("bssid", bssid);
        ArrayList<String> flets_ssids = AppPrefs.getFletsSsids(context);
        // An SSID in the stored list counts as a match directly, with no shop lookup and no KPI
        // log.
        if (flets_ssids != null && flets_ssids.contains(ssid)) {
            bundle.putBoolean("isSsid", true);
        } else {
            // Otherwise isSsid is true only when at least one ApidInfo exists for the SSID; an
            // empty or null array gives false.
            ApidInfo[] apidInfos = ShopDataManager.getApidListBySsid(context, ssid);
            bundle.putBoolean("isSsid", apidInfos != null && apidInfos.length > 0);
            if (apidInfos != null && apidInfos.length > 0) {
                // The BSSID lookup is separate from the SSID lookup; when it finds nothing,
                // latitude, longitude and shop id stay as empty strings in the log entry.
                ApidInfo apidInfo = ShopDataManager.getApidByBssid(context, bssid);
                String lat = "";
                String longi = "";
                String shop_id = "";
                if (apidInfo != null) {
                    lat = String.valueOf(apidInfo.Latitude);
                    longi = String.valueOf(apidInfo.Longitude);
                    shop_id = String.valueOf(apidInfo.ID);
                }
                NttO2oKpi.addLog(context, "EACN2", "", "", "", lat, longi, shop_id, "", "", "", "");
                // Called for its effect only; the returned value is not used here.
                NttO2oWifi.getCurrentShopId(context);
            }
        }
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    /**
     * Runs connectToSsidWithKey on an AsyncTask background thread. When showDialog is true, it
     * sends two dialog broadcasts before the work and one after it. The listener, if not null,
     * receives exactly one callback on the main thread.
     */
    static void connectWithDialog(final Context context,
                                  final WifiManager manager,
                                  final String ssid,
                                  final String key,
                                  final int securityType,
                                  final boolean showDialog,
                                  final WifiConnectListener listener) {
        new AsyncTask<Integer, Integer, Boolean>() {

            @Override
            protected void onPreExecute() {
                if (showDialog) {
                    Bundle b = new Bundle();
                    b.putInt("dialogNumber", -1);
                    b.putInt("dialog_type", 4);
                    NttO2oDialog.sendDialogBroadcast(context, b);
                    b = new Bundle();
                    b.putInt("dialogNumber", 28202);
                    b.putInt("dialog_type", 1);
                    NttO2oDialog.sendDialogBroadcast(context, b);
                }
            }

            // Must run off the main thread: connectToSsidWithKey sleeps and joins a waiting thread
            // for up to the configured connect timeout.
            protected Boolean doInBackground(Integer... arg) {
                return connectToSsidWithKey(context, manager, ssid, key, securityType);
            }

            // The closing dialog broadcast is sent before the listener runs, so a listener that
            // opens its own dialog does so after the progress one is dismissed.
            protected void onPostExecute(Boolean result) {
                if (showDialog) {
                    Bundle b = new Bundle();
                    b.putInt("dialogNumber", -1);
                    b.putInt("dialog_type", 5);
                    NttO2oDialog.sendDialogBroadcast(context, b);
                }
                if (listener != null) {
                    if (result) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }
                }
            }

        }.execute();
    }

    /**
     * Connects to an open network (null key, security type 0) with the progress dialog always
     * shown.
     */
    static void connectWithDefaultDialog(final Context context,
                                         final WifiManager manager,
                                         final String ssid,
                                         final WifiConnectListener listener) {
        connectWithDialog(context, manager, ssid, null, 0, true, listener);
    }

    /**
     * Same open-network connect as connectWithDefaultDialog, with the dialog shown only when
     * showDialog is true.
     */
    static void connectWithDialogOption(final Context context,
                                        final WifiManager manager,
                                        final String ssid,
                                        final boolean showDialog,
                                        final WifiConnectListener listener) {
        connectWithDialog(context, manager, ssid, null, 0, showDialog, listener);
    }

    /**
     * Same AsyncTask and dialog flow as connectWithDialog, but with no target SSID: scan true
     * connects to the first listed SSID found in the scan, and scan false tries shop access points
     * through connectEtcSpot.
     */
    static void connectOrScanWithDialog(final Context context,
                                        final WifiManager manager,
                                        final boolean showDialog,
                                        final boolean scan,
                                        final WifiConnectListener listener) {
        new AsyncTask<Integer, Integer, Boolean>() {

            @Override
            protected void onPreExecute() {
                if (showDialog) {
                    Bundle b = new Bundle();
                    b.putInt("dialogNumber", -1);
                    b.putInt("dialog_type", 4);
                    NttO2oDialog.sendDialogBroadcast(context, b);
                    b = new Bundle();
                    b.putInt("dialogNumber", 28202);
                    b.putInt("dialog_type", 1);
                    NttO2oDialog.sendDialogBroadcast(context, b);
                }
            }

            protected Boolean doInBackground(Integer... arg) {
                return scan ? connectToScannedKnownSsid(context, manager) : connectEtcSpot(context, manager);
            }

            protected void onPostExecute(Boolean result) {
                if (showDialog) {
                    Bundle b = new Bundle();
                    b.putInt("dialogNumber", -1);
                    b.putInt("dialog_type", 5);
                    NttO2oDialog.sendDialogBroadcast(context, b);
                }
                if (listener != null) {
                    if (result) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }
                }
            }

        }.execute();
    }

    /**
     * Callback for the AsyncTask connect helpers; onSuccess or onFailure runs on the main thread
     * from onPostExecute.
     */
    public interface WifiConnectListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * Broadcasts a connect result. Only successes are throttled: a success within 5000 ms of the
     * last sent success is dropped. Failures are always sent and do not move the timestamp.
     * Example: a success at t=0 is sent, a success at t=3000 is dropped, a failure at t=4000 is
     * sent, and a success at t=6000 is sent.
     */
    static void notifyConnectResult(Context context, boolean result) {
        if (result) {
            if (System.currentTimeMillis() - lastConnectResultTime < RESULT_NOTIFY_INTERVAL) {
                Logger.debug(TAG, "***連続接続結果通知試行 : Cancel");
                return;
            } else {
                lastConnectResultTime = System.currentTimeMillis();
            }
        }
        Logger.info(TAG, "接続結果通知：" + result, context, Logger.getLogBroadcastAction(context));
        Intent intent = new Intent();
        intent.setAction(getConnectResultAction(context));
        Bundle bundle = new Bundle();
        bundle.putBoolean("result", result);
        intent.putExtras(bundle);

        context.sendBroadcast(intent);
    }

    /**
     * Synchronized on the class together with getReconnectFlag. The time is recorded only when the
     * flag is set; clearing it leaves the old time, which is read only while the flag is true.
     */
    static synchronized void setReconnectFlag(boolean isReconnect) {
        Logger.debug(TAG, "再接続フラグ更新：" + isReconnect);
        SSIDService.isReconnect = isReconnect;
        if (isReconnect)
            reconnectFlagTime = System.currentTimeMillis();
    }

    /**
     * Expires the flag on read. If it was set at t=0, a read at t=180001 clears it and returns
     * false, which lets the monitor task resume.
     */
    static synchronized boolean getReconnectFlag() {
        if (isReconnect && System.currentTimeMillis() - reconnectFlagTime > RECONNECT_TIMEOUT ) {
            Logger.debug(TAG, "*** Force isReconnect to set false" + isReconnect);
            isReconnect = false;
        }
        Logger.debug(TAG, "再接続フラグ取得：" + isReconnect);
        return isReconnect;
    }

    /**
     * Scans, waits for fresh results, then tries only the first scan entry whose SSID is in the
     * stored list and returns that attempt's result. Later listed SSIDs are not tried, and signal
     * level is not checked here.
     */
    static boolean connectToScannedKnownSsid(Context context, WifiManager manager) {
        ArrayList<String> flets_ssids = AppPrefs.getFletsSsids(context);
        // ScanResult.timestamp counts microseconds since boot, so the millisecond boot clock is
        // multiplied by 1000 to compare the two.
        long time_start = SystemClock.elapsedRealtime() * 1000;
        manager.startScan();
        List<ScanResult> results = manager.getScanResults();
        // Polls once a second for up to about 10 seconds, until the first result is newer than the
        // scan start; after the last pass the latest results are used even if they are older.
        for(int i=0;i<10;i++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {}
            if(results!=null && results.size()>0 && (results.get(0).timestamp-time_start)>0) {
                Logger.verbose("fletsConnect", "ssid:" + results.get(0).SSID + ", time:" + Long.toString(results.get(0).timestamp-time_start));
                break;
            }
            results = manager.getScanResults();
        }
        for (ScanResult result : results) {
            String ssid = result.SSID.replace("\"", "");
            if (flets_ssids != null && flets_ssids.contains(ssid)) {
                return connectToSsid(context, manager, ssid);
            }
        }
        return false;
    }

    /**
     * Open-network shortcut: null key and security type 0, so setNetWorkId builds a config with no
     * key.
     */
    static boolean connectToSsid(Context context, WifiManager manager, String ssid) {
        return connectToSsidWithKey(context, manager, ssid, null, 0);
    }

    /**
     * Saves the SSID with the highest priority, connects to it alone, waits in a helper thread,
     * then re-enables all saved networks. It returns true only when Wi-Fi reports CONNECTED and
     * the current SSID equals the target. A config that this call added is removed again when the
     * check fails.
     */
    static boolean connectToSsidWithKey(final Context context, final WifiManager manager, String ssid, String key, int securityType) {
        if (manager == null)
            return false;
        Logger.info(TAG, ssid + "に接続開始", context, Logger.getLogBroadcastAction(context));
        // The new priority is 10 above the highest saved one. For example, saved priorities 3 and
        // 40 give 50, and an empty list gives 10.
        int maxpri = 0;
        List<WifiConfiguration> m = manager.getConfiguredNetworks();
        if (m == null)  return false;
        boolean isSaved = false;
        for (WifiConfiguration i : m) {
            if(i.priority > maxpri) maxpri = i.priority;
            // Saved configurations keep the SSID in quotes, so the comparison adds them. isSaved
            // decides later whether a failed attempt deletes the config.
            if (("\"" + ssid + "\"").equals(i.SSID)) isSaved = true;
        }
        int newpri = maxpri + 10;
        // -1 means setNetWorkId could neither add a new config nor update an existing one with the
        // same SSID.
        int networkId = setNetWorkId(manager, ssid, key, securityType, newpri);
        if (networkId == -1) {
            Logger.info(TAG, "設定失敗:" + networkId);
            return false;
        }
        // Drops the current association before switching to the target network.
        manager.disconnect();

        // Used only for the log line below.
        boolean isNotStandby = manager.getWifiState() == WifiManager.WIFI_STATE_DISABLING
                || manager.getWifiState() == WifiManager.WIFI_STATE_DISABLED;
        Logger.info(TAG, "WifiState != WIFI_STATE_DISABLING && WifiState != WIFI_STATE_DISABLED:" + !isNotStandby);
        while (manager != null && manager.getWifiState() != WifiManager.WIFI_STATE_DISABLING) {
            // Wi-Fi already off ends the attempt with false; a DISABLING state ends the loop and
            // the method returns false at the end.
            if (manager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                return false;
            } else if(networkId == -1) {
                continue;
            } else {

                // Passing true disables every other saved network, so the supplicant can only join
                // this one until the loop at 375 re-enables them.
                manager.enableNetwork(networkId, true);
                manager.saveConfiguration();
//                到達確認
                if(manager.reconnect()) {
                    // The anonymous Runnable needs a final reference to the manager.
                    final WifiManager finalManager = manager;
                    // Waits in two phases that poll every 100 ms. The first lasts until the Wi-Fi
                    // network is CONNECTED, Wi-Fi is turning off or off, or the timeout passes.
                    // The second lasts until the supplicant state is COMPLETED or the same
                    // deadline passes.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo.State state = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                            NetworkInfo.DetailedState detailedState = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getDetailedState();
                            // Both phases share this start time, so their total wait is bounded by
                            // connect_timeout. With 15000 ms and a first phase of 12000 ms, the
                            // second gets at most 3000 ms.
                            long time_start = System.currentTimeMillis();
                            long connect_timeout = AppPrefs.getConnectTimeout(context);
                            Logger.info(TAG,"WiFi有効確認待機：開始");
                            while (
                                    detailedState != NetworkInfo.DetailedState.CONNECTED &&
                                    finalManager != null &&
                                    finalManager.getWifiState() != WifiManager.WIFI_STATE_DISABLING &&
                                    finalManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED &&
                                    (System.currentTimeMillis() - time_start) < connect_timeout
                                    )
                            {
                                Logger.info(TAG,"WifiState:" + state.toString() + "," + detailedState.toString() + "," + finalManager.getConnectionInfo().getSupplicantState().toString());

                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {}
                                state = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                                detailedState = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getDetailedState();
                            }
                            Logger.info(TAG,"WiFi有効確認待機：結果確認");
                            Logger.info(TAG,"WifiState:" + state.toString() + "," + detailedState.toString() + "," + finalManager.getConnectionInfo().getSupplicantState().toString());
                            Logger.info(TAG,"WiFi接続確認待機：開始");

                            // This phase does not refresh state or detailedState, so the final log
                            // line shows the values from the first phase.
                            while (
                                    finalManager != null &&
                                    finalManager.getConnectionInfo().getSupplicantState() != SupplicantState.COMPLETED &&
                                    (System.currentTimeMillis() - time_start) < connect_timeout
                                    )
                            {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {}
                            }
                            Logger.info(TAG,"WiFi接続確認待機：結果確認");
                            Logger.info(TAG,"WifiState:" + state.toString() + "," + detailedState.toString() + "," + finalManager.getConnectionInfo().getSupplicantState().toString());

                        }
                    });
                    // Together with join, this makes the whole wait synchronous for the caller;
                    // the thread only performs the polling.
                    thread.start();

                    try {
                        // If the join is interrupted, it is logged and the result is still checked
                        // below.
                        thread.join();
                    } catch (InterruptedException e) {
                        Logger.error(TAG, e);
                    }
                    WifiInfo wifiInfo = manager.getConnectionInfo();
                    Logger.info(TAG, "接続：" + wifiInfo.getSSID());

                    // Normalizes the current SSID: quoted values lose their quotes, the unquoted
                    // "0x" becomes null, and other unquoted values are kept unchanged.
                    String cur_ssid = null;
                    if (wifiInfo != null && wifiInfo.getSSID() != null) {
                        String info_ssid = wifiInfo.getSSID();
                        if (info_ssid.contains("\"")) {
                            cur_ssid = info_ssid.replace("\"", "");
                        } else if (!info_ssid.equals("0x")) {
                            cur_ssid = info_ssid;
                        }
                    }

                    // A null list ends the attempt with false before any network is re-enabled.
                    List<WifiConfiguration> list = manager.getConfiguredNetworks();
                    if (list == null)   return false;

                    // enableNetwork with false re-enables every saved config without forcing a
                    // connection, undoing the exclusivity set at 303.
                    for (WifiConfiguration i : list) {
                        manager.enableNetwork(i.networkId, false);
                    }
                    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo.DetailedState detailedState = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getDetailedState();
                    // Both checks are needed: CONNECTED alone could mean the device joined a
                    // different saved network, which the SSID comparison rejects.
                    if (detailedState != NetworkInfo.DetailedState.CONNECTED) {
                        Logger.info(TAG, "接続失敗", context, Logger.getLogBroadcastAction(context));
                        // Only a config that was not saved before this call is removed; a config
                        // that existed beforehand is left in place.
                        if (!isSaved) manager.removeNetwork(networkId);
                        return false;
                    } else {
                        if (wifiInfo != null && ssid.equals(cur_ssid)) {
                            Logger.info(TAG, ssid + "に接続成功", context, Logger.getLogBroadcastAction(context));
                            return true;
                        } else{
                            Logger.info(TAG, "target:" + ssid + " , current:" + cur_ssid);
                            Logger.info(TAG, "接続失敗", context, Logger.getLogBroadcastAction(context));
                            if (!isSaved) manager.removeNetwork(networkId);
                            return false;
                        }
                    }
                }
                // reconnect() returned false: the break leads to the final return false, and the
                // config is kept.
                Logger.info(TAG, "接続失敗", context, Logger.getLogBroadcastAction(context));
                break;
            }
        }
        return false;
    }

    /**
     * Returns Intent action for notifying Wi-Fi connection status.
     * @param context Calling activity's Context
     * @return Action name
     */
    static String getConnectCheckAction(Context context) {
        // For a prefix "a.b" the action is "a.b.CONNECT_CHECK"; notifySsidChange sends its SSID
        // broadcast with this action.
        return AppPrefs.getPackagePrefix(context) + "." + CONNECT_CHECK;
    }

    /**
     * Reads the busy flag under reconnectLock and clears it first if it has been set for more than
     * three minutes.
     */
    static boolean getReconnectCompleteFlag() {
        synchronized (reconnectLock) {
            if(isReconnectComplete && System.currentTimeMillis() - reconnectCompleteTime > RECONNECT_COMPLETE_TIMEOUT) {
                Logger.debug(TAG,"*** Force isReconnect to set false" + isReconnectComplete);
                isReconnectComplete = false;
            }
            Logger.debug(TAG,"再接続完了処理中フラグ取得：" + isReconnectComplete);
            return isReconnectComplete;
        }
    }

    /**
     * Suffix for the SSID-change broadcast action built by getConnectCheckAction.
     */
    public static final String CONNECT_CHECK = "CONNECT_CHECK";

    /**
     * Tries shop access points from ShopDataManager against a fresh scan and returns false without
     * scanning when there are none. For each access point in list order, the first scan entry with
     * the same SSID and a level above the border level is tried. Success returns true; failure
     * skips the rest of that SSID's entries and moves on to the next access point.
     */
    static boolean connectEtcSpot(Context context, WifiManager manager) {
        ApidInfo[] apids = ShopDataManager.getApidListExcludingSsids(context);
        if (apids != null && apids.length > 0) {
            List<ScanResult> results = null;
            // Same boot-clock-to-microseconds conversion and 10-second wait for fresh results as
            // in connectToScannedKnownSsid.
            long time_start = SystemClock.elapsedRealtime() * 1000;
            manager.startScan();
            results = manager.getScanResults();
            for(int i=0;i<10;i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
                if(results!=null && results.size()>0 && (results.get(0).timestamp-time_start)>0) {
                    Logger.verbose("etcConnect", "ssid:" + results.get(0).SSID + ", time:" + Long.toString(results.get(0).timestamp-time_start));
                    break;
                }
                results = manager.getScanResults();
            }
            for (ApidInfo apid : apids) {
                String ssid = apid.SSID.replace("\"", "");
                String pass = apid.WifiPass;
                int sec = apid.WifiSec;
                Logger.verbose("etcConnect", "ssid:" + ssid +" , sec:" + sec);
                Logger.verbose("etcConnect","getScanResults() != null : " + (results!= null));
                // Access points with an empty SSID are skipped before any scan matching.
                if(HttpUtil.isEmpty(ssid))     continue;
                if(results != null) {
                    for (ScanResult result : results) {
                        Logger.verbose("etcConnect","result.SSID:" + result.SSID);
                        String fixssid = result.SSID.replace("\"", "");
                        if (fixssid.equals(ssid)) {
                            Logger.info(TAG, fixssid + ", level:" + result.level);
                            // A weak entry does not end the search for that SSID. With border -80
                            // and entries at -85 and then -70 for the same SSID, the -70 one is
                            // tried.
                            if (result.level > NttO2oWifi.getWifiBorderLevel(context)) {
                                Logger.info(TAG, fixssid + "に接続", context, Logger.getLogBroadcastAction(context));
                                if (connectToSsidWithKey(context, manager, fixssid, pass, sec))
                                    return true;
                                else
                                    break;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Works as a try-acquire. Setting true succeeds and returns true only if the flag is clear or
     * older than three minutes; otherwise it returns false and leaves the flag unchanged. Clearing
     * always succeeds. Example: true at t=0 returns true, true at t=60000 returns false, and true
     * at t=180001 returns true.
     */
    static boolean setReconnectCompleteFlag(boolean isReconnectComplete) {
        synchronized (reconnectLock) {
            Logger.debug(TAG, "再接続完了処理中フラグ現在：" + SSIDService.isReconnectComplete + " " + reconnectCompleteTime + " : 更新希望 :" + isReconnectComplete);

            if (isReconnectComplete) {
                if (SSIDService.isReconnectComplete && System.currentTimeMillis() - reconnectCompleteTime > RECONNECT_COMPLETE_TIMEOUT ) {
                    Logger.debug(TAG, "*** Force isReconnect to set false" + SSIDService.isReconnectComplete);
                    SSIDService.isReconnectComplete = false;
                }

                if (SSIDService.isReconnectComplete)
                    return false;
                SSIDService.isReconnectComplete = isReconnectComplete;
                // The timestamp is refreshed only on a successful acquire, so a rejected call does
                // not extend the three minutes.
                reconnectCompleteTime = System.currentTimeMillis();
            } else {
                SSIDService.isReconnectComplete = isReconnectComplete;
            }
            return true;
        }
    }

    /**
     * Below API 21, it broadcasts success at once without touching Wi-Fi. From API 21, it sets the
     * reconnect flag, which pauses the monitor task for up to three minutes, and asks the platform
     * to disconnect, reassociate and reconnect. No result is returned or broadcast on that path.
     */
    static void reconnectWifi(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notifyConnectResult(context, true);
        }
        else {
            Logger.info(TAG, "reconnectWiFi（再接続処理）開始");
            setReconnectFlag(true);
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            manager.disconnect();
            manager.reassociate();
            manager.reconnect();
        }
    }
    /**
     * Removes only the first saved config whose quoted SSID matches and returns removeNetwork's
     * result. It returns false when nothing matches or the list is null.
     */
    public static boolean removeNetWorkId(WifiManager manager, String ssid) {
        List<WifiConfiguration> m = manager.getConfiguredNetworks();
        if (m == null)  return false;
        for (WifiConfiguration i : m) {
            if(i.SSID.equals("\"" + ssid + "\""))   return manager.removeNetwork(i.networkId);
        }

        return false;
    }

    /**
     * Priority -1 leaves the config's priority unset, because setNetWorkId applies only positive
     * values.
     */
    public static int setNetWorkId(WifiManager manager, String ssid, String key, int securityType) {
        return setNetWorkId(manager, ssid, key, securityType, -1);
    }

    /**
     * Builds a config by securityType: 1 puts the key in WEP slot 0, 2 sets a WPA/WPA2 passphrase,
     * and any other value gives an open network. It returns the id from addNetwork or, if that
     * fails, from updating the first saved config with the same SSID. The result is -1 when both
     * fail.
     */
    public static int setNetWorkId(WifiManager manager, String ssid, String key, int securityType, int priority) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        switch (securityType) {
            case 1: // WEP
                wifiConfig.SSID = "\"" + ssid + "\"";
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN); // WPA2
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA); // WPA1
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP); // aes
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP); // tkip
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40); //WEP40
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104); //WEP104
                // The quotes mark the key as an ASCII string rather than hex digits for the
                // platform.
                wifiConfig.wepKeys[0] = "\"" + key + "\"";
                wifiConfig.wepTxKeyIndex = 0;
                break;
            case 2: // PSK
                wifiConfig.SSID = "\"" + ssid + "\"";
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN); // WPA2
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA); // WPA1
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP); // aes
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP); // tkip
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40); // WEP40
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104); // WEP104
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP); // TKIP
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP); // CCMP
                // The quoted form is the platform's format for an ASCII passphrase.
                wifiConfig.preSharedKey = "\"" + key + "\"";
                break;
            case 0: // open
            default:
                wifiConfig.SSID = "\"" + ssid + "\"";
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN); // WPA2
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA); // WPA1
                wifiConfig.allowedAuthAlgorithms.clear();
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP); // aes
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP); // tkip
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40); // WEP40
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104); // WEP104
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP); // TKIP
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP); // CCMP
                break;
        }

        // Zero or negative values keep the default priority.
        if (priority > 0)
            wifiConfig.priority = priority;

        int networkId = manager.addNetwork(wifiConfig);
        Logger.info(TAG, "addNetwork:" + networkId);
        // addNetwork returned -1, so an existing config with the same quoted SSID gets the new key
        // and is updated instead. Only the first match is updated, and an open type updates it
        // without changes.
        if (networkId == -1) {
            List<WifiConfiguration> m = manager.getConfiguredNetworks();
            if (m == null)  return networkId;
            for (WifiConfiguration i : m) {
                if (!i.SSID.equals(wifiConfig.SSID))    continue;
                switch (securityType){

                    case 1: // WEP
                        i.wepKeys[0] = "\"" + key + "\"";
                        break;

                    case 2: // PSK
                        i.preSharedKey = "\"" + key + "\"";
                        break;

                    case 0: // open
                    default:
                        break;

                }
                // updateNetwork returns the network id on success or -1, which becomes this
                // method's result.
                networkId = manager.updateNetwork(i);
                Logger.info(TAG, "updateNetwork:" + networkId);
                break;
            }

        }
        return networkId;
    }

    /**
     * Start-only service: binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Logger.info(TAG, "onCreate");
    }

    /**
     * Cancelling both the Timer and the task stops further ticks after the service is destroyed.
     */
    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (monitorTask != null) {
            monitorTask.cancel();
            monitorTask = null;
        }
        super.onDestroy();
    }

    /**
     * Left empty; all start handling is in onStartCommand.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    }

    /**
     * Each start cancels the previous task and schedules a new one on the same Timer, running at
     * once and then every 30 seconds. Repeated starts therefore never run two monitors.
     * START_STICKY asks the system to restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(TAG, "onStartCommand");
        final Context appContext = getApplicationContext();
        if (timer == null)
            timer = new Timer();
        if (monitorTask != null) {
            monitorTask.cancel();
            monitorTask = null;
        }
        if (monitorTask == null) {
            monitorTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's single thread. schedule with a period uses fixed-delay
                    // execution, so a long blocking connect postpones the next tick instead of
                    // overlapping it.
                    Logger.info(TAG, "SSID監視", appContext, Logger.getLogBroadcastAction(appContext));
                    WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    if (manager != null) {
                        if (!manager.isWifiEnabled()) {
                            Logger.info(TAG, "WiFi OFF", appContext, Logger.getLogBroadcastAction(appContext));
                            return;
                        }
                        // The task stops only when both features are off; either one alone keeps
                        // it running.
                        if (!AppPrefs.isAutoConnectEnabled(getApplicationContext()) && !AppPrefs.isEtcEnabled(getApplicationContext())) {
                            Logger.info(TAG, "自動接続 OFF", appContext, Logger.getLogBroadcastAction(appContext));
                            return;
                        }
                        ManualConnectionManager dialog_state_manager = ManualConnectionManager.getInstance(appContext);
                        // While a manual connection is in progress, every tick logs a KPI entry,
                        // broadcasts error -91001 and a failed connect result, and does nothing
                        // else.
                        if (dialog_state_manager.isConnecting()) {
                            Logger.info(TAG, "手動接続 開始中", appContext, Logger.getLogBroadcastAction(appContext));
                            NttO2oKpi.addLog(getApplicationContext(), "ACE1", "", "", "", "", "", "", "", "", "", "");
                            NttO2oError.broadcastError(getApplicationContext(), -91001);
                            notifyConnectResult(getApplicationContext(), false);
                            return;
                        }
                        // A reconnect started by reconnectWifi pauses monitoring until the flag is
                        // cleared or expires.
                        if(getReconnectFlag()) {
                            Logger.debug(TAG,"再接続中（光ST自動）");
                            return;
                        }
                        WifiInfo wifiInfo = manager.getConnectionInfo();
                        if (wifiInfo != null) {
                            String cur_ssid = wifiInfo.getSSID();
                            // Unquoted "0x" or "<unknown ssid>" means no readable SSID. A quoted
                            // SSID with the same text is kept.
                            if (cur_ssid != null && !cur_ssid.contains("\"") && (cur_ssid.equals("0x") || cur_ssid.equals("<unknown ssid>"))){
                                cur_ssid = null;
                            }
                            // Already connected: the SSID is reported (deduplicated by
                            // notifySsidChange), and no scan or connect is attempted.
                            if (cur_ssid != null && !cur_ssid.equals("")) {
                                Logger.info(TAG, cur_ssid + "に接続済み", appContext, Logger.getLogBroadcastAction(appContext));
                                notifySsidChange(appContext, wifiInfo);
                                return;
                            }
                            // Clearing the stored pair when disconnected makes the next connection
                            // broadcast again, even to the same access point.
                            AppPrefs.setLastSsid(appContext, null);
                            AppPrefs.setLastBssid(appContext, null);
                        }
                        // startScan only requests a scan; getScanResults returns the latest cached
                        // results, which may predate this request.
                        manager.startScan();
                        List<ScanResult> results = manager.getScanResults();
                        ArrayList<ScanResult> etc_results = new ArrayList<ScanResult>();
                        if (results == null) {
                            Logger.info(TAG, "NO SSID", appContext, Logger.getLogBroadcastAction(appContext));
                            return;
                        }
                        ArrayList<String> flets_ssids = AppPrefs.getFletsSsids(appContext);

                        // Once one listed SSID is too weak or fails to connect, every later listed
                        // SSID in this tick is skipped. With border -75, an SSID at -80 sets the
                        // flag, and a later one at -60 is skipped as well.
                        boolean could_not_connect_flets = false;
                        for (ScanResult result : results) {
                            String ssid = result.SSID.replace("\"", "");
                            // Listed SSIDs are treated specially only when auto-connect is
                            // enabled; otherwise they fall into etc_results with all other
                            // networks.
                            if (flets_ssids != null && flets_ssids.contains(ssid) && AppPrefs.isAutoConnectEnabled(getApplicationContext())) { //fletsAutoConnect
                                Logger.info(TAG, ssid + ", level:" + result.level);
                                if (could_not_connect_flets || result.level <= NttO2oWifi.getWifiBorderLevel(getApplicationContext()))
                                {
                                    could_not_connect_flets = true;
                                    continue;
                                }
                                Logger.info(TAG, ssid + "に接続", appContext, Logger.getLogBroadcastAction(appContext));
                                // On success, it sends the plain, unprefixed "FOUND_FLETS" action
                                // with the SSID and BSSID and ends the tick.
                                if (connectToSsid(appContext, manager, ssid)) {
                                    wifiInfo = manager.getConnectionInfo();
                                    Intent intent = new Intent();
                                    intent.putExtra("SSID", wifiInfo.getSSID());
                                    intent.putExtra("BSSID", wifiInfo.getBSSID());
                                    intent.setAction("FOUND_FLETS");
                                    appContext.sendBroadcast(intent);
                                    return;
                                }
                                could_not_connect_flets = true;
                            }
                            else {
                                etc_results.add(result);
                            }
                        }
                        // Matches shop access points against the remaining scan results. The first
                        // one above the border level that connects ends the tick. Unlike
                        // connectEtcSpot, a failed attempt here continues with the other results
                        // for the same SSID.
                        if (AppPrefs.isEtcEnabled(getApplicationContext())) {
                            ApidInfo[] apids = ShopDataManager.getApidListExcludingSsids(getApplicationContext());
                            if (apids != null && apids.length > 0) {
                                for (ApidInfo apid : apids) {
                                    String ssid = apid.SSID.replace("\"", "");
                                    String pass = apid.WifiPass;
                                    int sec = apid.WifiSec;
                                    Logger.verbose("etcConnect", "ssid:" + ssid +" , sec:" + sec);
                                    if(HttpUtil.isEmpty(ssid))     continue;
                                    for (ScanResult result : etc_results) {
                                        String fixssid = result.SSID.replace("\"", "");
                                        if (fixssid.equals(ssid)) {
                                            Logger.info(TAG, fixssid + ", level:" + result.level);
                                            if (result.level > NttO2oWifi.getWifiBorderLevel(getApplicationContext())) {
                                                Logger.info(TAG, fixssid + "に接続", appContext, Logger.getLogBroadcastAction(appContext));
                                                if (connectToSsidWithKey(appContext, manager, fixssid, pass, sec))
                                                    return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            };

        }
        // Delay 0 runs the first check at once; later runs follow at 30-second intervals.
        timer.schedule(monitorTask, 0, 30 * 1000);
        return START_STICKY;
    }
}
