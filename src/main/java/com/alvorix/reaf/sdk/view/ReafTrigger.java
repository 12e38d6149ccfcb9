/*
 * Public entry points the host app calls to run the SDK. They start and stop iBeacon scanning with
 * a log-drop alarm, and schedule shop-list notification alarms at 11, 17 and 21 o'clock. They also
 * build web URLs, open the shop list and check-in history screens, and start the Wi-Fi SDK. State
 * is shared through Prefs: "user_id" written by startScan and read when URLs are built, "beacon"
 * for scan on/off, "fake_push" guarding the scheduler, and one "at_NN_oclock" flag per slot that
 * the restart methods read. Alarm request codes all derive from requestCodeBase, and most methods
 * report a caught Throwable instead of rethrowing it.
 */
package com.alvorix.reaf.sdk.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.alvorix.reaf.sdk.net.AlarmScheduler;
import com.alvorix.reaf.sdk.net.SaltedHasher;
import com.alvorix.reaf.sdk.util.AppConfig;
import com.alvorix.reaf.sdk.util.ErrorReporter;
import com.alvorix.reaf.sdk.util.LocationUtil;
import com.alvorix.reaf.sdk.util.Prefs;
import com.alvorix.reaf.sdk.ibeacon.ReafService;
import com.alvorix.reaf.sdk.timer.FakePushService;
import com.alvorix.reaf.sdk.timer.LogDropService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Random;

import jp.co.ralnolor.NttO2oSdk.NttO2oKpi;
import jp.co.ralnolor.NttO2oSdk.NttO2oMgrApid;
import jp.co.ralnolor.NttO2oSdk.NttO2oUserid;
import jp.co.ralnolor.NttO2oSdk.NttO2oUtil;
import jp.co.ralnolor.NttO2oSdk.NttO2oWifi;
import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;

/**
 * SDKをアプリに組み込む際に必要とされるインターフェースをまとめたクラスです。
 */
@SuppressWarnings({"deprecation"})
public class ReafTrigger {

    // スキャンとタイマー通知
    /**
     * スキャンとタイマー通知を開始
     */
    public static void startService(Context context, String user_id) {

        // Scan first, then the scheduler. startScan catches its own errors, so a failure there
        // does not stop the scheduler from being started.
        try {

            startScan(context, user_id);
            startFakePushScheduler(context, user_id);

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }
    }

    /**
     * スキャンとタイマー通知を開始(デフォルトをOFFにする)
     */
    public static void startServicePushDefaultAllOff(Context context, String user_id) {

        try {

            // Same as startService, except that the scheduler variant only sets "fake_push" and
            // schedules no slot, so every notification slot stays off until one of the
            // start…Oclock methods is called.
            startScan(context, user_id);
            startFakePushSchedulerDefaultAllOff(context, user_id);

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }
    }

