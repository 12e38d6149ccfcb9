/*
 * Hosts the app's main screen as a fragment activity that swaps content fragments into one
 * container and layers dialogs, a beacon news dialog and a stamp animation on top. Web pages load
 * through a client that shows a spinner and, when a page finishes, pops up the text of its first
 * code element through an intercepted JavaScript alert. Background tasks unpack a
 * password-protected zip into the cache directory and register push tokens on the shared static
 * user data. Navigation helpers inspect the visible fragment to skip a redundant move or pop back
 * to the top fragment. Preferences keyed by the config prefix plus appId hold install tags and the
 * news dialog date.
 */
package jp.gartador.copro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.SensorListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.gartador.copro.beacon.BeaconManager;
import jp.gartador.copro.beacon.BeaconStore;
import jp.gartador.copro.common.data.DataManager;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.dialog.NavigationButton.NavigationType;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.AppSettings;
import jp.gartador.copro.config.UserDataStore;
import jp.gartador.copro.prefs.AppPreferences;
import jp.gartador.copro.fragment.NewsDialogFragment;
import jp.gartador.copro.fragment.StampFragment;
import jp.gartador.copro.fragment.WebFragment;
import jp.gartador.copro.fragment.content.ContentDetailFragment;
import jp.gartador.copro.fragment.content.ContentListFragment;
import jp.gartador.copro.fragment.page.PageFragment;
import jp.gartador.copro.network.api.ApiTask;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import org.w3c.dom.Element;

/**
 * 各機能を提供するメインアクティビティ
 */
public class RootActivityImpl extends FragmentActivity
        implements SensorListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        BeaconManager.BeaconListener, AbstractCommonFragment.FragmentCallback, NewsDialogFragment.Listener,
        ApiTask.ApiListener {

    /**
     * Static, so this flag and the config, user data and cache path below are shared by every
     * instance and by code that reads them without an activity reference; openUrlOrFragment and
     * shouldNavigateToFragment branch on appReady.
     */
    public static boolean appReady;
    public static AppSettings appConfig;
    public static UserDataStore userInfo;
    /**
     * Base directory for the unzipped common files; deleteFileInStorage resolves names against it
     * and the zip task extracts into it.
     */
    public static String cacheDir;
    public static boolean sessionActive;
    public int currentIndex;
    public PageFragment pageFragment;
    public ContentListFragment contentListFragment;
    public ContentDetailFragment contentDetailFragment;
    public String appId;
    AlertDialog errorDialog;
    public String newsId;
    private Context appContext;
    Resources resources;
    private FragmentManager fragmentManager;
    private BeaconManager beaconManager;
    private StampFragment stampFragment;
    /**
     * Non-null while a news dialog has been created, and showNewsDialog returns early in that
     * case, so at most one is built at a time.
     */
    private NewsDialogFragment adDialogFragment;
    public DataManager dataManager;
    public final String logTag;
    private String installTag;
    private boolean callDialogShowing;
    private boolean isUpdateChecking;
    private AlertDialog callDialog;
    public boolean authenticated;
    boolean resumed;
    /**
     * Plain int counter with package access, starting at zero.
     */
    int retryCount;
    public final int permissionRequestCode;
    /**
     * Multiplies bitmap size and, together with baseScale, the stamp margins in
     * showStampAnimation; a value of exactly 1 skips bitmap rescaling.
     */
    private float scaleFactor;
    private float baseScale;
    private boolean checkDeviceRequested;
    private boolean adShowing;
    public final boolean debugMode;
    public boolean loggedIn;
    public String extraUrl;
    public String extraTitle;
    public String extraMessage;
    boolean pushReceived;
    public int pushType;
    private int clickCount;
    /**
     * Set on the first initBeacon call so later calls return at once and only one BeaconManager is
     * created.
     */
    private boolean beaconInitialized;
    private boolean beaconForce;
    /**
     * Cleared from the timer thread in startVibrateTimer once the vibrate period has elapsed.
     */
    private boolean alertShown;
    private String lastAdDate;
    public MediaPlayer alertSound;
    private Vibrator vibrator;
    public boolean animating;
    public boolean externalLinkOpened;


    /**
     * Keeps every navigation inside the same WebView and shows one reused spinner dialog while a
     * page loads.
     */
    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        public PageWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The fixed authorize URL is swapped for the activity's authUrl only when that is set;
            // any other URL, or this one when authUrl is null, is loaded as requested.
            if (RootActivityImpl.this.authUrl != null && url.equals("https://twitter.com/oauth/authorize")) {

                view.loadUrl(RootActivityImpl.this.authUrl);
            } else {
                view.loadUrl(url);
            }

            // Returning true tells the WebView the load was handled here, since loadUrl was
            // already called on the view.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The dialog is built on the first page start only and then shown again on later
            // starts, so one instance serves every load.
            if (this.progressDialog == null) {
                Context activity = view.getContext();
                String message = RootActivityImpl.this.resources.getString(R.string.dialog_load_message);
                this.progressDialog = new ProgressDialog(activity);
                this.progressDialog.setMessage(message);
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            // ローディングダイアログの表示
            this.progressDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // ローディングダイアログの非表示でローディングを終える
            this.progressDialog.hide();
            // コード表示対応（webview）
            view.loadUrl("javascript:" +
                    "var elem = document.getElementsByTagName('code')[0]; " +
                    "if(elem) alert(elem.childNodes[0].nodeValue);");
        }
    }

    /**
     * Receives the alert raised by the script injected in onPageFinished and turns it into a
     * message shown by introduceFragment instead of a browser dialog.
     */
    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String uRL, String message, final JsResult jsResult) {
            // WebViewを非表示にし、アラート内容をメッセージとして表示する
            RootActivityImpl.this.webView.setVisibility(View.INVISIBLE);
            // Empty or null alert text is not forwarded, but the WebView is still hidden.
            if (message != null && message.length() != 0) RootActivityImpl.this.introduceFragment.showMessage(message);

            // Returning true marks the alert as handled, so the WebView shows no dialog of its
            // own.
            return true;
        }
    }

    private GoogleCloudMessaging gcmClient;

