/*
 * Main fragment activity that hosts the app's screens and receives callbacks from sensors, Google
 * API, beacons, fragments, the news dialog and the network client. Static fields hold process-wide
 * state (config, user, language, cache and download folders) that other classes read. applyLocale
 * needs resources and appId set first; it builds the cache and download paths, saves them to
 * AppPreferences, and decides whether to send RETRY_DOWNLOAD through apiClient. A PIN login runs
 * from onAlert through PageWebViewClient, an injected alert script and JsAlertChromeClient into
 * introduceFragment. The callInProgress flag controls news and beacon ads: processPendingCalls
 * sets it and a timer in dismissSplash clears it.
 */
package jp.gartador.copro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.gartador.copro.beacon.BeaconManager;
import jp.gartador.copro.beacon.model.Beacon;
import jp.gartador.copro.common.image.DiskBitmapCache;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.dialog.DrawerMenuView;
import jp.gartador.copro.common.method.NetworkUtil;
import jp.gartador.copro.common.method.ReceiveActivity;
import jp.gartador.copro.config.AccountData;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.BeaconAdResponse;
import jp.gartador.copro.config.FeatureConfig;
import jp.gartador.copro.config.Notice;
import jp.gartador.copro.config.UserDataStore;
import jp.gartador.copro.fragment.FooterFragment;
import jp.gartador.copro.fragment.GuideFragment;
import jp.gartador.copro.fragment.IntroduceFragment;
import jp.gartador.copro.fragment.NavigationFragment;
import jp.gartador.copro.fragment.NewsDialogFragment;
import jp.gartador.copro.fragment.registration.RegistrationFragment;
import jp.gartador.copro.fragment.mylist.WebFragment;
import jp.gartador.copro.network.image.NetworkClient;
import jp.gartador.copro.prefs.AppPreferences;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import org.json.JSONException;