    /**
     * スキャンとタイマー通知を開始
     * <p/>
     * ask_if_denied が true で位置情報の権限がない場合は、権限を要求してから開始する
     */
    public static void startService(Activity activity, String user_id) {
        // Passes ask_if_denied as false, so this overload never asks for permission.
        startService(activity, user_id, false);
    }
    public static void startService(Activity activity, String user_id, boolean ask_if_denied) {
        if (ask_if_denied) {
            // Asks for coarse location only when neither location permission is held and no
            // rationale is due. The request is asynchronous with request code 0, and the service
            // is started right after without waiting for the user's answer.
            if (!checkPermission(activity) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        }
        // The cast is needed: with an Activity argument the call would resolve to
        // startService(Activity, String) and recurse back into this method.
        startService((Context) activity, user_id);
    }

    /**
     * iBeacon スキャンとログ削除用のタイマーを開始
     */
    public static void startScan(Context context, String user_id) {

        // "user_id" is saved before the service starts; getTopUrl and ShopListActivity.buildUrl
        // read it to add hashed_cuid. The log-drop alarm below uses hour 5, no jitter and
        // requestCodeBase itself, while the notification slots use base-1 to base-3, so these
        // codes never collide.
        try {

            // 認証用IDを保存
            Prefs.putString(context, "user_id", user_id);

            // スキャンをON
            Prefs.putBoolean(context, "beacon", true);

            // iBeacon スキャンのスタート
            Intent intent = new Intent(context, ReafService.class);
            context.startService(intent);

            // ログ削除用のタイマー
            AlarmScheduler.schedule(context, LogDropService.class, 5, 0,
                    requestCodeBase(context));

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }
    }

    /**
     * スキャンとタイマー通知を停止
     */
    public static void stopService(Context context, String user_id) {

        // stopScan removes "user_id", so URLs built afterwards carry no hashed_cuid.
        try {

            stopScan(context, user_id);
            stopFakePushScheduler(context, user_id);

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }
    }

    // スキャンを停止
    public static void stopScan(Context context, String user_id) {

        // Undoes startScan step for step: removes "user_id", sets "beacon" false, stops
        // ReafService and cancels the log-drop alarm.
        try {

            // 認証用IDを削除
            Prefs.remove(context, "user_id");

            // スキャンをOFF
            Prefs.putBoolean(context, "beacon", false);

            // iBeacon スキャンのストップ
            Intent intent = new Intent(context, ReafService.class);
            context.stopService(intent);

            // The cancel finds the alarm only if requestCodeBase returns the same value as at
            // scheduling time; if the configured medium id changed in between, a different code is
            // cancelled.
            AlarmScheduler.cancel(context, LogDropService.class, requestCodeBase(context));

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }
    }

    // スキャンのサービスだけを停止 (設定はそのまま)
    public static void stopScanWithNonBreakingFlag(Context context, String user_id) {

        // Unlike stopScan, this leaves "user_id", "beacon" and the log-drop alarm untouched, so
        // stored state still says scanning is on.
        try {

            // iBeacon スキャンのストップ
            Intent intent = new Intent(context, ReafService.class);
            context.stopService(intent);

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }
    }

    // The "fake_push" flag makes this run once: after it is set, later calls return at once, so a
    // repeated startService does not turn back on a 17 o'clock slot that was stopped.
    // stopFakePushScheduler clears the flag.
    public static void startFakePushScheduler(Context context, String user_id) {

        try {

            if (Prefs.getBoolean(context, "fake_push")) {
                return;
            }

            // Prefs にも記録
            Prefs.putBoolean(context, "fake_push", true);

            // デフォルトでは 17:00 のみ開始
            startShopListNotificationAt17Oclock(context);

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }
    }

    // Sets the same flag without scheduling anything. Because startFakePushScheduler checks that
    // flag, calling this first makes a later startFakePushScheduler schedule nothing either.
    public static void startFakePushSchedulerDefaultAllOff(Context context, String user_id) {

        try {

            if (Prefs.getBoolean(context, "fake_push")) {
                return;
            }

            // Prefs にも記録
            Prefs.putBoolean(context, "fake_push", true);

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }
    }

    // Reschedules only the slots whose "at_NN_oclock" flag is true, each with a fresh random
    // jitter. It does not check "fake_push".
    public static void restartFakePushScheduler(Context context, String user_id) {

        try {

            restartShopListNotificationAt11Oclock(context);
            restartShopListNotificationAt17Oclock(context);
            restartShopListNotificationAt21Oclock(context);

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }
    }

    // Clears "fake_push" first, so a later startFakePushScheduler schedules the 17 o'clock slot
    // again. It then cancels all three slots and clears their flags.
    public static void stopFakePushScheduler(Context context, String user_id) {

        try {

            // Prefs にも記録
            Prefs.putBoolean(context, "fake_push", false);

            // 全時間帯を停止
            stopShopListNotificationAt11Oclock(context);
            stopShopListNotificationAt17Oclock(context);
            stopShopListNotificationAt21Oclock(context);

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }
    }

    // 店舗リスト通知を開始

    public static void startShopListNotificationAt11Oclock(Context context) {

        // The request code is base-1; 17 uses base-2 and 21 uses base-3. For example, medium id 2
        // gives base 9449 + 8 = 9457, so this slot uses 9456. The flag is set only after
        // scheduling succeeds, so a throwing schedule leaves it unchanged.
        try {

            // 店舗リスト通知用のタイマーのセット
            AlarmScheduler.schedule(context, FakePushService.class, 11, randomJitter(),
                    requestCodeBase(context) - 1);

            Prefs.putBoolean(context, "at_11_oclock", true);

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }
    }

    // Same as the 11 o'clock slot but with hour 17 and code base-2. This is the slot
    // startFakePushScheduler turns on by default.
    public static void startShopListNotificationAt17Oclock(Context context) {

        try {

            // 店舗リスト通知用のタイマーのセット
            AlarmScheduler.schedule(context, FakePushService.class, 17, randomJitter(), requestCodeBase(context) - 2);

            Prefs.putBoolean(context, "at_17_oclock", true);

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }
    }

    // Hour 21 with code base-3, the lowest of the four codes for a medium id.
    public static void startShopListNotificationAt21Oclock(Context context) {

        try {

            // 店舗リスト通知用のタイマーのセット
            AlarmScheduler.schedule(context, FakePushService.class, 21, randomJitter(),
                    requestCodeBase(context) - 3);

            Prefs.putBoolean(context, "at_21_oclock", true);

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }
    }

    // 店舗リスト通知を再開

    public static void restartShopListNotificationAt11Oclock(Context context) {

        try {

            // 登録済みのものだけ再開する
            if (Prefs.getBoolean(context, "at_11_oclock")) {
                // Goes through the start method, so the alarm gets a new jitter and the flag is
                // written true again. A slot never started or already stopped stays off.
                startShopListNotificationAt11Oclock(context);
            }

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }
    }

    public static void restartShopListNotificationAt17Oclock(Context context) {

        try {

            // 登録済みのものだけ再開する
            if (Prefs.getBoolean(context, "at_17_oclock")) {
                startShopListNotificationAt17Oclock(context);
            }

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }
    }

    public static void restartShopListNotificationAt21Oclock(Context context) {

        try {

            // 登録済みのものだけ再開する
            if (Prefs.getBoolean(context, "at_21_oclock")) {
                startShopListNotificationAt21Oclock(context);
            }

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }
    }

    // 店舗リスト通知を停止

    public static void stopShopListNotificationAt11Oclock(Context context) {

        try {

            // Cancels with the same base-1 code the start method used. The flag is cleared only
            // after the cancel, so a throwing cancel leaves it set.
            AlarmScheduler.cancel(context, FakePushService.class, requestCodeBase(context) - 1);

            Prefs.putBoolean(context, "at_11_oclock", false);

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }
    }

    public static void stopShopListNotificationAt17Oclock(Context context) {

        try {

            AlarmScheduler.cancel(context, FakePushService.class, requestCodeBase(context) - 2);

            Prefs.putBoolean(context, "at_17_oclock", false);

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }
    }

    public static void stopShopListNotificationAt21Oclock(Context context) {

        try {

            AlarmScheduler.cancel(context, FakePushService.class, requestCodeBase(context) - 3);

            Prefs.putBoolean(context, "at_21_oclock", false);

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }
    }

    @SuppressWarnings("unused")
    public static String getShopListNotificationStatusAt11Oclock(Context context) {

        try {

            // Reads the alarm registration rather than the Prefs flag. The result is "1" only
            // while an alarm with code base-1 exists, and "0" also on any error.
            return AlarmScheduler.isScheduled(context,
                    FakePushService.class, requestCodeBase(context) - 1)
                    ? "1" : "0";

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }

        return "0";
    }

    public static String getShopListNotificationStatusAt17Oclock(Context context) {

        try {

            // Same check for the 17 o'clock code, base-2.
            return AlarmScheduler.isScheduled(context,
                    FakePushService.class, requestCodeBase(context) - 2)
                    ? "1" : "0";

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }

        return "0";
    }

    @SuppressWarnings("unused")
    public static String getShopListNotificationStatusAt21Oclock(Context context) {

        try {

            // Same check for the 21 o'clock code, base-3.
            return AlarmScheduler.isScheduled(context,
                    FakePushService.class, requestCodeBase(context) - 3)
                    ? "1" : "0";

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }

        return "0";
    }

    // ログクリア
    public static void clearDB(Context context) {

        // Runs LogDropService immediately instead of waiting for its scheduled alarm.
        Intent i = new Intent(context, LogDropService.class);

        try {

            context.startService(i);

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }
    }

    // リピーター用の ComingLog クラスが組み込まれている場合のみ、リフレクションで呼び出す
    public static void comingLog(Context context, ArrayList cmIdList, Integer logInterval) {

        // The class is looked up by name at run time, so this compiles and runs without it. A
        // lookup failure leaves cm null and the call is skipped. The method must be static,
        // because invoke is given null as the receiver.
        Method cm = null;
        try {
            @SuppressWarnings("rawtypes") Class c;
            c = Class.forName("com.alvorix.reaf.sdk.repeater.ComingLog");
            cm = c.getMethod("logging", Context.class, ArrayList.class, Integer.class);
        } catch (Exception e) {
            // クラスが無い場合は何もしない
        }
        if (cm != null) {
            try {
                // Errors thrown inside logging arrive wrapped in InvocationTargetException and are
                // dropped, not reported.
                cm.invoke(null, context, cmIdList, logInterval);
            } catch (Throwable t) {
                // 呼び出し時のエラーは無視する
            }
        }
    }

    /**
     * URLパラメータ用にユーザIDをハッシュ化する際のソルト
     */
    private static final String HASHED_USER_ID_SALT = "YOUR_HASHED_CUID_SALT";

    // ShopListActivity.buildUrl passes the same salt literal to SaltedHasher.hash, so both pages
    // hash the user id with one salt.
    public static String getHashedCuid(String user_id) {
        return SaltedHasher.hash(user_id, HASHED_USER_ID_SALT);
    }

    /**
     * アプリ起動時のWEBトップURL
     */
    public static String getTopUrl(Context context) {

        // url stays null if the base URL lookup throws. A failure later returns whatever has been
        // built by then.
        String url = null;

        try {

            String media_id = AppConfig.getMediumId(context);
            String user_id = Prefs.getString(context, "user_id");

            String base_url = AppConfig.getWebBaseUrl(context);
            url = base_url + "/top";
            // first records whether "?" has been written, and each later parameter uses "&".
            // Example: medium id 3, no stored user and a known location give
            // base/top?medium_id=3&lat=…&lon=….
            boolean first = true;

            if (media_id != null) {
                url += "?"; first = false;
                url += "medium_id=" + media_id;
            }

            if (user_id != null) {
                String hashed_cuid = getHashedCuid(user_id);
                if (first) {
                    url += "?"; first = false;
                } else {
                    url += "&";
                }
                url += "hashed_cuid=" + hashed_cuid;
            }

            // 位置情報
            if (
                    context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)
                    && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
                    && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK))
            {
                // Location is added only on devices with all three location features. A null
                // result from getBestLastKnownLocation adds nothing.
                LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location l = LocationUtil.getBestLastKnownLocation(location, context);

                if (l != null) {
                    if (first) {
                        url += "?"; first = false;
                    } else {
                        url += "&";
                    }
                    url += "lat=" + Double.toString(l.getLatitude());
                    // lon is always appended right after lat, so the "&" here is correct whatever
                    // first holds.
                    url += "&lon=" + Double.toString(l.getLongitude());
                }
            }

        } catch (Throwable t) {

            ErrorReporter.reportError(context, t);

        }