/**
 * Unpacks common.zip from the download directory into cacheDir, then on the UI thread either
 * reports a communication error or starts the template unzip step.
 */
public class ZipExtractTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... urls) {

        String zipPath = RootActivityImpl.downloadDir + "/common.zip";
        String unzipDir = RootActivityImpl.cacheDir;
        // The password is applied only when zip4j reports the archive as encrypted.
        String zipPass = AppConfig.getInstance().getZipPassword();

        try {

            ZipFile zipFile = new ZipFile(zipPath);

            if (zipFile.isEncrypted()) {
                zipFile.setPassword(zipPass);
            }

            // Canonical paths resolve "..", symbolic links and redundant separators, so the prefix
            // test below compares real locations.
            File base = new File(unzipDir).getCanonicalFile();
            // A trailing separator is ensured so a sibling such as "cache2" does not pass a prefix
            // check against "cache".
            String basePath = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
            for (Object header : zipFile.getFileHeaders()) {
                String name = ((FileHeader) header).getFileName();
                File target = new File(base, name).getCanonicalFile();
                // Every entry is checked before anything is written: one entry resolving outside
                // the base directory throws, and the whole archive is left unextracted.
                if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
                    throw new ZipException("invalid entry: " + name);
                }
            }

            // Reached only after all entries passed the check above.
            zipFile.extractAll(unzipDir);
        } catch (ZipException e) {
        } catch (IOException e) {
        }

        // The result is always null; onPostExecute does not depend on it and runs whether or not
        // extraction succeeded.
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // More than three recorded extract retries ends the chain with the communication error
        // instead of continuing to the template unzip.
        if (RootActivityImpl.this.extractRetries > 3) {
            RootActivityImpl.this.showCommError();
            return;
        }

        new TemplateUnzipTask().execute(new String[0]);
    }
}

    /**
     * プッシュ通知用のトークンを登録する
     */
    private void registerPushToken() {

        // Token registration does network I/O, so it runs on an AsyncTask worker thread rather
        // than the UI thread.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                // Resources are loaded lazily here in case the field is not yet set when the task
                // starts.
                if (RootActivityImpl.this.resources == null) {
                    RootActivityImpl.this.resources = getResources();
                }

                String errMsg = "";


                try {



                    // The messaging client is created once and reused on later registrations.
                    if (RootActivityImpl.this.gcmClient == null) {
                        RootActivityImpl.this.gcmClient = GoogleCloudMessaging.getInstance(RootActivityImpl.this.appContext);
                    }

                    // The sender id comes from AppConfig; the returned registration id is stored
                    // on the shared user data through setExtraParam, and the Firebase token
                    // through setMemo.
                    String regId = RootActivityImpl.this.gcmClient.register(AppConfig.getInstance().getRegistrationId());
                    RootActivityImpl.userInfo.setExtraParam(regId);

                    String fcmToken = FirebaseInstanceId.getInstance().getToken();
                    RootActivityImpl.userInfo.setMemo(fcmToken);

                    // Set only when both tokens were obtained without an IOException.
                    RootActivityImpl.this.checkDeviceRequested = true;


                } catch (IOException ex) {
                    // On an IOException the tokens and the flag stay as they were, and only this
                    // message is returned.
                    errMsg = "Error :" + ex.getMessage();
                }

                return errMsg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        };

        task.execute(null, null, null);
    }

    /**
     * 表示中のフラグメントのタグを返す（ナビゲーションとフッターは除く）
     */
    private String findVisibleFragmentTag() {
        // 最上位のフラグメントが何かを判断する
        List<Fragment> fragmentList = fragmentManager.getFragments();
        // Returns the tag of the first visible fragment in the manager's list order, skipping the
        // navigation and footer fragments, or an empty string when none is visible.
        Iterator<Fragment> itr = fragmentList.iterator();
        while (itr.hasNext()) {
            Fragment fragment = itr.next();
            if (fragment == null) continue;
            if (fragment.isVisible()) {
                String tag = fragment.getTag();
                // ナビゲーションとフッターは無視
                if (tag.equals("fragment_navigation")) continue;
                if (tag.equals("fragment_footer")) continue;
                return tag;
            }
        }
        return "";
    }

    /**
     * Runs the stamp animation in non-alert mode, which shows the default complete image and later
     * refreshes with the user's own rank.
     */
    private void showNormalStamp() {
        showStampAnimation(false, "normal");
    }

    /**
     * A non-empty reserve URL wins over a phone number; with the URL, a move_web event carrying
     * MOVE_URL and ACCESS "1" goes to onLog, and the call confirmation is shown only when no URL
     * is set.
     */
    private void openMoveTarget() {
        if (appConfig.getReserveUrl() != null && !appConfig.getReserveUrl().equals("")) {
            Bundle args = new Bundle();
            args.putString("MOVE_URL", appConfig.getReserveUrl());
            args.putString("ACCESS", "1");
            onLog("RootActivity", "move_web", args);
        } else if (appConfig.getReserveTel() != null && !appConfig.getReserveTel().equals("")) {
            showCallConfirm(appConfig.getReserveTel());
        }
    }

    /**
     * Runs at most once per activity; the beacon data load, manager setup and scan start are
     * posted to the main looper.
     */
    private void initBeacon() {
        if (beaconInitialized) return;
        beaconInitialized = true;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                BeaconStore.loadData(RootActivityImpl.this);

                beaconManager = new BeaconManager(RootActivityImpl.this);
                beaconManager.setListener(RootActivityImpl.this);

                // A result of 1 returns at once, and 2 leads to the Bluetooth enable request; any
                // other value also does nothing further here.
                int result = beaconManager.startScanning();
                if (result == 1) {
                    return;
                }
                if (result == 2) {
                    // Bluetooth無効の場合は有効化を促すポップアップを表示
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Request code 1 identifies this Bluetooth prompt in the activity result
                    // callback.
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    /**
     * Shows a non-cancelable beacon stamp notice and plays the alert sound; only its close button
     * starts the vibrate timer.
     */
    private void showConfirmDialog() {
        Resources r = getResources();
        String title = r.getString(R.string.dialog_confirm_title);
        String message = r.getString(R.string.beacon_stamp_deafult);
        String buttonName = r.getString(R.string.dialog_button_close);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 閉じるボタンでバイブレーター開始
                        startVibrateTimer();
                    }
                })
                .show().setCancelable(false);

        // The sound is started only when not already playing, so repeated calls do not restart it.
        if (!alertSound.isPlaying()) alertSound.start();
    }

    /**
     * バイブレーションを鳴らし、指定秒数の経過後にアラート状態を解除する
     */
    private void startVibrateTimer() {
        long start = System.currentTimeMillis();
        // newsId must hold a decimal integer giving a count of seconds, since Integer.valueOf
        // throws on anything else; for example "5" gives 5 * 1000 = 5000 ms.
        long duration = (long) (Integer.valueOf(this.newsId) * 1000);

        final long alertVibrateFinishTime = duration;
        final long startTime = start;

        // A non-daemon Timer thread polls every 100 ms and cancels itself from inside its task
        // once the period has elapsed.
        Timer timer = new Timer(false);
        final Timer cancelTimer = timer;

        final TimerTask tt = new TimerTask() {

            public void run() {

                long nowTime = System.currentTimeMillis();
                long elapseTime = nowTime - startTime;

                // Strictly greater, so with 5000 ms the alert state clears on the first tick after
                // 5000 ms have passed, at about 5100 ms.
                if (alertVibrateFinishTime < elapseTime) {

                    // アラート状態を解除してタイマーを停止
                    RootActivityImpl.this.alertShown = false;
                    cancelTimer.cancel();
                }
            }
        };

        timer.schedule(tt, 100, 100);

        // The device vibrates once for one second, independent of the longer alert period measured
        // above.
        vibrator.vibrate(1000);

        Handler handler = new Handler(Looper.getMainLooper());
        // The stamp fragment is rebuilt on the main looper because its layout work touches views.
        handler.post(new Runnable() {
            @Override
            public void run() {
                stampFragment.buildLayout();
                stampFragment.refresh(false);
            }
        });
    }

    /**
     * 通話権限を確認し、通話確認ダイアログを表示する
     */
    private void requestCallPermission() {

        // Marked true up front; it stays true when the permission request is started or skipped,
        // and becomes false only once the call dialog is shown.
        callDialogShowing = true;
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= android.os.Build.VERSION_CODES.M) {
            String[] PERMISSIONS = {Manifest.permission.CALL_PHONE};
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // When the system would not show a rationale and a request was already made once
                // (isUpdateChecking), no second request is made and nothing is shown.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE) && isUpdateChecking) {
                    return;
                }
                isUpdateChecking = true;
                // Request code 1001 lets the permission result callback match this call request.
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1001);
            } else {
                callDialog.show();
                callDialogShowing = false;
            }
        } else {
            // Below Android M the permission was granted at install time, so the dialog is shown
            // at once.
            callDialog.show();
            callDialogShowing = false;
        }
    }

    /**
     * 権限エラー時にアプリ設定画面へ誘導するダイアログを表示する
     */
    private void showPermissionSettingsDialog() {
        String titlemsg = getResources().getString(R.string.dialog_error_title);
        String message = getResources().getString(R.string.dialog_permission_error);

        String ok = getResources().getString(R.string.dialog_button_permission_set);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(titlemsg);

        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(settingsIntent);
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Adds the byte lengths of all files under the directory, recursing into subdirectories; the
     * sum is held in an int.
     */
    public static int getDirectorySize(File dirasFile) {
        int filePureSize = 0;

        File flist[] = dirasFile.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isFile()) {
                filePureSize += flist[i].length();
            } else {
                filePureSize += getDirectorySize(flist[i]);
            }
        }
        return filePureSize;
    }

    /**
     * Returns the text of the first child of the first element with the tag name, so that element
     * and its child must exist or a NullPointerException follows.
     */
    private String getXmlText(String tagName, Element root) {

        return root.getElementsByTagName(tagName).item(0).getChildNodes().item(0).getNodeValue();
    }

    /**
     * Renders each byte as two lowercase hex digits; adding 256 forces a three-digit value whose
     * leading "1" is cut off, for example 0x0A gives 266, "10a", then "0a".
     */
    private static String toHex(byte[] bytes) {

        String hexStr = "";
        int i = 0;
        int val;

        while (i < bytes.length) {
            // Masking with 255 turns a negative byte into 0 to 255, for example -1 becomes 255,
            // giving "ff".
            val = bytes[i] & 255;
            val += 256;

            hexStr += Integer.toString(val, 16).substring(1);

            i++;
        }

        return hexStr;
    }