public class RootActivityImpl extends FragmentActivity
        implements SensorListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        BeaconManager.BeaconListener,
        AbstractCommonFragment.FragmentCallback,
        NewsDialogFragment.Listener,
        NetworkClient.ResponseCallback {

    /**
     * Static, so every instance and every class that reads RootActivityImpl shares one value per
     * process.
     */
    public static FeatureConfig appConfig;
    public static UserDataStore userInfo;
    /**
     * Set by onLanguageReady from the saved language key and passed to applyLocale.
     */
    public static String language;
    /**
     * cacheDir and downloadDir are rebuilt on each applyLocale call from the external files
     * folder, app_name and appId; ExtractCommonTask reads both.
     */
    public static String cacheDir;
    public static String downloadDir;
    /**
     * Set true when processPendingCalls finishes, except when it returns early because
     * beaconAdResponse is not available.
     */
    public static boolean callQueueDone;
    public static boolean debugMode;
    /**
     * Built eagerly, so processPendingCalls can query it without a null check.
     */
    public static BeaconAdResponse beaconAdResponse = new BeaconAdResponse();
    public static AccountData appSettingsStore = new AccountData();
    public RegistrationFragment registrationFragment;
    public IntroduceFragment introduceFragment;
    public NavigationFragment navigationFragment;
    public FooterFragment footerFragment;
    public NetworkClient apiClient;
    public String appId;
    /**
     * If this dialog is showing when onLanguageReady runs, it is dismissed there.
     */
    Dialog alertDialog;
    String commonZipPath;
    public String callTimeoutSeconds;
    public String memberPathOne;
    public String memberCode;
    public String birthday;
    Resources resources;
    private FragmentManager fragmentManager;
    private GuideFragment guideFragment;
    /**
     * Set in applyLocale; applyLocale uses them to decide whether the download is marked
     * unfinished.
     */
    private File themeDir;
    private File dataDir;
    private File commonDir;
    private File imageDir;
    private File commonLangDir;
    private File zipDir;
    private NewsDialogFragment adDialogFragment;
    private WebFragment reviewListFragment;
    private WebView webView;
    private String authUrl;
    private Tracker analyticsTracker;
    public boolean changed;
    public DiskBitmapCache commonManager;
    public DrawerLayout drawerLayout;
    public DrawerMenuView connectionHelper;
    CookieManager cookieManager;
    public final String logTag;
    /**
     * The call flags and callDialog are reset together by both buttons of the dialog built in
     * showCallConfirm.
     */
    private boolean callDialogShowing;
    private AlertDialog callDialog;
    public boolean connected;
    public boolean authenticated;
    public boolean active;
    boolean isPaused;
    int retryCount;
    public final int loginRequestCode;
    public final int requestCodeSecond;
    private float lastTouchX;
    private float scaleY;
    private float scaleFactor;
    private float baseScale;
    /**
     * Only onLanguageReady sets it, after a saved language is found; applyLocale will not retry a
     * finished download until it is true.
     */
    private boolean isLanguageReady;
    private boolean activityResultPending;
    private boolean adShowing;
    private boolean downloadStarted;
    public boolean analyticsOptOut;
    public int callAttempts;
    /**
     * While true, processPendingCalls shows the stored ad again instead of picking a beacon
     * notice; the dismissSplash timer clears it once the timeout has passed.
     */
    private boolean callInProgress;
    /**
     * These three values are handed to showNewsAd when processPendingCalls finds a call in
     * progress.
     */
    private String lastAdDate;
    private String adTitle;
    private String adMessage;
    private boolean isReceiverRegistered;
    /**
     * When true, the back key finishes the activity, and the checks in dispatchKeyEvent still run
     * afterwards.
     */
    public boolean exitOnBack;
    /**
     * Holds the language key that onLanguageReady read from AppPreferences; an empty value means
     * no language has been saved yet.
     */
    private String lastSearchTerm;

    /**
     * WebView to show web content
     */
    private class JsAlertChromeClient extends WebChromeClient {
        /**
         * Receives the alert raised by the script injected in onPageFinished, so message is the
         * text of the page's first code element.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Hides the login page whether or not a value came back; an empty message sends
            // nothing to introduceFragment.
            webView.setVisibility(View.INVISIBLE);
            if (message != null && message.length() != 0) {
                introduceFragment.submitTwitterPin(message);
            }
            // Returning true tells the WebView the alert was handled, so no native alert dialog
            // appears.
            return true;
        }
    }

    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        public PageWebViewClient() {
            super();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // When authUrl is set, a request for the fixed authorize address is replaced by
            // authUrl; any other address loads unchanged. Returning true keeps every navigation
            // inside this WebView.
            view.loadUrl(authUrl != null && url.equals("https://twitter.com/oauth/authorize") ? authUrl
                    : url);
            return true;
        }

        @Override
        public void onPageFinished(WebView page, String url) {
            progressDialog.hide();
            // Reads the first code element's text and raises it as a JavaScript alert, which
            // JsAlertChromeClient catches; pages with no code element raise nothing.
            page.loadUrl(
                    "javascript:var elem = document.getElementsByTagName('code')[0];"
                            + " if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView page, String url, Bitmap favicon) {
            // The spinner is made once per client and then reused for every page start in this
            // WebView.
            if (progressDialog == null) {
                String str = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(page.getContext());
                progressDialog.setMessage(str);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }
    }

    /**
     * Extracts common.zip into the data folder, then moves on to the next download step
     */
    public class ExtractCommonTask extends AsyncTask {
        /**
         * Unpacks common.zip from the download folder into the cache folder. Zip and IO errors are
         * swallowed, and the result is always null.
         */
        protected String extract(String... params) {
            String zipPath = RootActivityImpl.downloadDir + "/common.zip";
            String destination = RootActivityImpl.cacheDir;
            String password = AppConfig.getInstance().getZipPassword();
            try {
                ZipFile zipFile = new ZipFile(zipPath);
                // The password from AppConfig is applied only to encrypted archives.
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(password);
                }
                // Every entry is checked before extractAll, so one entry that points outside the
                // destination stops extraction before any file is written.
                checkEntriesInside(zipFile, destination);
                zipFile.extractAll(destination);
            } catch (ZipException exception) {
            } catch (IOException exception) {}
            return null;
        }

        /**
         * Compares each entry's canonical path with the destination's canonical path. Example:
         * destination /a/b and entry ../c resolve to /a/c, which is neither /a/b nor under /a/b/,
         * so a ZipException is thrown. A null header list checks nothing.
         */
        private void checkEntriesInside(ZipFile zipFile, String destination)
                throws ZipException, IOException {
            List headers = zipFile.getFileHeaders();
            if (headers == null) {
                return;
            }
            File base = new File(destination);
            String basePath = base.getCanonicalPath();
            for (Object header : headers) {
                String name = ((FileHeader) header).getFileName();
                String path = new File(base, name).getCanonicalPath();
                // Adding the separator keeps a sibling such as /a/bc from passing as a child of
                // /a/b.
                if (!path.equals(basePath) && !path.startsWith(basePath + File.separator)) {
                    throw new ZipException("entry outside destination folder: " + name);
                }
            }
        }

        /**
         * Runs on the main thread after extraction, whatever the outcome was.
         */
        protected void onExtracted(String result) {
            super.onPostExecute(result);
            // When extractRetryCount is above 3, onRetryLimitReached runs and DownloadCheckTask is
            // not started.
            if (extractRetryCount > 3) {
                onRetryLimitReached();
                return;
            }
            new DownloadCheckTask().execute(new String[0]);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast needs the varargs array to be a String[], as in execute(new String[0]);
            // calling execute() with no arguments passes an Object[] and the cast fails.
            return extract((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onExtracted((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Tracks an event
     *
     * @param category the category of the event
     * @param action the action that occurred
     * @param label the label
     */
    public void trackEvent(String category, String action, String label) {
        // The tracker is built once, on the first event or screen hit, and analyticsOptOut is
        // applied only at that point.
        if (analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setAppOptOut(analyticsOptOut);
            analyticsTracker = analytics.newTracker(AppConfig.getInstance().getAnalytics());
        }
        analyticsTracker.send(new HitBuilders.EventBuilder().setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    /**
     * Beacon Methods
     */
    @Override
    public void onBeaconUpdated(Beacon beacon) {}

    /**
     * Places the drawer below the header or not when switching fragments
     */
    public void setHeaderVisible(final boolean visible) {
        // The worker thread only posts to the main looper, so the layout changes always run on the
        // UI thread.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Tells navigationFragment to show or hide its background, then moves the
                        // drawer layout.
                        navigationFragment.setBackgroundVisible(visible);
                        RelativeLayout.LayoutParams layoutParams;
                        if (visible) {
                            layoutParams = (RelativeLayout.LayoutParams) drawerLayout.getLayoutParams();
                            layoutParams.addRule(RelativeLayout.BELOW, R.id.header);
                            drawerLayout.setLayoutParams(layoutParams);
                        } else {
                            layoutParams = (RelativeLayout.LayoutParams) drawerLayout.getLayoutParams();
                            // Passing 0 as the anchor removes the BELOW rule, so the drawer starts
                            // at the top of its parent instead of under the header.
                            layoutParams.addRule(RelativeLayout.BELOW, 0);
                            drawerLayout.setLayoutParams(layoutParams);
                        }
                        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.left_drawer_linear);
                    }
                };
                mainHandler.post(myRunnable);
            }
        });
        thread.start();

    }

    /**
     * The four getters return lastTouchX, scaleY, scaleFactor and baseScale as stored; nothing in
     * this class assigns them.
     */
    public float getStartX() {
        return lastTouchX;
    }

    public float getStartY() {
        return scaleY;
    }

    public float getEndX() {
        return scaleFactor;
    }

    public float getEndY() {
        return baseScale;
    }

    /**
     * Sets the window's screen brightness: 1 for full, 0 for the system default
     *
     * @param style the requested style
     */
    public void setScreenBrightness(int style) {
        // Any style other than 1 or 0 leaves brightness at 0.
        float brightness = 0;
        if (style == 1) {
            brightness = 1.0f;
        } else if (style == 0) {
            brightness = -1.0f;
        }
        // screenBrightness -1 means no override, so the system setting applies; 1.0 is full
        // brightness.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = brightness;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Opens the given URL in a web fragment
     *
     * @param strURL
     */
    public void showWebFragment(String strURL) {
        // The new fragment replaces whatever is in container, and MOVE_URL carries the address to
        // load.
        Bundle reviewListBundle = new Bundle();
        reviewListBundle.putString("MOVE_URL", strURL);
        reviewListFragment = new WebFragment();
        reviewListFragment.setArguments(reviewListBundle);
        reviewListFragment.setActivity(RootActivityImpl.this);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        ft.replace(R.id.container, reviewListFragment, "fragment_web_wagamachi");
        // Putting it on the back stack lets Back return to the previous fragment, which enters
        // with the slide-right animations.
        ft.addToBackStack("fragment_web_wagamachi");
        ft.commit();
    }

    /**
     * Registers to Handle Back button
     * @param event
     * @return
     */

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Exceptions raised while handling a key are swallowed, and the event then goes to the
        // default dispatch at the end.
        try {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // clearPending runs on every back key event, before any of the checks below.
                clearPending();
                // A visible login WebView takes the back key for itself: it is hidden and
                // introduceFragment is unlocked, and the fragment stack is left alone.
                if (webView != null) {
                    if (webView.getVisibility() == View.VISIBLE) {
                        webView.setVisibility(View.INVISIBLE);
                        introduceFragment.clickLocked = false;
                        return false;
                    }
                }
                // The exit checks run only when the fragment manager returns a fragment list.
                if (fragmentManager.getFragments() != null) {
                    if (exitOnBack) {
                        finish();
                    }
                    // An empty user id means no registered user, so Back closes the activity
                    // instead of popping a fragment.
                    if (userInfo.getUserId().isEmpty() || userInfo.getUserId().equals("")) {
                        finish();
                        return false;
                    }
                    else if (guideFragment != null) {
                        // A guide with id 0 is treated as the first screen, so Back closes the
                        // activity.
                        if (guideFragment.getGuideId() == 0) {
                            finish();
                            return false;
                        }
                    }
                    // In all other cases Back goes to the default handling, which pops the
                    // fragment back stack.
                    return super.dispatchKeyEvent(event);
                }
            }
        }
        catch (Exception exception) {}
        // Reached for keys other than Back, or after an exception.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onAlert(String url) {
        // authUrl is stored so PageWebViewClient can swap it in when the fixed authorize address
        // is requested.
        authUrl = url;
        webView = (WebView) findViewById(R.id.link_web);
        webView.setVisibility(View.VISIBLE);
        // This client shows the loading spinner and injects the script that reads the code
        // element.
        webView.setWebViewClient(new PageWebViewClient());
        // JavaScript must be on for the injected alert script to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.setWebChromeClient(new JsAlertChromeClient());
    }

    /**
     * Show callDialog box to confirm phone number
     *
     * @param phoneNumber the phoneNumber to be dialled
     */
    public void showCallConfirm(final String phoneNumber) {
        // A null or empty number shows only a toast, and no dialog is built.
        if (phoneNumber == null || phoneNumber.length() <= 0) {
            Toast.makeText(this, "callingnumber_out", Toast.LENGTH_LONG).show();
            return;
        } else {
            Resources res = getResources();
            String title = res.getString(R.string.dialog_confirm_title);
            String text = res.getString(R.string.dialog_call_confirm);
            String yes = res.getString(R.string.dialog_button_yes);
            String no = res.getString(R.string.dialog_button_no);

            // The dialog message is the confirmation text followed directly by the number. Both
            // buttons clear callDialogShowing, callDialog, adShowing and callAttempts, and only
            // Yes starts an ACTION_CALL intent.
            callDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(text + phoneNumber)
                    .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            adShowing = false;
                            callAttempts = 0;
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                            startActivity(intent);
                            callDialogShowing = false;
                            callDialog = null;
                        }
                    }).setNegativeButton(no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callDialogShowing = false;
                            callDialog = null;
                            adShowing = false;
                            callAttempts = 0;
                        }
                    }).create();
            // Not cancelable, so the dialog can only close through Yes or No, and the flags are
            // always reset.
            callDialog.setCancelable(false);
            // The dialog is built here but not shown; requestCallPermission follows, with
            // callDialog already in place.
            requestCallPermission();
        }
    }

    /**
     * Sends a screen view to analytics
     *
     * @param categoryName Code for identifying the page
     */
    public void trackScreen(String categoryName) {
        // Builds the shared tracker the same way as trackEvent, so whichever runs first creates
        // it.
        if (analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setAppOptOut(analyticsOptOut);
            analyticsTracker = analytics.newTracker(AppConfig.getInstance().getAnalytics());
        }
        // The screen name is stored on the tracker, so later event hits also carry it.
        analyticsTracker.setScreenName(categoryName);
        analyticsTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Returns a colour for the requested rgb values
     *
     * @param rgb the RGB string to be converted
     * @return the string containing the HEX color
     */
    public String colorForRgb(String rgb) {
        // The input must match exactly, with commas and no spaces. Example: "44,44,44" gives
        // #2C2C2C, while "44, 44, 44" or any unlisted value falls back to #000000. A null rgb
        // throws.
        String color = "#000000";
        if (rgb.equals("62,62,62")) {
            color = "#3E3E3E";
        } else if (rgb.equals("44,44,44")) {
            color = "#2C2C2C";
        } else if (rgb.equals("27,20,20")) {
            color = "#1B1414";
        } else if (rgb.equals("21,21,21")) {
            color = "#151515";
        } else if (rgb.equals("255,255,255")) {
            color = "#FFFFFF";
        }

        return color;
    }

    /**
     * Refreshes the menu, navigation and footer fragments when a user is set
     */
    public void refreshFragments() {
        // Badges are refreshed only for a non-empty user id; null checks let any of the three
        // views be missing.
        if(userInfo.getUserId() != null) {
            if(!userInfo.getUserId().equals("")) {
                if (connectionHelper != null) {
                    connectionHelper.refreshBadges();
                }
                if (navigationFragment != null) {
                    navigationFragment.refreshBadges();
                }
                if (footerFragment != null) {
                    footerFragment.refreshBadges();
                }
            }
        }
    }

    /**
     * Formats the string to plain HTML and detects any links
     *
     * @param strMessage
     * @return returns the HTML text package
     */
    public CharSequence formatMessageHtml(String strMessage) {
        // Splits on newlines and then on single spaces, so consecutive spaces give empty words and
        // extra spaces in the output.
        String[] lines = strMessage.split("[\n]");
        String result = "";
        for (String line : lines) {
            String[] words = line.split("[ ]");
            for (String word : words) {
                // Any word that starts with http becomes an anchor whose target and text are the
                // word itself.
                if (word.startsWith("http")) {
                    result += "<a href=\"" + word + "\">" + word + "</a> ";
                } else {
                    result += word + " ";
                }
            }
            // Every line, including the last one, ends with a break. Example: "a b" becomes "a b
            // <br>".
            result += "<br>";
        }
        return Html.fromHtml(result);
    }

    public void openReceiveActivity() {
        ReceiveActivity.scheduleAlarms(this);
    }

    /**
     * Acquires a partial wake lock for 1.5 seconds.
     */
    public void acquireWakeLock() {
        // The tag string only labels the lock.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PalletBiz");
        // The timeout releases the lock on its own after 1500 ms, so the reference does not need
        // to be kept.
        wakeLock.acquire(1500l);
    }

    /**
     * Applies the selected locale
     *
     * @param languageKey
     */
    public void applyLocale(String languageKey) {
        Locale locale;
        // zh_TW and yo are mapped to fixed locales; every other key is used as a language code as
        // given.
        if (languageKey.equals("zh_TW")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (languageKey.equals("yo")) {
            locale = new Locale("ja");
        } else {
            locale = new Locale(languageKey);
        }
        // Changes the JVM default locale and the base context's resources, so strings loaded
        // afterwards use the new language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        // Config.locale is the field used before API 24; setLocale is used from API 24 on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        // The folder names are app_name, then an underscore or _zip_, then appId, placed under the
        // external files folder; the common.zip path is under the cache folder.
        cacheDir = getExternalFilesDir(null) + "/" + resources.getString(R.string.app_name) + "_"
                + appId;
        downloadDir = getExternalFilesDir(null) + "/" + resources.getString(R.string.app_name) + "_zip_"
                + appId;
        themeDir = new File(cacheDir + "/");
        zipDir = new File(downloadDir + "/");
        dataDir = new File(cacheDir + "/template");
        commonDir = new File(cacheDir + "/common");
        imageDir = new File(cacheDir + "/template/" + languageKey);
        commonLangDir = new File(cacheDir + "/common/" + languageKey);
        commonZipPath = cacheDir + "/common.zip";
        String folder = themeDir.getAbsolutePath();
        // Stores the root folder and the template and common folders for this language, plus the
        // shared common subfolders, so other screens can build local file addresses.
        AppPreferences.getInstance(this).setUrlFolder(folder);
        AppPreferences.getInstance(this).setUrlTemplate(folder + "/template/" + languageKey + "/");
        AppPreferences.getInstance(this).setUrlCommon(folder + "/common/" + languageKey + "/");
        AppPreferences.getInstance(this).setUrlTemplateCommon(folder + "/template/common/");
        AppPreferences.getInstance(this).setUrlCommonCommon(folder + "/common/common/");
        AppPreferences.getInstance(this).setLanguage(appId, languageKey);
        // The download is marked unfinished if the root folder is missing, if both template and
        // common folders are missing, or if both language folders are missing.
        if (!themeDir.exists()) {
            AppPreferences.getInstance(this).setFinishDownload(appId, false);
        }
        if (!dataDir.exists() && !commonDir.exists()) {
            AppPreferences.getInstance(this).setFinishDownload(appId, false);
        }
        if (!imageDir.exists() && !commonLangDir.exists()) {
            AppPreferences.getInstance(this).setFinishDownload(appId, false);
        }
        // An unfinished download shows the loading screen. Online, it stops only when a download
        // has already started, and otherwise goes on to request one.
        if (!AppPreferences.getInstance(this).isFinishDownload(appId)) {
            showLoading(false);
            if (NetworkUtil.isNetworkConnected(this)) {
                if (downloadStarted) {
                    return;
                }
            } else {
                // Offline with nothing downloaded, the app cannot work, so a non-cancelable error
                // dialog appears whose only button closes the activity.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.error_title))
                        .setMessage(getResources().getString(R.string.communication_can_not_performed))
                        .setPositiveButton(getResources().getString(R.string.dialog_button_close),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                        .show();
                // setCancelable is called after show, on the dialog that show returns.
                dialog.setCancelable(false);
                return;
            }
        } else {
            // A finished download is requested again only when online, no activity result is
            // pending, and a language has been applied.
            if (!NetworkUtil.isNetworkConnected(this)) {
                return;
            }
            if (activityResultPending) {
                return;
            }
            if (!isLanguageReady) {
                return;
            }
        }
        // Every path that does not return ends here with the same RETRY_DOWNLOAD request, and the
        // activity receives the response.
        apiClient.sendRequest("RETRY_DOWNLOAD", this, null, "RETRY_DOWNLOAD");
    }

    /**
     * Shows a pending news ad, or the first enabled beacon notice
     */
    public void processPendingCalls() {
        // A running call shows the stored news ad again with the values saved earlier.
        if (callInProgress == true) {
            showNewsAd(lastAdDate, adTitle, adMessage);
        } else {
            // Beacon notices are used only when the iBeacon flag is set and the beacon response is
            // available.
            if (appConfig.isIbeaconFlag()) {
                // This early return skips setting callQueueDone.
                if (!beaconAdResponse.isAvailable(this)) {
                    return;
                }
                // Only the first enabled notice is shown; it sets callInProgress, so later calls
                // show the stored ad instead of a new notice.
                for (Notice notice : beaconAdResponse.getNotices()) {
                    if (notice.isEnabled()) {
                        callInProgress = true;
                        showAdDialog("-1", String.valueOf(notice.getQuantity()));
                        break;
                    }
                }
            }
        }
        // Marks the pending-call queue as handled for any code that checks callQueueDone.
        callQueueDone = true;
    }

    /**
     * Dismisses the news dialog and clears the in-progress flag once the timeout has passed
     */
    public void dismissSplash() {
        // adDialogFragment must be non-null here; it is cleared right after dismissal.
        adDialogFragment.dismiss();
        adDialogFragment = null;
        // callTimeoutSeconds must be a whole number of seconds. Example: "5" gives 5000 ms. A
        // non-numeric value throws NumberFormatException.
        final long timeOutInMilliSeconds = Integer.valueOf(callTimeoutSeconds) * 1000;
        final long calculateTimeout = System.currentTimeMillis();

        // A non-daemon timer checks every 100 ms, starting after 100 ms. Example: with 5000 ms the
        // first tick that sees more than 5000 ms elapsed, about 5.1 s, clears callInProgress and
        // cancels the timer.
        final Timer timer = new Timer(false);
        final Timer finalTimer = timer;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                long lTimeDiff = System.currentTimeMillis() - calculateTimeout;
                // Uses a strict comparison, so the flag is cleared only after the timeout has
                // passed.
                if (timeOutInMilliSeconds < lTimeDiff) {
                    callInProgress = false;
                    finalTimer.cancel();
                }
            }
        };
        timer.schedule(task, 100, 100);
    }

    /**
     * Shows error dialogs
     * @param strMessage
     */
    public void showErrorDialog(String strMessage) {
        // Uses the resources field, so it must be set before this is called.
        AlertDialog.Builder errorDlg = new AlertDialog.Builder(this);
        errorDlg.setTitle(resources.getString(R.string.error_title));
        errorDlg.setMessage(strMessage);
        // A null listener means OK only closes the dialog.
        errorDlg.setPositiveButton("OK", null);
        errorDlg.show();
    }

    /**
     * Appends membership numbers to the url if required triggering registration
     *
     * @param url the url to be appended with membership
     * @return the updated url
     */
    public String appendMembersParam(String url) {
        // Searches keywords for any entry contained in the url; a JSONException ends the search
        // and keeps whatever was found so far.
        boolean containsKeyword = false;
        try {
            if (RootActivityImpl.appSettingsStore.keywords != null) {
                int length = RootActivityImpl.appSettingsStore.keywords.length();
                for (int i = 0; i < length; i++) {
                    if (url.contains(RootActivityImpl.appSettingsStore.keywords.getString(i))) {
                        containsKeyword = true;
                        break;
                    }
                }
            }
        }
        catch(JSONException e){}
        // memberPathOne, memberCode and birthday must be non-null, because contains(null) throws.
        if (url.contains(this.memberPathOne) || url.contains(this.memberCode) || url.contains(this.birthday) || containsKeyword) {
            this.isReceiverRegistered = true;
            // The user id must parse as an int and is zero-padded to seven digits. Example: "42"
            // becomes "0000042".
            String strUserId = String.format("%1$07d", new Object[] { Integer.valueOf(userInfo.getUserId()) });
            // With a query string and no &members, the id is added as &members; without a question
            // mark it starts the query with ?members. A url that already has ? and &members is
            // returned unchanged.
            if ((url.contains("?")) && (!url.contains("&members"))) {
                url = url + "&members=" + strUserId;
            } else if ((!url.contains("?")) && (!url.contains("?members"))) {
                url = url + "?members=" + strUserId;
            }
        }
        return url;
    }

    /**
     * Applies the saved language, or requests it from the server when none is saved
     */
    public synchronized void onLanguageReady() {
        // Synchronized together with notifyAll below, so threads waiting on this activity's
        // monitor wake only after the language has been requested or applied.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        // An empty saved value means no language has been chosen for this appId, so the server is
        // asked for one through GET_LANGUAGE.
        lastSearchTerm = AppPreferences.getInstance(this).getLanguage(appId);
        if (lastSearchTerm.equals("")) {
            apiClient.sendRequest("GET_LANGUAGE", this, null, "GET_LANGUAGE");
        } else {
            // isLanguageReady is set before applyLocale, so the finished-download path in
            // applyLocale can send RETRY_DOWNLOAD.
            isLanguageReady = true;
            language = AppPreferences.getInstance(this).getLanguage(appId);
            applyLocale(language);
        }
        // Wakes every thread waiting on this activity, on both branches.
        notifyAll();
    }
}