        return url;
    }

    /**
     * アプリ起動時のWEBトップURL (パラメータなし版)
     */
    public static String getTopUrlWithoutParams(Context context) {
        // Returns null on failure, while ShopListActivity.getUrl returns an empty string when its
        // own catch runs.
        try {
            // URLを生成
            String base_url = AppConfig.getWebBaseUrl(context);
            return base_url + "/top";
        } catch (Throwable t) {
            ErrorReporter.reportError(context, t);
        }
        return null;
    }

    /**
     * 店舗リストページのURLを取得する
     * WebViewで読み込むためにURLが必要な場合にこのメソッドを使う
     */
    @SuppressWarnings("unused")
    public static String getShopListUrl(Context context) {
        return ShopListActivity.getUrl(context);
    }

    @SuppressWarnings("unused")
    public static void showShopList(Context context) {
        Intent intent = new Intent(context, ShopListActivity.class);
        try {
            context.startActivity(intent);
        } catch (Throwable t) {
            ErrorReporter.reportError(context, t);
        }
    }

    @SuppressWarnings("unused")
    public static String getCheckinHistoryUrl(Context context) {
        return CheckinHistoryActivity.getUrl(context);
    }

    public static String getCheckinHistoryParams(Context context) {
        return CheckinHistoryActivity.getParams(context);
    }

    public static void showCheckinHistory(Context context) {
        Intent intent = new Intent(context, CheckinHistoryActivity.class);
        try {
            context.startActivity(intent);
        } catch (Throwable t) {
            ErrorReporter.reportError(context, t);
        }
    }

    /**
     * NTTのWi-Fi SDKを初期化し、APIDリスト取得後の自動接続とKPIログの自動送信を開始します
     */
    @SuppressWarnings("unused")
    public static void startWifiService(Context context) {

        // Order matters: initialize first, then set and send the user ID, then fetch the APID list
        // asynchronously. Auto-connection starts only in that fetch's success callback, and the
        // KPI settings below run right after the fetch is launched, not after it finishes.
        // Failures of ID sending and of the fetch are ignored by the empty callbacks.
        try {
            // SDKの初期化
            NttO2oUtil.initialize(context);

            // ユーザーIDを設定して送信
            NttO2oUserid.setID(context, "app1.vendor.example");
            NttO2oUserid.sendID(context, new NttO2oUserid.ResultListener() {
                @Override
                public void OnFailed(String apiName, String errCode, Throwable e) {
                    // 何もしない
                }
                @Override
                public void OnSuccess(String apiName) {
                    // 何もしない
                }
            });

            // Apidリストを取得します。
            NttO2oMgrApid.getApidListFromNetwork(context, new NttO2oMgrApid.NetworkDataListner() {
                // Each mode is checked before starting, so a later successful fetch does not start
                // an auto-connection that is already on.
                @Override
                public void OnSuccess(ApidInfo[] apidInfo) {
                    // APIDリスト取得後に自動接続を行います。
                    if (!NttO2oWifi.isAutoConnection(context)) {
                        NttO2oWifi.startAutoConnection(context);
                    }
                    // APIDリスト取得後に自動接続を行います。
                    if (!NttO2oWifi.isAutoConnectionEtc(context)) {
                        // 自動接続Etcを開始
                        NttO2oWifi.startAutoConnectionEtcwifi(context);
                    }
                }
                @Override
                public void OnFailure(Throwable e) {
                    // 何もしない
                }
                @Override
                public void OnStart() {
                    // 何もしない
                }
            });

            // Points KPI logs at the SDK's own server constant. The interval set below, 604800000
            // ms, is 7 × 24 × 60 × 60 × 1000, seven days.
            NttO2oKpi.setLogServer1(context, NttO2oKpi.KPI_SDK_SERVER_URL);
            // KPIログの有効化
            NttO2oKpi.enableLog(context, true);

            // 送信間隔 (7日)
            NttO2oKpi.setInterval(context, 604800000L);
            // 自動送信の状態を設定します
            NttO2oKpi.enableAutoSend(context, true);
        } catch (Throwable t) {
            ErrorReporter.reportError(context, t);
        }

    }

    // リクエストコード計算用、ベースとなるサイトごとの固有数字を取得
    private static int requestCodeBase(Context context) {

        // mediumId falls back to 0 when the configured id is null or not an integer, since
        // Integer.valueOf throws then. That gives base 9449.
        int mediumId = 0;

        try {
            mediumId = Integer.valueOf(AppConfig.getMediumId(context));
        } catch (Throwable t) {
            ErrorReporter.reportError(context, t);
        }

        // Spacing by 4 gives each medium id the block base-3 to base. Id 0 uses 9446 to 9449 and
        // id 1 uses 9450 to 9453, so neighbouring ids never share a request code.
        return 9449 + mediumId * 4;
    }

    // Push Noti のランダム時間 (±30分、秒単位)
    private static int randomJitter() {

        // nextInt(3600) gives 0 to 3599 seconds, and subtracting 1800 shifts this to -1800 to 1799
        // around the hour. Example: 2500 becomes 700, 11 minutes 40 seconds late; 0 becomes 30
        // minutes early.
        int jitter = 0;

        try {
            Random rand = new Random();
            jitter = rand.nextInt(60 * 60);
        } catch (Throwable t) {
            return 0;
        }

        return jitter - 30 * 60;
    }

    // 位置情報の権限があるか
    public static boolean checkPermission(Context context) {
        // Runtime permissions exist only from API 23, so older versions return true. Either coarse
        // or fine location counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            return permission == PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }
}