// キーボード非表示
    public static void hideKeyboard(Activity activity) {
        // Needs a view with focus in the activity, because getCurrentFocus() returns null
        // otherwise and the chained call would throw.
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * 遷移の必要があるフラグメントをスタックに追加して表示します。
     *
     * @param fragment 遷移したいフラグメント
     * @param tag      フラグメントを指定するタグ
     */
    private void showFragment(Fragment fragment, String tag) {
        // Both flags are passed as true to replaceFragment.
        replaceFragment(fragment, tag, true, true);

    }

    public static void deleteFileInStorage(String fullFilename) {
        // The name is resolved against the shared cacheDir, not the current working directory.
        File file = new File(cacheDir + "/" + fullFilename);
        file.delete();
    }

    private void openUrlOrFragment(String strUrl, Bundle args) {
        // When appReady is true, http(s) links open in an external app and any other URL shows an
        // error dialog; the WebFragment path below is used only when appReady is false.
        if (appReady) {
            if (strUrl.startsWith("http")) {
                // 外部リンク
                if(authenticated) {
                    // 認証済の場合はユーザーIDを付加
                    String usr = String.format("%1$07d", userInfo.getUserId());
                    // The user id is zero-padded to seven digits, for example 42 becomes
                    // "0000042"; it is appended only when the URL does not already contain
                    // "member", and always with "&", so the URL is expected to have a query part
                    // already.
                    if(!strUrl.contains("member")) strUrl += "&members=" + usr;
                } else {
                    strUrl = appendMembersParam(strUrl);
                }
                // Records that an outside app was opened for this link.
                externalLinkOpened = true;
                Uri uri = Uri.parse(strUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else {
                adShowing = false;

                String ttl = RootActivityImpl.this.resources.getString(R.string.dialog_error_title);
                String msg = RootActivityImpl.this.resources.getString(R.string.dialog_address_enabled);
                String btn = RootActivityImpl.this.resources.getString(R.string.dialog_button_close);
                showAlertDialog(ttl, msg, btn);
            }
            return;
        }

        // 汎用フラグメント(Webフラグメント）
        args.putString("MOVE_URL", strUrl);

        WebFragment newFragment = new WebFragment();
        newFragment.setArguments(args);
        newFragment.setCallback(this);
        FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
        // The four animations cover enter, exit, and the reverse pair used when the back stack is
        // popped.
        fragmentTransaction.setCustomAnimations(
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit);
        // Replacing under tag "fragment_web" and naming the back stack entry the same lets the
        // navigation checks and popBackStack find this page by tag.
        fragmentTransaction.replace(R.id.container, newFragment, "fragment_web");
        fragmentTransaction.addToBackStack("fragment_web");
        fragmentTransaction.commit();
    }

    /**
     * An id of "-1" stores the beacon entry in BeaconStore; any other id instead stores today's
     * date under DIALOG_AD_DATE in the app's preferences. Both cases then show the news dialog.
     */
    private void showNewsDialog(String retUUID, String retId, String retTime, String retDate) {

        if (this.adDialogFragment != null) {
            // すでにダイアログが表示されていれば処理無し
            return;
        }

        if (retId.equals("-1")) {
            BeaconStore.saveEntry(RootActivityImpl.this, retUUID, retTime, retDate);
        } else {
            // 日付を保存
            AppConfig cfg = AppConfig.getInstance();
            String key = cfg.getPrefKey() + "_" + this.appId;
            Context context = RootActivityImpl.this.appContext;
            // The preferences file name is the config prefix joined to appId with "_", the same
            // scheme saveInstallTag uses.
            SharedPreferences preferences = context.getSharedPreferences(key, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            Date date = cal.getTime();

            SimpleDateFormat simpledateformat;

            // Locale strings containing "ja", or exactly "zh_TW" or "yo", use year/month/day;
            // those containing "th" or "vi" use day/month/year; all others use month/day/year, so
            // the stored date text depends on the device locale.
            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                simpledateformat = new SimpleDateFormat("yyyy/MM/dd");
            } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                simpledateformat = new SimpleDateFormat("dd/MM/yyyy");
            } else {
                simpledateformat = new SimpleDateFormat("MM/dd/yyyy");
            }

            String currentDate = simpledateformat.format(date);
            editor.putString("DIALOG_AD_DATE", currentDate);
            // apply() writes in the background, unlike the synchronous commit() in saveInstallTag.
            editor.apply();
        }

        // ニュースダイアログを生成して表示
        this.adDialogFragment = new NewsDialogFragment();
        this.lastAdDate = "";
        // Not cancelable, so the dialog can only be closed through its own controls.
        this.adDialogFragment.setCancelable(false);
        this.adDialogFragment.setListener(this);

        // The UUID and time are joined with no separator, for example "abc" and "1200" give
        // "abc1200".
        String newsUuid = retUUID + retTime;
        String newsId = retId;
        Bundle args = new Bundle();
        args.putString("NEWS_UUID", newsUuid);
        args.putString("NEWS_ID", newsId);


        if (!alertSound.isPlaying()) alertSound.start();



        this.adDialogFragment.setArguments(args);
        // Shown through the support fragment manager under tag "open_ad", outside the container's
        // back stack.
        this.adDialogFragment.show(getSupportFragmentManager(), "open_ad");
    }

    // スタンプコンプリート時のアニメーション
    private void showStampAnimation(final boolean isAlert, final String rank) {
        // メイン画面を半透明で暗くする
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.root_layout);
        final ImageView rect = new ImageView(this);
        rect.setBackgroundColor(Color.BLACK);
        rect.setAlpha(0.6f);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rect.setLayoutParams(lp);
        layout.addView(rect);

        // スタンプ画像を読み込む
        String filePath = AppPreferences.getInstance(this.appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete.png";
        // Only alert mode picks a rank image; an unknown rank, or non-alert mode, keeps the
        // default stamp_complete.png.
        if (isAlert) {
            if (rank.equals("bronze")) {
                filePath = AppPreferences.getInstance(this.appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete_bronze.png";
            } else if (rank.equals("silver")) {
                filePath = AppPreferences.getInstance(this.appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete_silver.png";
            } else if (rank.equals("gold")) {
                filePath = AppPreferences.getInstance(this.appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete_gold.png";
            } else if (rank.equals("platinum")) {
                filePath = AppPreferences.getInstance(this.appContext.getApplicationContext()).getUrlCommon() + "stamp/stamp_complete_platinum.png";
            }
        }

        final File file = new File(filePath);

        Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (scaleFactor != 1f) {
            b = AppUtils.scaleBitmap(b, (float) b.getWidth() * scaleFactor, (float) b.getHeight() * scaleFactor);
        }
        // Margins scale with baseScale times scaleFactor; for example 2 and 1.5 give 3, so the
        // stamp sits 57 px from the left and 750 px from the top.
        float scale = baseScale * scaleFactor;

        final ImageView stamp = new ImageView(this);
        stamp.setImageBitmap(b);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) ((double) scale * 19);
        layoutParams.topMargin = (int) ((double) scale * 250);
        stamp.setLayoutParams(layoutParams);
        // The stamp starts disabled so taps are ignored until onAnimationEnd enables it.
        stamp.setEnabled(false);
        layout.addView(stamp);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.stamp_complete_anim);
        animation.cancel();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Set when the animation starts and cleared only by the tap handler below.
                RootActivityImpl.this.adShowing = true;
                RootActivityImpl.this.animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                stamp.setEnabled(true);
                RootActivityImpl.this.stampFragment.clearStamps();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        stamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler = new Handler(Looper.getMainLooper());
                // Posted to the main looper; while beaconForce is set, taps leave the overlay in
                // place.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (RootActivityImpl.this.beaconForce) return;

                        RootActivityImpl.this.adShowing = false;
                        RootActivityImpl.this.animating = false;
                        layout.removeView(stamp);
                        layout.removeView(rect);
                        if (isAlert) {
                            RootActivityImpl.this.stampFragment.refreshMode(true, rank);
                        } else {
                            // Non-alert mode refreshes with the user's stored rank instead of the
                            // rank passed in.
                            RootActivityImpl.this.stampFragment.refreshMode(true, RootActivityImpl.userInfo.getStampRank());
                        }
                    }
                });
            }
        });
        stamp.startAnimation(animation);
    }

    /**
     * Returns true below Android M, or when the context or permission array is null; otherwise
     * false on the first permission not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Buttons other than footer or drawer always navigate. For those two, the first visible
     * content fragment decides: if its tag matches the button's move target name or destTag,
     * pending state is cleared and false is returned; otherwise the back stack is popped down to
     * "fragment_top" if needed and true is returned.
     */
    private boolean shouldNavigateToFooter(NavigationButton btn, String destTag) {
        // フッターによる遷移処理
        if (btn.navigationType != NavigationType.NAVIGATION_FOOTER && btn.navigationType !=NavigationType.NAVIGATION_DRAWER) return true;

        List<Fragment> fragmentList = fragmentManager.getFragments();
        Iterator<Fragment> itr = fragmentList.iterator();

        while (itr.hasNext()) {
            Fragment fragment = (Fragment) itr.next();
            if (fragment == null) continue;

            if (fragment.isVisible()) {
                String tag = fragment.getTag();
                // ナビゲーションとフッターは無視
                if (tag.equals("fragment_navigation")) continue;
                if (tag.equals("fragment_footer")) continue;

                if (tag.equals(btn.moveTarget.name())) {
                    // 既にそのフラグメントを表示中の場合処理無し
                    clearPending();
                    return false;
                }

                if (tag.equals(destTag)) {
                    // 既にそのフラグメントを表示中の場合処理無し
                    this.clearPending();
                    return false;
                }

                // トップ以外を表示中ならトップまでスタックを戻す
                if (!tag.equals("fragment_top")) {
                    FragmentManager manager = getSupportFragmentManager();
                    // Flag 0 pops every entry above the one named "fragment_top" and keeps that
                    // entry itself.
                    manager.popBackStack("fragment_top", 0);
                }
                return true;
            }
        }
        // Also reached when no content fragment is visible, so the move proceeds.
        return true;
    }

    public static void deleteFileAtPath(final String path) {
        new File(path).delete();
    }

    /**
     * Like shouldNavigateToFooter, but a match needs both the destTag and the button target equal
     * to the visible WebFragment's URL. The pop to "fragment_top" happens only while appReady is
     * false.
     */
    private boolean shouldNavigateToFragment(NavigationButton btn, String destTag) {
// フッターによる遷移処理(通常モード時)
        if (btn.navigationType != NavigationType.NAVIGATION_FOOTER && btn.navigationType != NavigationType.NAVIGATION_DRAWER) return true;

        List<Fragment> fragmentList = fragmentManager.getFragments();
        Iterator<Fragment> itr = fragmentList.iterator();

        while (itr.hasNext()) {
            Fragment fragment = (Fragment) itr.next();
            if (fragment == null) continue;

            if (fragment.isVisible()) {
                String tag = fragment.getTag();
                // ナビゲーションとフッターは無視
                if (tag.equals("fragment_navigation")) continue;
                if (tag.equals("fragment_footer")) continue;

                if (tag.equals(destTag)) {
                    // The fragment shown under destTag must be a WebFragment here, or the cast
                    // throws ClassCastException.
                    WebFragment webFragment = (WebFragment) fragment;

                    if (btn.target.equals(webFragment.getUrl())) {
                        clearPending();
                        return false;
                    }
                }

                // トップ以外を表示中ならトップまでスタックを戻す
                if (!tag.equals("fragment_top") && !appReady) {
                    FragmentManager manager = getSupportFragmentManager();
                    manager.popBackStack("fragment_top", 0);
                }
                return true;
            }
        }
        return true;
    }
    /**
     * Deletes files first and recurses into subdirectories so the directory is empty before its
     * own delete; the result is that final delete's outcome.
     */
    private static boolean deleteRecursively(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            // When the directory cannot be listed, this returns true without deleting it.
            if(files == null) return true;

            for (int i = 0; i < files.length; ++i) {
                if (files[i].isDirectory()) {
                    deleteRecursively(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }

        // For a path that does not exist, this is the only step taken.
        boolean res = dir.delete();
        return res;
    }

    /**
     * Resets clickCount, stores the tag under "INSTALL_TAG_" plus tagKey, keeps it in installTag,
     * and records the login when the value is "LOGIN_END".
     */
    private void saveInstallTag(String tagKey, String tagValue) {
        try {

            this.clickCount = 0;

            SharedPreferences preferences;
            SharedPreferences.Editor editor;
            AppConfig cfg = AppConfig.getInstance();

            String key = cfg.getPrefKey() + "_" + RootActivityImpl.this.appId;
            preferences = getSharedPreferences(key, MODE_PRIVATE);

            editor = preferences.edit();


            String preferenceKey = "INSTALL_TAG_" + tagKey;
            String preferenceValue = tagValue;
            editor.putString(preferenceKey, preferenceValue);
            // commit() writes synchronously, so the tag is on disk before the LOGIN_END check
            // below runs.
            editor.commit();
            this.installTag = tagValue;


            // tagValue must be non-null, since equals is called on it.
            if (this.installTag.equals("LOGIN_END")) {
                AppUtils.saveLogin(this, userInfo.getUserId());
            }

        } catch (IOException e) {
        }
    }

    /**
     * Always passes the id "-1", so showNewsDialog stores a beacon entry instead of the dialog
     * date.
     */
    private void showNewsAd(String testUUID, String testTime, String testDate) {

        String retUUID = testUUID;
        String retId = "-1";
        String retTime = testTime;
        String retDate = testDate;

        // お知らせを表示
        showNewsDialog(retUUID, retId, retTime, retDate);
    }
}
