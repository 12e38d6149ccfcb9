/*
 * Reacts to Wi-Fi state and connectivity broadcasts and decides, from the current SSID and BSSID,
 * whether the device has joined a Hikari station SSID or another listed access point. It then runs
 * the matching flow: KPI logs, dialog broadcasts, connection-result notices, and for Hikari
 * stations on Android M+ with preset APs a Wi-Fi network request, AP ID fetch, HTTP reachability
 * check and login. Repeated broadcasts are filtered by the SSID/BSSID pair and last-connect time
 * kept in AppPrefs. The static networkCallback and the connectTask field act as guards so only one
 * network request or reachability check runs at a time. The reconnect flags in SSIDService let a
 * reconnect attempt bypass the usual filters.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Calendar;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;
import jp.co.ralnolor.NttO2oSdk.data.LocationInfo;

public class NetworkConnectivityReceiver extends BroadcastReceiver {
    private static String logTag = "NetworkConnectivityReceiver";
    /** 制御インテント **/
    public static final String CONNECTIVITY_CHANGE = "connectivity_change";
    /**
     * 光ST後処理タスク
     */
    private AsyncTask connectTask = null;

    /**
     * Holds the callback of the outstanding ConnectivityManager.requestNetwork call, or null when
     * none is pending. It is static, so it is shared by every receiver instance. Both request
     * paths return early while it is non-null. It is cleared when the callback unregisters itself,
     * and the reconnect path also clears it in onLost. connectTask plays the same guard role for
     * the reachability check, but it is an instance field.
     */
    private static ConnectivityManager.NetworkCallback networkCallback;

    /**
     * フレッツ通信完了時処理<br>
     * @param ctx Context
     * @param isAutoConnect 接続成功時=true/判定失敗時=false
     * @param currentSsid 接続SSID
     */
    private void handleFletsConnected(final Context ctx, boolean isAutoConnect, String currentSsid){
        // Runs after the Hikari station flow ends in success or failure. It broadcasts the dialog
        // bundle (number -1, type 5) at once. It also posts a runnable to the main looper that
        // re-registers the Wi-Fi networks 60 seconds later. The two boolean and SSID parameters
        // are not read by the body.
        Logger.verbose(logTag, "光ST接続完了後処理");

        // Wi-Fi自動接続設定
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clears the registered networks with the flag false, then registers them again
                // from the current auto-connect preferences. handleOtherWifiConnected passes true
                // to the same call.
                NetworkDataManager.removeRegisteredNetworks(ctx, false);
                NetworkDataManager.registerWifiNetworks(ctx, AppPrefs.isWifiAutoConnect(ctx), AppPrefs.isWifiEtcAutoConnect(ctx));
                // 光ST自動接続OFFの場合、接続中SSID以外の設定を削除
                if(!AppPrefs.isWifiAutoConnect(ctx)) {
                    WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                    // WifiManager returns the SSID wrapped in double quotes when it decodes as
                    // UTF-8. The quotes are stripped so the value matches the plain SSID form used
                    // in NetworkDataManager and AppPrefs.
                    String currentSsidWithQuotes = wm.getConnectionInfo().getSSID();
                    String nowSsid = null;
                    if (currentSsidWithQuotes != null) {
                        nowSsid = currentSsidWithQuotes.replace("\"", "");
                    } else {
                        // A null SSID is passed through unchanged to removeOtherNetworks.
                        nowSsid = currentSsidWithQuotes;
                    }
                    // The true flag here pairs with the Hikari-station side.
                    // handleOtherWifiConnected calls this with false.
                    NetworkDataManager.removeOtherNetworks(ctx, nowSsid, true);
                }
            }
        }, 60000);

        // The dialog broadcast goes out immediately, before the delayed re-registration has run.
        Bundle b = new Bundle();
        b.putInt("dialogNumber", -1);
        b.putInt("dialog_type", 5);
        NttO2oDialog.sendDialogBroadcast(ctx,b);


    }

    /**
     * 光STへの再接続後、接続成功した通知を送信する
     * @param context Context
     * @return 再接続処理中の場合:true <br>
     *     Android5未満 or 再接続フラグがfalse or 接続先が光ST以外の場合:false<br>
     */
    private boolean notifyConnectionSuccessAfterReconnect(Context context){
        // Decides whether the current broadcast belongs to an SSIDService reconnect to a Hikari
        // station. If so, it takes over: it requests a Wi-Fi network and checks reachability, then
        // reports success. A true result tells onReceive to stop, whether the work was started
        // here or was already running. A false result lets onReceive continue with its normal
        // flow.
        Logger.verbose(logTag, "start connectionSuccessNotifyAfterReconnecting");
        // NetworkRequest and NetworkCallback need API 21, so older devices always fall through to
        // the normal flow.
        if(Build.VERSION.SDK_INT < 21){
            Logger.verbose(logTag, "*** OS version < LOLLIPOP");
            return false;
        }

        if(!SSIDService.getReconnectFlag()){
            Logger.verbose(logTag, "***This device is not reconnecting Wi-Fi");
            return false;

        }
        Logger.verbose(logTag, "***reconnecting Wi-Fi now");
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // 再接続後のSSIDが光STでない場合、処理を抜ける
        if(wifiInfo.getSSID() != null) {
            // When the SSID is null this check is skipped and the method carries on as if the
            // station were a Hikari station.
            String ssid = wifiInfo.getSSID().replace("\"", "");
            if(!AppPrefs.isFletsSsid(ssid, context)){
                Logger.verbose(logTag, "*** current SSID is not hikariST");
                return false;
            }
        }

        // A false return from setReconnectCompleteFlag(true) is treated as "completion already in
        // progress". The method returns true so this broadcast does nothing more.
        if(!SSIDService.setReconnectCompleteFlag(true)){
            Logger.verbose(logTag, "*** now finishing reconnect. ");
            return true;
        }
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // ネットワーク変更要求
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // Asks for a network with Wi-Fi transport and without cellular, so onAvailable should
        // receive the Wi-Fi network.
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI); // Wi-Fi
        builder.removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

        // Each of these three guards returns true, ending onReceive quietly. They cover a request
        // already pending, a reachability task already running, or a process already bound to a
        // network by the M+ flow in onReceive.
        if(networkCallback != null) {
            Logger.error(logTag, "***mNetworkCallback != null");
            return true;
        }
        if (connectTask != null) {
            Logger.error(logTag, "***task != null");
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // デフォルトネットワーク設定済み
            if (ConnectivityManager.getProcessDefaultNetwork() != null){
                Logger.error(logTag, "***defaultNetwork != null");
                return true;
            }
        }
        // Once a Wi-Fi network is available, the callback unregisters itself, clears the static
        // guard and starts a background HTTP check. The result is handled on the main thread.
        networkCallback = new ConnectivityManager.NetworkCallback(){
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);

                // 選択された通信がwifi以外の場合処理を終了する
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                // A non-Wi-Fi network leaves the callback registered, so a later onAvailable for
                // Wi-Fi can still complete the flow.
                if(capabilities == null
                        || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){
                    Logger.verbose(logTag, "***WiFiではないネットワークのため終了");
                    return;
                }

                // NetWorkCallbackの登録解除
                try {
                    // unregisterNetworkCallback throws IllegalArgumentException if the callback is
                    // no longer registered, for example after onLost has already removed it. That
                    // case is ignored.
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }catch (IllegalArgumentException ignore){

                }
                // Clearing the static field lets a later broadcast start a new request instead of
                // being blocked by the guard.
                networkCallback = null;

                // 光STの疎通確認
                connectTask = new AsyncTask(){

                    @Override
                    protected Object doInBackground(Object[] objects) {
                        // Runs on the AsyncTask worker thread. The cast to Void[] succeeds because
                        // execute is called with a new Void[0].
                        return checkFletsConnection((Void[])objects);
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        // onPostExecute runs on the main thread, so the preference writes and
                        // broadcasts in handleFletsCheck happen there.
                        handleFletsCheck((Boolean)o);
                    }

                    protected Boolean checkFletsConnection(Void... nope) {
                        return FletsHikariStationConnection.checkHttpConnection();
                    }
                    protected void handleFletsCheck(Boolean fletsAvailable) {

                        // The task reference is dropped before the result is handled, so a failed
                        // check does not block the next attempt.
                        connectTask = null;
                        Logger.verbose(logTag, "***疎通確認:" + fletsAvailable);
                        if (fletsAvailable) {
                            // 光STへの接続完了後に呼び出される
                            // デフォルトネットワーク解除
                            if (Build.VERSION.SDK_INT >= 23) {
                                // Releases any process-wide network binding. bindProcessToNetwork
                                // exists from API 23, and the deprecated setProcessDefaultNetwork
                                // is used below that.
                                connectivityManager.bindProcessToNetwork(null);
                            } else {
                                ConnectivityManager.setProcessDefaultNetwork(null);
                            }

                            // Records the connect time and the raw quoted SSID and BSSID. These
                            // are captured from wifiInfo when the method started, so onReceive's
                            // duplicate and 60-second filters treat this AP as handled.
                            AppPrefs.setLastConnectTime(context, System.currentTimeMillis());
                            AppPrefs.setStoredSsid(context, wifiInfo.getSSID());
                            AppPrefs.setStoredBssid(context, wifiInfo.getBSSID());

                            NttO2oWifi.getCurrentShopId(context);
                            // The log upload schedule starts 5 seconds later on the main looper,
                            // after the shop ID lookup has been triggered.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LogSender.getInstance(context).startSchedule();
                                }
                            }, 5000);
                            // On success the result is reported and both reconnect flags are
                            // cleared, ending reconnect mode.
                            SSIDService.notifyConnectResult(context, true);
                            SSIDService.setReconnectFlag(false);
                            SSIDService.setReconnectCompleteFlag(false);
                        } else {
                            // On failure only the completion flag is cleared. The reconnect flag
                            // stays set, so the next connectivity broadcast re-enters this method
                            // and can try again.
                            SSIDService.setReconnectCompleteFlag(false);
                        }
                    }
                };
                // Starts the reachability task. connectTask stays non-null until handleFletsCheck
                // runs, which blocks parallel attempts.
                connectTask.execute(new Void[0]);
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                // No-op override that only delegates to the base class.
                super.onLosing(network, maxMsToLive);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                // When the requested network is lost, the callback is removed and the completion
                // flag cleared. That allows the next broadcast to start the reconnect notification
                // again.
                Logger.verbose(logTag, "***onLost");
                // NetWorkCallbackの登録解除
                try {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }catch (IllegalArgumentException ignore){

                }
                networkCallback = null;
                SSIDService.setReconnectCompleteFlag(false);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                // No-op override.
                super.onCapabilitiesChanged(network, networkCapabilities);
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                // No-op override.
                super.onLinkPropertiesChanged(network, linkProperties);
            }
        };

        // The callback fires asynchronously. The method returns true now, so onReceive stops while
        // the request is pending.
        connectivityManager.requestNetwork(builder.build(), networkCallback);
        return true;
    }



    /**
     * 接続間隔のチェック<br>
     * @param context Context
     * @param checkInterval インターバル [msec]
     * @return 前回接続からインターバル以上経過しているか
     */
    static boolean isConnectionIntervalElapsed(Context context,long checkInterval) {
        // Compares the elapsed time since AppPrefs' last connect time with checkInterval. For
        // example, last connect at 1,000,000 ms and now 1,045,000 ms gives a diff of 45,000. With
        // an interval of 60,000 the result is false. A last-connect time later than the clock
        // gives a negative diff and also false.
        Logger.verbose(logTag,"checkConnectionInterval");
        long lastConnect = AppPrefs.getLastConnectTime(context);
        // The Calendar is built only to log the previous connect time in readable form.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastConnect);
        Logger.verbose(logTag,"前回="+calendar.getTime());
        long diff = System.currentTimeMillis() - lastConnect;
        return (diff >= checkInterval);
    }

    /**
     * Wi-Fiの接続完了を待つ<br>
     * @param context Context
     * @param timeout 最大待ち時間 [msec]
     * @return 時間内に接続したか
     */
    static boolean isConnectedWithin(Context context, long timeout) {
        // Polls the Wi-Fi NetworkInfo every 500 ms and blocks the calling thread until it reports
        // connected or the deadline passes. With a timeout of 2000 the state is checked at about
        // 0, 500, 1000, 1500 and 2000 ms. The method returns false after the fifth check if the
        // network is still not connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        long limit = System.currentTimeMillis() + timeout;
        while (true) {
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null && info.isConnected()) {
                return true;
            }
            // The connected check comes before the deadline check, so a timeout of 0 still checks
            // once.
            if (System.currentTimeMillis() >= limit) {
                return false;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Logger.error(logTag, e);
                // An interrupt during the sleep ends the wait with false.
                return false;
            }
        }
    }

    /**
     * Same as isConnectedWithin; the int timeout in milliseconds is widened to long.
     */
    static boolean waitForConnection(Context context, int timeout) {
        return isConnectedWithin(context, timeout);
    }

    /**
     * 他社Wi-Fi接続完了時処理<br>
     * @param ctx Context
     * @param isAutoConnect 接続成功時=true/判定失敗時=false
     * @param currentSsid 接続SSID
     */
    private void handleOtherWifiConnected(final Context ctx, boolean isAutoConnect, String currentSsid){
        // Runs after a non-Hikari listed AP is joined. It broadcasts the dialog bundle (number -1,
        // type 5) and re-registers Wi-Fi networks after 60 seconds. It also ends any manual
        // connection in progress. The boolean and SSID parameters are not read.
        Logger.verbose(logTag, "他社WiFi接続完了後処理");

        // Wi-Fi自動接続設定
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                // Uses the true flag, unlike handleFletsConnected. The removal of other networks
                // depends on the other-Wi-Fi auto-connect preference rather than the Hikari one.
                NetworkDataManager.removeRegisteredNetworks(ctx, true);
                NetworkDataManager.registerWifiNetworks(ctx, AppPrefs.isWifiAutoConnect(ctx), AppPrefs.isWifiEtcAutoConnect(ctx));
                // 他社Wi-Fi自動接続OFFの場合、接続中SSID以外の設定を削除
                if(!AppPrefs.isWifiEtcAutoConnect(ctx)) {
                    WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                    // Quotes are stripped from the SSID as in handleFletsConnected. A null SSID is
                    // passed on as null.
                    String currentSsidWithQuotes = wm.getConnectionInfo().getSSID();
                    String nowSsid = null;
                    if (currentSsidWithQuotes != null) {
                        nowSsid = currentSsidWithQuotes.replace("\"", "");
                    } else {
                        nowSsid = currentSsidWithQuotes;
                    }
                    NetworkDataManager.removeOtherNetworks(ctx, nowSsid, false);
                }
            }
        }, 60000);

        // The dialog broadcast is sent right away, before the delayed network work runs.
        Bundle b = new Bundle();
        b.putInt("dialogNumber", -1);
        b.putInt("dialog_type", 5);
        NttO2oDialog.sendDialogBroadcast(ctx,b);

        // Both the manual-connecting and other-Wi-Fi manual flags are reset only when a manual
        // connection was marked in progress.
        if(ManualConnectionManager.getInstance(ctx).isConnecting()) {
            ManualConnectionManager.getInstance(ctx).setConnecting(false);
            ManualConnectionManager.getInstance(ctx).setEtcConnecting(false);
        }
    }


    @Override
    public void onReceive(final Context context, Intent intent) {
        // Entry point for both Wi-Fi state changes and connectivity changes. The work is ordered
        // as follows. First a local notice is sent, then disconnect clean-up runs. Next the
        // broadcast is gated by OS version and preferences, and filtered for duplicates and the
        // 60-second interval. The reconnect path may then take over. Finally the Hikari and
        // other-AP flows run inside one try block.
        Logger.verbose(logTag,"onReceive");

        Logger.verbose(logTag, "action:" + intent.getAction());
        final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        // Wi-Fi状態変化の通知ブロードキャストの場合はWi-Fi自動接続設定のみ行う
        if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // A Wi-Fi on/off broadcast only re-registers the auto-connect networks. This happens
            // when preset APs are enabled, not skipped, and Wi-Fi is on. Every WIFI_STATE_CHANGED
            // broadcast returns here without the connectivity handling below.
            if (AppPrefs.isPresetApEnabled(context)
                    && !(AppPrefs.isPresetApSkipped(context))) {
                // Wi-Fiオフの場合は処理しない
                if(wifiManager.isWifiEnabled()) {
                    NetworkDataManager.registerWifiNetworks(context, AppPrefs.isWifiAutoConnect(context), AppPrefs.isWifiEtcAutoConnect(context));

                }
            }
            return;
        }

        // 制御ブロードキャスト通知
        Intent notifyIntent = new Intent();
        // Every other broadcast is forwarded in-process as CONNECTIVITY_CHANGE before any filter,
        // so local listeners see it even when onReceive returns early later.
        notifyIntent.setAction(CONNECTIVITY_CHANGE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(notifyIntent);

        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        Logger.verbose(logTag,"SSID=" + wifiInfo.getBSSID() + "(" + wifiInfo.getSSID() + ")");

        String nowSsid = wifiInfo.getSSID();
        String nowBssid = wifiInfo.getBSSID();
        // A null or all-zero BSSID is treated as "not associated". The disconnect work below runs
        // and execution then continues to the gating checks.
        if (nowBssid == null || nowBssid.equals("00:00:00:00:00:00")) {
            Logger.verbose(logTag, "*** 切断時前処理");

            // 切断時（SSIDスキャン無し）は、直前のApIdより切断時のKPIログを出力する
            if (!HttpUtil.isEmpty(AppPrefs.getPreviousBssid(context)) && AppPrefs.getPreviousShopId(context) > 0) {

                // Adds the UCW1 disconnect KPI log for the previous shop. With the location lookup
                // it carries latitude and longitude of the first result, and on failure those
                // fields are blank.
                Logger.verbose(logTag, "*** add disconnect log");
                final int shopId = AppPrefs.getPreviousShopId(context);
                NttO2oMgrApid.getLocationInfo(context, "" + shopId, new NttO2oMgrApid.LocationResultListner() {

                    @Override
                    public void OnFailure(Throwable error) {
                        NttO2oKpi.addLog(context, "UCW1",
                                "","","","","", "" + shopId,"","","","");
                    }
                    @Override
                    public void OnSuccess( LocationInfo[] locationInfo ) {
                        NttO2oKpi.addLog(context, "UCW1",
                                "","","","" + locationInfo[0].latitude, "" + locationInfo[0].longitude, "" + shopId,"","","","");
                    }
                });
            }

            // Resets the previous BSSID and shop ID to null and -10000 unless both already hold
            // those values. For example, an empty BSSID with shop ID 5 makes the inner condition
            // false, so both are reset.
            if(!(HttpUtil.isEmpty(AppPrefs.getPreviousBssid(context)) && AppPrefs.getPreviousShopId(context) == -10000 )){
                Logger.verbose(logTag, "*** clear previous BSSID and ShopId for getCurrentShopId");
                // 切断時前処理のあと、ゼロクリアして変な値が入らないようにしておく
                AppPrefs.setPreviousBssid(context,null);
                AppPrefs.setPreviousShopId(context,-10000);
            }

            // A pending message with non-empty text is shown once on disconnect and then removed
            // from preferences.
            ApidMessage message = AppPrefs.getPendingMessage(context);
            if ((message != null) && (!HttpUtil.isEmpty(message.text))) {
                // メッセージ受信時
                Bundle messageBundle = new Bundle();
                messageBundle.putString("MsgText", message.text);
                messageBundle.putString("MsgUrl", message.url);
                messageBundle.putInt("isWebView", message.isWebView);
                messageBundle.putString("messageTag", message.tag);
                messageBundle.putInt("ID", message.id);

                final Context cxt = context;
                final Resources resource = cxt.getResources();
                // getIdentifier looks up the "ic_launcher" drawable in the app's own package and
                // returns 0 if no such resource exists.
                final int resId = resource.getIdentifier("ic_launcher", "drawable", cxt.getPackageName());
                messageBundle.putInt("iconResId", resId);
                MessageDisplayHelper.getInstance().showDialog(cxt, messageBundle);
                AppPrefs.setPendingMessage(context, null);
            }
        }

        // These diagnostic values are written at error level, so they show even when verbose
        // logging is filtered out.
        Logger.error(logTag, "*Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        Logger.error(logTag, "*PresetAPFlg = " + AppPrefs.isPresetApEnabled(context));

        // Three gates follow. With M+ and preset APs, the receiver continues unless every path is
        // off: Hikari auto, other auto, manual connect and reconnect. With Lollipop+ and a
        // reconnect in progress, it continues unconditionally. Otherwise the legacy path below
        // applies.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (AppPrefs.isPresetApEnabled(context))) {
            Logger.error(logTag, "isWifiAutoConnect = " + AppPrefs.isWifiAutoConnect(context));
            Logger.error(logTag, "isWifiEtcAutoConnect = " + AppPrefs.isWifiEtcAutoConnect(context));
            Logger.error(logTag, "ManualConnection.isStarting = " + ManualConnectionManager.getInstance(context).isConnecting());
            if (!AppPrefs.isWifiAutoConnect(context) && !AppPrefs.isWifiEtcAutoConnect(context) && !ManualConnectionManager.getInstance(context).isConnecting() && !SSIDService.getReconnectFlag()) {
                return;
            }
        }else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (SSIDService.getReconnectFlag())){
            // 光STへの再接続処理継続
        }else {
            // Legacy path with Hikari auto-connect off. Only other-Wi-Fi auto-connect is handled
            // here, and this branch always returns at its end.
            if (!AppPrefs.isWifiAutoConnect(context)) {
                // 光ST自動接続OFF
                Logger.verbose(logTag, "自動接続 OFF");
                if (AppPrefs.isWifiEtcAutoConnect(context)) {
                    String storedSsid = AppPrefs.getStoredSsid(context);
                    String storedBssid = AppPrefs.getStoredBssid(context);
                    //Wifi接続
                    String bssid = null;
                    // Only an associated BSSID is matched against the stored pair and the AP list.
                    if (nowBssid != null && !nowBssid.equals("00:00:00:00:00:00")) {

                        bssid = nowBssid.replace("\"", ""); // "除去
                        Logger.verbose(logTag, "SSID:" + storedSsid + "=>" + nowSsid + ", BSSID:" + storedBssid + "=>" + bssid);
                        // nowSsid here is still the raw quoted SSID, matching the raw value stored
                        // by setStoredSsid, so an unchanged AP is ignored.
                        if (nowSsid.equals(storedSsid) && storedBssid.equals(bssid)) {
                            Logger.verbose(logTag, "return");
                            return;
                        }
                        // The new pair is stored before matching, so the next broadcast for the
                        // same AP stops at the duplicate check even if it matches no listed AP.
                        AppPrefs.setStoredSsid(context,wifiInfo.getSSID());
                        AppPrefs.setStoredBssid(context,wifiInfo.getBSSID());

                        // The quotes are removed only for comparison with ApidInfo.SSID, which
                        // holds plain SSIDs.
                        nowSsid = wifiInfo.getSSID().replace("\"", ""); // "除去
                        ApidInfo[] pApidInfos = ShopDataManager.getApidListExcludingSsids(context);
                        if (pApidInfos != null) {
                            for (ApidInfo apidInfo : pApidInfos) {
                                // Only the first list entry whose SSID equals the current one is
                                // logged (EACN2), announced with dialog 23102 type 3, and reported
                                // as a success.
                                if (nowSsid.equals(apidInfo.SSID)) {
                                    NttO2oKpi.addLog(context, "EACN2", "", "", "", String.valueOf(apidInfo.Latitude), String.valueOf(apidInfo.Longitude), String.valueOf(apidInfo.ID), "", "", "", "");
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("dialogNumber", 23102);
                                    bundle.putInt("dialog_type", 3);
                                    NttO2oDialog.sendDialogBroadcast(context, bundle);
                                    Logger.verbose(logTag, "接続成功", context, Logger.getLogBroadcastAction(context));
                                    SSIDService.notifyConnectResult(context, true);
                                    NttO2oWifi.getCurrentShopId(context);
                                    break;
                                }
                            }
                        }
                    }else{
                        Logger.verbose(logTag, "BSSID=null or 00:00:00:00:00:00");
                        // Stores the literal string "null" so the stored values stay non-null for
                        // later equals calls and never match a real association.
                        AppPrefs.setStoredSsid(context,"null");
                        AppPrefs.setStoredBssid(context,"null");
                    }
                }
                return;
            } else {
                // 光ST自動接続ON
                if (ManualConnectionManager.getInstance(context).isConnecting()) {
                    // In the legacy path with Hikari auto-connect on, a manual connection in
                    // progress takes priority and this receiver does nothing.
                    Logger.verbose(logTag, "手動接続 開始中");
                    return;
                }
                // Also does nothing while AutoWiFiService reports that it is running.
                if( AutoWiFiService.running ) {
                    // 実行中なので何もしない
                    return;
                }
            }
        }

        //Wifi接続
        String bssid = null;
        String storedSsid = AppPrefs.getStoredSsid(context);
        String storedBssid = AppPrefs.getStoredBssid(context);

        // With no association there is nothing to match. The stored pair is reset to "null" unless
        // a reconnect is running, so the next association is not mistaken for a duplicate.
        if(nowBssid == null || nowBssid.equals("00:00:00:00:00:00")){
            Logger.verbose(logTag, "BSSID=null or 00:00:00:00:00:00");
            if(!SSIDService.getReconnectFlag()) {
                AppPrefs.setStoredSsid(context,"null");
                AppPrefs.setStoredBssid(context,"null");
            }
            return;
        }else{
            //nullではなかったなら
            bssid = nowBssid.replace("\"", ""); // "除去
            // The duplicate and interval filters are skipped for a manual connection on M+ with
            // preset APs, and for any reconnect. Those flows must act even on the same AP.
            if(!((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (AppPrefs.isPresetApEnabled(context)) && ManualConnectionManager.getInstance(context).isConnecting())) {
                if (!SSIDService.getReconnectFlag()) {
                    Logger.verbose(logTag, "SSID:" + storedSsid + "=>" + nowSsid + ", BSSID:" + storedBssid + "=>" + bssid);
                    // Same raw-SSID and BSSID comparison as in the legacy branch; an unchanged AP
                    // is ignored.
                    if (nowSsid.equals(storedSsid) && storedBssid.equals(bssid)) {
                        Logger.verbose(logTag, "return");
                        return;
                    }

                    // 接続間隔が1分経っていなければ処理しない
                    if (!isConnectionIntervalElapsed(context, 60000L)) {
                        AppPrefs.setStoredSsid(context,wifiInfo.getSSID());
                        AppPrefs.setStoredBssid(context,wifiInfo.getBSSID());
                        Logger.verbose(logTag, "return");
                        return;
                    }
                }
            }
        }


        // 再接続後の場合、ここで接続成功をユーザーへ通知する
        if (notifyConnectionSuccessAfterReconnect(context)){
            // When the reconnect path has taken over or is already running, nothing else is done
            // for this broadcast.
            return;
        }
        SSIDService.notifySsidChange(context, wifiInfo);
        // Every exception from the flows below, including those thrown inside this method, is
        // caught and logged at the end. Callbacks that run later are not covered by this catch.
        try{
            if (wifiInfo.getSSID() == null){
                return;
            }
            // Quotes are removed so the SSID can be compared with AppPrefs' Hikari SSIDs and
            // ApidInfo.SSID.
            String currentSsid = wifiInfo.getSSID().replace("\"", ""); // "除去
            ApidInfo[] pApidInfos = ShopDataManager.getApidShopList(context);

            Logger.error(logTag, "**Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
            Logger.error(logTag, "**PresetAPFlg = " + AppPrefs.isPresetApEnabled(context));

            // Android M+ with preset APs enabled uses the network-request flow for Hikari stations
            // and the shop-list match for other APs. Every other case uses the simpler branch
            // further below.
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (AppPrefs.isPresetApEnabled(context))) {
                // 光STか否か判定
                if (AppPrefs.isFletsSsid(currentSsid, context)) {
                    Logger.verbose(logTag, "対象光ST：" + currentSsid);
                    final ConnectivityManager connectivityManager =
                            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // 通信状態確認
                    if (connectivityManager.getActiveNetworkInfo().getState() != NetworkInfo.State.CONNECTED) {
                        return;
                    } else {
                        Logger.verbose(logTag, "NetworkInfo.State.CONNECTED");
                    }
                    // A manual connection, outside a reconnect, is handed to
                    // ManualConnectionManager with the current WifiInfo, and this flow stops.
                    if (ManualConnectionManager.getInstance(context).isConnecting() && !SSIDService.getReconnectFlag()) {
                        // 手動接続
                        ManualConnectionManager.getInstance(context).startConnection(wifiInfo);
                        return;
                    }else {
                        if((AppPrefs.isWifiAutoConnect(context)) || SSIDService.getReconnectFlag() ) {
                            // flets自動接続
                            // ネットワーク変更要求
                            NetworkRequest.Builder builder = new NetworkRequest.Builder();
                            // Unlike the reconnect request, cellular is not removed here.
                            // onAvailable binds to whatever network the request yields.
                            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI); // Wi-Fi
                            // Returns while a network request is pending or a reachability task is
                            // running, so the flow never runs twice at once.
                            if (networkCallback != null) {
                                return;
                            }
                            if (connectTask != null) {
                                // 光STとの接続を既に試みているので何もしない
                                return;
                            }

                            // Wifi接続
                            AppPrefs.setLastConnectTime(context, System.currentTimeMillis());
                            AppPrefs.setStoredSsid(context, wifiInfo.getSSID());
                            AppPrefs.setStoredBssid(context, wifiInfo.getBSSID());

                            // The chain runs in this order. First the process is bound to the
                            // provided network. Then the AP ID is fetched and reachability is
                            // checked in the background. If not reachable, connectAp logs in.
                            // Every end point releases the binding and calls handleFletsConnected.
                            networkCallback = new ConnectivityManager.NetworkCallback() {
                                @Override
                                public void onAvailable(Network network) {
                                    super.onAvailable(network);

                                    boolean bindResult;
                                    // デフォルトネットワークにWi-Fiを設定
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // Binding the whole process sends the following HTTP calls
                                        // for the AP ID, reachability and login over this network.
                                        // The bind result is only logged.
                                        bindResult = connectivityManager.bindProcessToNetwork(network);
                                    } else {
                                        bindResult = ConnectivityManager.setProcessDefaultNetwork(network);
                                    }

                                    // NetWorkCallbackの登録解除
                                    try {
                                        // The callback removes itself after the first onAvailable,
                                        // ignoring IllegalArgumentException if it was already
                                        // unregistered.
                                        connectivityManager.unregisterNetworkCallback(networkCallback);
                                    }catch (IllegalArgumentException ignore){

                                    }

                                    // Clearing the static guard allows a new request once this
                                    // attempt's task has finished.
                                    networkCallback = null;
                                    Logger.verbose(logTag, "ネットワーク切替：" + bindResult);

                                    // AP_ID取得
                                    FletsHikariStationConnection.fetchApIdAsync(
                                            context,
                                            1,
                                            new FletsHikariStationConnection.getApResultListner() {
                                                @Override
                                                public void onProgress(int progressState) {

                                                }

                                                @Override
                                                public void onSuccess(final String pwKey, final int apId) {

                                                    // Reachability runs in the background and its result
                                                    // is handled on the main thread, as in the reconnect
                                                    // flow. The pwKey from onSuccess is later used to
                                                    // pick the best AP for the KPI logs.
                                                    connectTask = new AsyncTask() {
                                                        @Override
                                                        protected Object doInBackground(Object[] objects) {
                                                            return checkFletsConnection((Void[])objects);
                                                        }

                                                        @Override
                                                        protected void onPostExecute(Object o) {
                                                            handleFletsCheck((Boolean) o);
                                                        }

                                                        protected Boolean checkFletsConnection(Void... nope) {
                                                            return FletsHikariStationConnection.checkHttpConnection();
                                                        }
                                                        protected void handleFletsCheck(Boolean fletsAvailable) {

                                                            // The task reference is released first so the next
                                                            // broadcast can retry.
                                                            connectTask = null;
                                                            Logger.verbose(logTag, "疎通確認:" + fletsAvailable);
                                                            // Reachable means already online. The binding is
                                                            // released, the time and pair recorded, success
                                                            // reported and the reconnect flag cleared before the
                                                            // follow-up processing.
                                                            if (fletsAvailable) {
                                                                // 光STへの接続完了後に呼び出される
                                                                // デフォルトネットワーク解除
                                                                if (Build.VERSION.SDK_INT >= 23) {
                                                                    connectivityManager.bindProcessToNetwork(null);
                                                                } else {
                                                                    ConnectivityManager.setProcessDefaultNetwork(null);
                                                                }

                                                                AppPrefs.setLastConnectTime(context, System.currentTimeMillis());
                                                                AppPrefs.setStoredSsid(context, wifiInfo.getSSID());
                                                                AppPrefs.setStoredBssid(context, wifiInfo.getBSSID());
                                                                SSIDService.notifyConnectResult(context, true);
                                                                SSIDService.setReconnectFlag(false);
                                                                handleFletsConnected(context, true, currentSsid);

                                                            } else {
                                                                // The FlagStore flag is true for the duration of the
                                                                // connectAp login and is set back to false in both
                                                                // onConnected and onError.
                                                                FlagStore.getInstance().setFlag(true);

                                                                // The process stays bound to the Wi-Fi network while
                                                                // connectAp runs, and each of its result callbacks
                                                                // releases the binding.
                                                                FletsHikariStationConnection.connectAp(context, 1, new FletsHikariStationConnection.connectApResultListner() {
                                                                    @Override
                                                                    public void onConnected() {
                                                                        // On login success the binding is released, the flag
                                                                        // cleared and follow-up processing runs. No connect
                                                                        // result is reported from here.
                                                                        Logger.verbose(logTag, "onSuccess");
                                                                        // デフォルトネットワーク解除
                                                                        if (Build.VERSION.SDK_INT >= 23) {
                                                                            connectivityManager.bindProcessToNetwork(null);
                                                                        } else {
                                                                            ConnectivityManager.setProcessDefaultNetwork(null);
                                                                        }
                                                                        FlagStore.getInstance().setFlag(false);

                                                                        handleFletsConnected(context, true, currentSsid);
                                                                    }

                                                                    @Override
                                                                    public void onError(int errorCode) {
                                                                        Logger.verbose(logTag, "onFailure");
                                                                        // デフォルトネットワーク解除
                                                                        if (Build.VERSION.SDK_INT >= 23) {
                                                                            connectivityManager.bindProcessToNetwork(null);
                                                                        } else {
                                                                            ConnectivityManager.setProcessDefaultNetwork(null);
                                                                        }

                                                                        // Each of the three listed errors maps to its own
                                                                        // KPI code and error broadcast code, and all three
                                                                        // share dialog 23201 type 3. Other error codes
                                                                        // produce none of these but still report failure
                                                                        // below.
                                                                        switch (errorCode) {
                                                                            case FletsHikariStationConnection.ERROR_LOGIN_FAILED:
                                                                                // ログ出力
                                                                                NttO2oKpi.addLog(context, "ACE8",
                                                                                        "", "", "", "", "", "", "", "", "", "");
                                                                                NttO2oError.broadcastError(context, -91701);
                                                                                Bundle bundle2 = new Bundle();
                                                                                bundle2.putInt("dialogNumber", 23201);
                                                                                bundle2.putInt("dialog_type", 3);
                                                                                NttO2oDialog.sendDialogBroadcast(context, bundle2);
                                                                                break;
                                                                            case FletsHikariStationConnection.ERROR_TASK_ID_EMPTY:
                                                                                NttO2oKpi.addLog(context, "ACE9",
                                                                                        "", "", "", "", "", "", "", "", "", "");
                                                                                NttO2oError.broadcastError(context, -91801);
                                                                                Bundle bundle3 = new Bundle();
                                                                                bundle3.putInt("dialogNumber", 23201);
                                                                                bundle3.putInt("dialog_type", 3);
                                                                                NttO2oDialog.sendDialogBroadcast(context, bundle3);
                                                                                break;
                                                                            case FletsHikariStationConnection.ERROR_CONNECTION_CHECK_TIMEOUT:
                                                                                NttO2oKpi.addLog(context, "ACE10",
                                                                                        "", "", "", "", "", "", "", "", "", "");
                                                                                NttO2oError.broadcastError(context, -91901);
                                                                                Bundle bundle4 = new Bundle();
                                                                                bundle4.putInt("dialogNumber", 23201);
                                                                                bundle4.putInt("dialog_type", 3);
                                                                                NttO2oDialog.sendDialogBroadcast(context, bundle4);
                                                                                break;
                                                                        }
                                                                        // Every error path reports failure, clears the flag
                                                                        // and runs the follow-up with isAutoConnect false.
                                                                        SSIDService.notifyConnectResult(context, false);
                                                                        FlagStore.getInstance().setFlag(false);
                                                                        handleFletsConnected(context, false, null);
                                                                    }

                                                                    @Override
                                                                    public void onProgress(int progressState) {
                                                                        Logger.verbose(logTag, "onProgress=" + progressState);
                                                                        // Progress is mapped to KPI logs and dialogs.
                                                                        // CHECKING_NETWORK logs ACN1 and shows dialog 23001.
                                                                        // LOGIN_DONE logs ACN2, shows 23101 and asks
                                                                        // SSIDService to reconnect Wi-Fi. ALREADY_CONNECTED
                                                                        // logs ACN3 and reports success without a dialog.
                                                                        if (progressState == FletsHikariStationConnection.PROGRESS_CHECKING_NETWORK) {
                                                                            NttO2oKpi.addLog(context, "ACN1", "", "", "", "", "", "", "", "", "", "");
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("dialogNumber", 23001);
                                                                            bundle.putInt("dialog_type", 3);
                                                                            NttO2oDialog.sendDialogBroadcast(context, bundle);
                                                                        } else if (progressState == FletsHikariStationConnection.PROGRESS_LOGIN_DONE) {
                                                                            // The best AP for the received pwKey supplies
                                                                            // latitude, longitude and ID for the log. When none
                                                                            // is found, the fields stay blank.
                                                                            ApidInfo apidInfo = ShopDataManager.getBestApid(context, pwKey);
                                                                            if (apidInfo != null) {
                                                                                NttO2oKpi.addLog(context, "ACN2", "", "", "", String.valueOf(apidInfo.Latitude), String.valueOf(apidInfo.Longitude), String.valueOf(apidInfo.ID), "", "", "", "");
                                                                            } else {
                                                                                NttO2oKpi.addLog(context, "ACN2", "", "", "", "", "", "", "", "", "", "");
                                                                            }
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("dialogNumber", 23101);
                                                                            bundle.putInt("dialog_type", 3);
                                                                            NttO2oDialog.sendDialogBroadcast(context, bundle);
                                                                            SSIDService.reconnectWifi(context);
                                                                        } else if (progressState == FletsHikariStationConnection.PROGRESS_ALREADY_CONNECTED) {
                                                                            // Same location lookup as for LOGIN_DONE, logged as
                                                                            // ACN3.
                                                                            ApidInfo apidInfo = ShopDataManager.getBestApid(context, pwKey);
                                                                            if (apidInfo != null) {
                                                                                NttO2oKpi.addLog(context, "ACN3", "", "", "", String.valueOf(apidInfo.Latitude), String.valueOf(apidInfo.Longitude), String.valueOf(apidInfo.ID), "", "", "", "");
                                                                            } else {
                                                                                NttO2oKpi.addLog(context, "ACN3", "", "", "", "", "", "", "", "", "", "");
                                                                            }
                                                                            SSIDService.notifyConnectResult(context, true);
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }


                                                    };
                                                    // Starts the reachability check for this attempt;
                                                    // connectTask stays set until handleFletsCheck.
                                                    connectTask.execute(new Void[0]);
                                                }

                                                @Override
                                                public void onFailure(int errorCode) {
                                                    // When fetching the AP ID fails, the binding is
                                                    // undone through HttpUtil.bindToDefaultNetwork
                                                    // rather than the bind(null) calls used elsewhere.
                                                    Logger.verbose(logTag, "ap_id取得失敗:" + errorCode);
                                                    // デフォルトネットワーク解除
                                                    HttpUtil.bindToDefaultNetwork(context);
                                                    Logger.verbose(logTag, "ネットワーク切り戻し" + errorCode);
                                                    // NOT_TARGET and AP_ID_FAILED each get their own KPI
                                                    // and error broadcast codes. Any other code adds
                                                    // neither, but failure is still reported.
                                                    switch (errorCode) {
                                                        case FletsHikariStationConnection.ERROR_NOT_TARGET:
                                                            // ログ出力
                                                            NttO2oKpi.addLog(context, "ACE6",
                                                                    "", "", "", "", "", "", "", "", "", "");
                                                            NttO2oError.broadcastError(context, -91501);
                                                            break;
                                                        case FletsHikariStationConnection.ERROR_AP_ID_FAILED:
                                                            NttO2oKpi.addLog(context, "ACE5",
                                                                    "", "", "", "", "", "", "", "", "", "");
                                                            NttO2oError.broadcastError(context, -91401);
                                                            break;
                                                        default:
                                                            break;
                                                    }

                                                    // Failure is reported, the FlagStore flag is cleared
                                                    // and the follow-up runs with isAutoConnect false.
                                                    SSIDService.notifyConnectResult(context, false);
                                                    FlagStore.getInstance().setFlag(false);
                                                    handleFletsConnected(context, false, null);
                                                }
                                            }); // END:FletsHikariStationConnection.fetchApIdAsync

                                }

                                // This override and the next three only delegate to the base
                                // class. This onLost does not unregister the callback or clear the
                                // guard.
                                @Override
                                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                                    super.onCapabilitiesChanged(network, networkCapabilities);
                                }

                                @Override
                                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                                    super.onLinkPropertiesChanged(network, linkProperties);
                                }

                                @Override
                                public void onLosing(Network network, int maxMsToLive) {
                                    super.onLosing(network, maxMsToLive);
                                }

                                @Override
                                public void onLost(Network network) {
                                    super.onLost(network);
                                }
                            };

                            // requestNetwork keeps the callback registered until onAvailable
                            // removes it.
                            connectivityManager.requestNetwork(builder.build(), networkCallback);
                        }
                    }
                } else {
                    // 光STでない場合
                    if(!ManualConnectionManager.getInstance(context).isConnecting() && !AppPrefs.isWifiEtcAutoConnect(context)){
                        return;
                    }

                    // 光ST以外へのWi-Fi接続
                    if (pApidInfos != null) {
                        // Matches the current SSID against the full shop AP list, unlike the other
                        // branches, which use getApidListExcludingSsids.
                        for (ApidInfo apidInfo : pApidInfos) {
                            Logger.verbose(logTag, "apidInfo.SSID:" + apidInfo.SSID);
                            // At the first matching entry the pair is stored, the connection is
                            // logged and reported, and the method returns. If nothing matches, the
                            // loop ends without any action.
                            if (currentSsid.equals(apidInfo.SSID)) {
                                // Marks the manual connection as an other-Wi-Fi one;
                                // handleOtherWifiConnected clears both flags afterwards.
                                if (ManualConnectionManager.getInstance(context).isConnecting()) {
                                    // 手動接続(他社)
                                    ManualConnectionManager.getInstance(context).setEtcConnecting(true);
                                }

                                AppPrefs.setStoredSsid(context, wifiInfo.getSSID());
                                AppPrefs.setStoredBssid(context, wifiInfo.getBSSID());

                                if (apidInfo != null) {
                                    Logger.verbose(logTag, "「他社WiFi」の接続に成功しました。:" + apidInfo.SSID);
                                    // A manual connection logs EMCN2 without a dialog. An
                                    // automatic one logs EACN2 and shows dialog 23102 type 3.
                                    if (ManualConnectionManager.getInstance(context).isConnecting()) {
                                        // 手動接続
                                        if (apidInfo != null) {
                                            NttO2oKpi.addLog(context, "EMCN2", "", "", "", String.valueOf(apidInfo.Latitude), String.valueOf(apidInfo.Longitude), String.valueOf(apidInfo.ID), "", "", "", "");
                                        }
                                    } else {
                                        NttO2oKpi.addLog(context, "EACN2", "", "", "", String.valueOf(apidInfo.Latitude), String.valueOf(apidInfo.Longitude), String.valueOf(apidInfo.ID), "", "", "", "");
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("dialogNumber", 23102);
                                        bundle.putInt("dialog_type", 3);
                                        NttO2oDialog.sendDialogBroadcast(context, bundle);
                                    }
                                    Logger.verbose(logTag, "接続成功", context, Logger.getLogBroadcastAction(context));
                                    SSIDService.notifyConnectResult(context, true);
                                    NttO2oWifi.getCurrentShopId(context);
                                }
                                // Also ends the manual connection state and schedules network
                                // re-registration.
                                handleOtherWifiConnected(context, true, currentSsid);
                                return;
                            }
                        }
                    }else{
                        // Without a shop AP list there is nothing to match.
                        return;
                    }
                }
            }else{


                // Below M or without preset APs, a Hikari SSID outside a reconnect is recorded and
                // announced with a FOUND_FLETS broadcast instead of being connected here.
                if (AppPrefs.isFletsSsid(currentSsid, context) && !SSIDService.getReconnectFlag()) {
                    // flets対象の場合
                    AppPrefs.setLastConnectTime(context, System.currentTimeMillis());
                    AppPrefs.setStoredSsid(context, wifiInfo.getSSID());
                    AppPrefs.setStoredBssid(context, wifiInfo.getBSSID());

                    // 光ST検出を通知
                    Intent intent2 = new Intent();
                    intent2.putExtra("SSID", wifiInfo.getSSID());
                    intent2.putExtra("BSSID", wifiInfo.getBSSID());
                    intent2.setAction("FOUND_FLETS");

                    // context.sendBroadcast is system-wide, unlike the LocalBroadcastManager
                    // notice at the start. The extras carry the raw quoted SSID and the BSSID.
                    context.sendBroadcast(intent2);

                }else {
                    // Other APs are handled only with other-Wi-Fi auto-connect on, using the same
                    // first-match logging and dialog as the legacy branch.
                    if(AppPrefs.isWifiEtcAutoConnect(context)) {
                        // 光ST以外へのWi-Fi接続
                        ApidInfo[] pApidInfos2 = ShopDataManager.getApidListExcludingSsids(context);
                        if (pApidInfos2 != null) {
                            for (ApidInfo apidInfo : pApidInfos2) {
                                if (currentSsid.equals(apidInfo.SSID)) {
                                    AppPrefs.setStoredSsid(context, wifiInfo.getSSID());
                                    AppPrefs.setStoredBssid(context, wifiInfo.getBSSID());

                                    // フレッツ以外の接続(AP接続)
                                    NttO2oKpi.addLog(context, "EACN2", "", "", "", String.valueOf(apidInfo.Latitude), String.valueOf(apidInfo.Longitude), String.valueOf(apidInfo.ID), "", "", "", "");
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("dialogNumber", 23102);
                                    bundle.putInt("dialog_type", 3);
                                    NttO2oDialog.sendDialogBroadcast(context, bundle);
                                    Logger.verbose(logTag, "接続成功", context, Logger.getLogBroadcastAction(context));
                                    SSIDService.notifyConnectResult(context, true);
                                    NttO2oWifi.getCurrentShopId(context);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            // Exceptions are only logged. The broadcast is still considered handled, and the
            // stored state reflects whatever steps completed before the throw.
            Logger.error(logTag, e);
        }

    }
}
