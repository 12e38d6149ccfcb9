/*
 * Hosts the app's single fragment container and keeps most runtime state, both as static data
 * shared across the process (shop list, shop selection, news, beacons, account data, feature and
 * member config) and as many per-activity fields filled by loadFlags and loadSettings. Navigation
 * swaps the container through replaceFragment and records every swap on the back stack, while
 * other screens are requested by passing string actions to onLog and postEvent. Install handling
 * migrates stored preferences once per preference file, then routes to mypage, FuturePay, the
 * first guide or home. Beacon detections and open ads become dialogs or events, zip downloads are
 * unpacked on a background task before a template unzip step, and two web clients drive a WebView
 * whose first code element is read back through a JavaScript alert.
 */
package jp.gartador.copro;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.gartador.copro.config.AccountData;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.BeaconDataList;
import jp.gartador.copro.config.FeatureConfig;
import jp.gartador.copro.config.MemberAccount;
import jp.gartador.copro.config.ShopList;
import jp.gartador.copro.config.ShopNews;
import jp.gartador.copro.config.ShopSelection;
import jp.gartador.copro.beacon.BeaconManager;
import jp.gartador.copro.beacon.BeaconScanner;
import jp.gartador.copro.common.api.ApiClient;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.fragment.MainFragment;
import jp.gartador.copro.fragment.NewsDialogFragment;
import jp.gartador.copro.fragment.PageFragment;
import jp.gartador.copro.fragment.gmocheckin.CheckInServiceStarter;
import jp.gartador.copro.network.image.NetworkClient;
import jp.gartador.copro.prefs.AppPreferences;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every listener interface is implemented here, so sensor, Google API, beacon scanner, fragment,
 * news dialog and network callbacks all report back to this one activity.
 */
public class RootActivityImpl extends FragmentActivity implements SensorListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, BeaconScanner.Listener, AbstractCommonFragment.FragmentCallback,
        NewsDialogFragment.Listener, NetworkClient.ResponseCallback {
    /**
     * These static fields belong to the process rather than to one activity instance, so they
     * outlive activity recreation; the ones initialized below start as empty instances.
     */
    public static boolean appReady;
    public static FeatureConfig featureConfig;
    public static MemberAccount memberAccount;
    public static String localeCode;
    /**
     * loadFlags compares deviceKey against this value to set changed; a null value simply never
     * matches.
     */
    private static String cachedToken;
    public static boolean launched;
    public static ShopList shopList = new ShopList();
    public static ShopSelection shopSelection = new ShopSelection();
    public static ShopNews assetDownloader = new ShopNews();
    public static BeaconDataList beaconDataList = new BeaconDataList();
    public static AccountData accountData = new AccountData();
    public boolean initialized;
    public String deviceKey;
    public int currentTab;
    public PageFragment.Handler pageHandler;
    public MainFragment mainFragment;
    public boolean homeShown;
    public String appId;
    public String lastUrl3;
    public String lastTitle;
    public String shareText;
    public String shareUrl;
    public String errorCode;
    public String errorMessage;
    public String userName;
    public String userEmail;
    public String userToken;
    public String deviceId;
    public String pushToken;
    public String selectedId;
    public String searchKeyword;
    public String sortOrder;
    public boolean isPaused;
    public boolean isSplashShown;
    public String startupParam;
    AlertDialog alertDialog;
    public String termsUrl;
    public String privacyUrl;
    public String aboutText;
    public String contactUrl;
    public String callTimeoutSeconds;
    public String noticeUrl;
    public String newsId;
    public String shopId;
    public String couponCode;
    public String eventId;
    public String reserveDate;
    public String memberPathOne;
    public String memberCode;
    public String birthday;
    public String sessionCookie;
    public String accessToken;
    public String refreshToken;
    public boolean isTokenValid;
    public boolean isNetworkAvailable;
    public boolean isLocationEnabled;
    public String pageTitle;
    public String pageUrl;
    public String deepLinkUrl;
    public String searchQuery;
    public String filterCategory;
    public String sortKey;
    public String prefCity;
    public String prefArea;
    public String postalCode;
    public String phoneNumber;
    public String emailAddress;
    public String passwordHash;
    public String nickname;
    public String avatarUrl;
    public String bannerUrl;
    public String iconUrl;
    public String colorCode;
    public String fontSize;
    public String languageCode;
    public String regionCode;
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * A non-null value makes showOpenAd return at once, so at most one open ad dialog is created
     * through that method.
     */
    private NewsDialogFragment newsDialog;
    public boolean changed;
    public ApiClient apiClient;
    public boolean needsRefresh;
    public boolean needsReload;
    public final String logTag;
    private String installTag;
    public boolean authenticated;
    public boolean connected;
    public boolean active;
    boolean isPaused2;
    public boolean isRunning;
    public float displayScale;
    public final boolean isDebugBuild;
    public boolean isDefaultLayout;
    public boolean dialogShown;
    public boolean analyticsOptOut;
    public boolean isBackEnabled;
    public String lastUrl;
    public String beaconKey;
    public String lastUrl2;
    /**
     * Read from accountData in loadSettings; when true, onInstallFinished starts the check-in
     * service before going to the guide or home.
     */
    private boolean gmoCheckin;
    /**
     * Together with beaconNoticeShown this gates showBeaconNotice: once a notice has fired, later
     * detections are ignored unless this flag is true.
     */
    private boolean beaconNoticeRepeatable;
    private boolean beaconNoticeShown;
    private String pendingAdId;
    /**
     * showOpenAd passes these with the uuid to BeaconManager.logDetection when the ad id is "-1".
     */
    private String adBeaconMajor;
    private String adBeaconMinor;
    /**
     * Must be non-null before showOpenAd runs, which starts it if it is not already playing.
     */
    public MediaPlayer mediaPlayer;
    public boolean hasCachedData;
    public boolean footerInsideMenu;
    public boolean isExpanded;
    public String nextScreen;
    public boolean isFavorite;
    public boolean isBlocked;
    public boolean hasShopListView;
    public boolean hasWagamachiView;

    /**
     * Forwards to handleRequest with no payload; showBeaconNotice uses it to start a stamp
     * request.
     */
    public void logEvent(String tag, String action) {
        handleRequest(tag, action, (Object)null);
    }

    /**
     * Linear search through the downloaded news for the first item whose id matches; the caller is
     * expected to pass an id that exists in that list.
     */
    public void openNews(int newsId) {
        ShopNews.NewsItem newsItem = null;
        for (ShopNews.NewsItem news : assetDownloader.getNews()) {
            if (news.getId() == newsId) {
                newsItem = news;
                break;
            }
        }
        // The reserve year, month and day are joined with "/" in that order, exactly as the
        // getters return them.
        final String newsDate = newsItem.getReserveYear() + "/" + newsItem.getReserveMonth() + "/" +
                newsItem.getReserveDate();
        // Despite its name this holds the matched news item's id, which is sent as NEWS_ID.
        final int checkDate = newsItem.getId();

        final Bundle newsData = new Bundle();
        newsData.putString("NEWS_DATE", newsDate);
        newsData.putInt("NEWS_ID", checkDate);
        // Navigation is requested by action name: "move_news_detail" plus the bundle tells the
        // handler which news item and date to open.
        onLog("RootActivity", "move_news_detail", newsData);
    }

    /**
     * Hides the soft keyboard, replaces whatever is in R.id.container, and always pushes the
     * change onto the back stack under the same tag, so Back restores the previous fragment.
     */
    public void replaceFragment(Fragment fragment, String tag, boolean allowStateLoss, boolean useAnim) {
        hideKeyboard(this);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (useAnim) {
            // The first pair animates forward navigation and the second pair animates the pop when
            // Back is pressed; they must be set before replace for the transaction to use them.
            transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                          R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        }

        // commit throws IllegalStateException once the activity has saved its state, while
        // commitAllowingStateLoss goes ahead and may lose the change if the activity is later
        // restored.
        if (allowStateLoss) {
            transaction.replace(R.id.container, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.container, fragment, tag).addToBackStack(tag).commit();
        }
    }

    /**
     * Streams the file through an MD5 digest and returns the hex string from toHex; any exception,
     * such as a missing file, yields null instead of propagating.
     */
    public static String fileMd5(String filename){
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filename);
            byte[] buffer= new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // numRead starts at 0 so the loop runs at least once; it stops when read reports end
            // of stream with -1, and only positive counts are fed to the digest.
            while (numRead!=-1){
                numRead = inputStream.read(buffer);
                if (numRead>0)
                    digest.update(buffer,0,numRead);
            }
            byte [] md5Bytes= digest.digest();
            return toHex(md5Bytes);
        } catch (Exception e) {
            return null;
        }finally{
            // The stream is closed on every path, and an error while closing is ignored so that it
            // cannot replace the result.
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Turns fixed container app ids, config values and resource strings into boolean flags. Each
     * flag is only ever set to true here, never cleared, so a flag already true stays true.
     */
    private void loadFlags() {
        Resources res = getResources();
        if (AppConfig.getInstance().getContainerAppId().equals("104")) {
            authenticated = true;
        }

        if (AppConfig.getInstance().getContainerAppId().equals("10")) {
            connected = true;
        }

        if (AppConfig.getInstance().getContainerAppId().equals("700")) {
            active = true;
        }
        analyticsOptOut = !AppConfig.getInstance().getAnalyticsOptIn();
        // deviceKey must be non-null here, since equals is called on it.
        if (deviceKey.equals(cachedToken)) {
            changed = true;
        }

        if (deviceKey.equals("200")) {
            isPaused2 = true;
        }
        // Container mode 0 leaves all three flags false; 1 also sets hasShopListView, 2 also sets
        // hasWagamachiView, and any other non-zero value sets only hasCachedData.
        int mode = AppConfig.getInstance().getContainer();
        if (mode != 0) {
            hasCachedData = true;
            if (mode == 1) {
                hasShopListView = true;
            } else {
                if (mode == 2) {
                    hasWagamachiView = true;
                }
            }
        }

        // appId is assigned here; preference names and loadSettings call methods on it, so this
        // has to run before them.
        appId = AppConfig.getInstance().getContainerAppId();
        if (appId.equals("976")) {
            footerInsideMenu = true;
        }

        // Both resource flags count as on only for the exact string "1".
        if (res.getString(R.string.max_shop_flg).equals("1")) {
            isFavorite = true;
        }
        if (res.getString(R.string.register_name_flg).equals("1")) {
            isBlocked = true;
        }
    }

    /**
     * One-time migration of install state and user id into the per-app preference file named
     * "<prefKey>_<appId>". The IS_UPDATE_INSTALL marker written at the end makes every later call
     * return at the first check.
     */
    private void migrateUserData() {
        SharedPreferences prefs = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + appId, MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        if(prefs.contains("IS_UPDATE_INSTALL")){
            return;
        }
        installTag = prefs.getString("INSTALL_TAG", "");

        // A non-empty legacy INSTALL_TAG is copied to the appId-suffixed key, and the old key is
        // then removed so it is not migrated twice.
        if (installTag != null && installTag.length() > 0) {
            editor.putString("INSTALL_TAG_" + appId, installTag);

            try {
                // A finished install gets login data saved with an empty value; an IOException is
                // ignored and the migration carries on.
                if(installTag.equals("INSTALL_END") ){
                    AppUtils.saveLoginData(this, "", appId);
                }
            } catch (IOException e) {
            }

            editor.remove("INSTALL_TAG");
            // commit writes synchronously, so the moved tag is on disk before the user-id step
            // runs.
            editor.commit();
        }

        final String oldId = prefs.getString("USERS_ID", "");
        // A legacy USERS_ID is copied straight across when no id is stored yet; if one already
        // exists, the user decides in a dialog whether the old id overwrites it.
        if(oldId != null && oldId.length() > 0) {
            String inputId = AppPreferences.getInstance(this).getUserId(appId);
            if(inputId != null && inputId.length() > 0) {
                String title = getResources().getString(R.string.dialog_confirm_title);
                String error_msg = getResources().getString(R.string.dialog_transfer_error);
                String yes = getResources().getString(R.string.dialog_button_yes);
                String no = getResources().getString(R.string.dialog_button_no);
                AlertDialog alertDialog2 =
                        new AlertDialog.Builder(this).setTitle(title)
                        .setMessage("復元可能なモバイル会員番号、" + oldId + "が存在します。復元しますか?\n" +
                                "タップ後はアプリを再起動ください。")
                        .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AppPreferences.getInstance(RootActivityImpl.this).setUserId(appId, oldId);
                            }
                        })
                        .setNegativeButton(no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .show();

                // Called after show, this makes the dialog ignore Back and outside taps, so only
                // Yes (overwrite with oldId) or No (keep the current id) closes it.
                alertDialog2.setCancelable(false);
            } else {
                AppPreferences.getInstance(this).setUserId(appId, oldId);
            }
        }

        // show does not block, so the marker is committed even while the restore dialog is still
        // waiting for an answer.
        editor.putBoolean("IS_UPDATE_INSTALL", true).commit();
    }

    /**
     * Records INSTALL_END, then routes to the first screen only when fragments exist and the back
     * stack is not empty. The routing is posted to the main looper so it runs on the UI thread
     * after the current work finishes.
     */
    private void onInstallFinished(final boolean futurePayReady) {
        saveInstallTag(appId, "INSTALL_END");
        if (fragmentManager.getFragments() != null && fragmentManager.getBackStackEntryCount() != 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Priority order: a shown dialog goes to mypage, then a ready FuturePay
                    // account goes to the FuturePay top, and otherwise the first guide or home is
                    // shown. Both early returns skip setting homeShown and the preference write
                    // below.
                    if (RootActivityImpl.this.dialogShown) {
                        RootActivityImpl.this.onLog("RootActivity", "move_mypage", (Object) null);
                        return;
                    }
                    // All six conditions must hold: FuturePay enabled in featureConfig, a
                    // non-empty account id and token on memberAccount, and the futurePayReady
                    // argument; featureConfig and memberAccount must already be set.
                    if (RootActivityImpl.featureConfig.isFuturePayEnabled()
                            && RootActivityImpl.memberAccount.getAccountId() != null
                            && RootActivityImpl.memberAccount.getAccountId().length() > 0
                            && RootActivityImpl.memberAccount.getAccountToken() != null
                            && RootActivityImpl.memberAccount.getAccountToken().length() > 0
                            && futurePayReady) {
                        RootActivityImpl.this.onLog("RootActivity", "move_futurepay_top", (Object) null);
                        return;
                    }
                    if (RootActivityImpl.this.gmoCheckin) {
                        CheckInServiceStarter.start(RootActivityImpl.this);
                    }
                    if (RootActivityImpl.featureConfig.isFirstGuideEnabled()) {
                        RootActivityImpl.this.onLog("RootActivity", "move_first_guide", (Object) null);
                    } else {
                        RootActivityImpl.this.onLog("RootActivity", "move_home", (Object) null);
                        RootActivityImpl.this.onMoveHome();
                    }
                    // Reached only by the guide/home branch, which marks home as shown and stores
                    // FuturePayRegist_<appId> as true.
                    RootActivityImpl.this.homeShown = true;
                    String prefName = AppConfig.getInstance().getPrefKey() + "_" + RootActivityImpl.this.appId;
                    SharedPreferences.Editor editor = RootActivityImpl.this.getSharedPreferences(prefName, 0).edit();
                    editor.putBoolean("FuturePayRegist_" + RootActivityImpl.this.appId, true);
                    editor.commit();
                }
            });
        }
    }

    /**
     * Shows the open ad dialog once, with a "-1" news id meaning a beacon-driven ad whose
     * detection is logged, and any other id meaning a news ad whose display date is saved.
     */
    private void showOpenAd(String uuid, String newsId) {
        if (newsDialog != null) {
            return;
        }
        if (newsId.equals("-1")) {
            BeaconManager.logDetection(this, uuid, adBeaconMajor, adBeaconMinor);
        } else {
            String prefName = AppConfig.getInstance().getPrefKey() + "_" + appId;
            SharedPreferences.Editor editor = context.getSharedPreferences(prefName, 0).edit();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            Date now = calendar.getTime();
            // Date order follows the device locale
            SimpleDateFormat format;
            // Locale strings are matched by substring in this order: any containing "ja", or
            // exactly "zh_TW" or "yo", give yyyy/MM/dd; those containing "th" or "vi" give
            // dd/MM/yyyy; everything else gives MM/dd/yyyy. For example "ja_JP" takes the first
            // branch and "en_US" the last.
            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                    || Locale.getDefault().toString().equals("yo")) {
                format = new SimpleDateFormat("yyyy/MM/dd");
            } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                format = new SimpleDateFormat("dd/MM/yyyy");
            } else {
                format = new SimpleDateFormat("MM/dd/yyyy");
            }
            editor.putString("DIALOG_AD_DATE", format.format(now));
            // apply saves in the background, so DIALOG_AD_DATE may not be on disk yet when the
            // dialog appears.
            editor.apply();
        }
        // Assigning newsDialog before showing is what blocks a second call; the pending ad id is
        // cleared because it is being consumed now.
        newsDialog = new NewsDialogFragment();
        pendingAdId = "";
        newsDialog.setCancelable(false);
        newsDialog.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putString("NEWS_UUID", uuid);
        bundle.putString("NEWS_ID", newsId);
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
        newsDialog.setArguments(bundle);
        // The dialog is not cancelable and is tagged "open_ad" in the support fragment manager.
        newsDialog.show(getSupportFragmentManager(), "open_ad");
    }

    /**
     * beaconNoticeShown is set before the lookup, so even a beacon missing from the list uses up
     * the single allowed notice when repeats are off.
     */
    private void showBeaconNotice(String uuid, String major, String minor) {
        if (beaconNoticeShown && !beaconNoticeRepeatable) {
            return;
        }
        beaconNoticeShown = true;
        BeaconDataList.BeaconItem beacon = null;
        for (BeaconDataList.BeaconItem item : beaconDataList.getBeacons()) {
            // A beacon matches only when uuid, major and minor are all equal as strings; the first
            // match wins.
            if (item.getUuid().equals(uuid) && item.getMajor().equals(major) && item.getMinor().equals(minor)) {
                beacon = item;
                break;
            }
        }
        if (beacon == null) {
            return;
        }
        BeaconManager.logDetection(this, uuid, major, minor);
        final int beaconId = beacon.getId();
        // The event and the stamp request are posted to the main looper so they run on the UI
        // thread whatever thread reported the beacon.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putInt("BEACON_ID", beaconId);
                RootActivityImpl.this.postEvent("RootActivity", "beacon_notice", bundle);
                // The stamp key is "beacon." plus the numeric id, for example id 12 gives
                // "beacon.12".
                String stampKey = "beacon." + String.valueOf(beaconId);
                RootActivityImpl.this.logEvent("STAMP_BEACON_ADD_REQUEST_START", stampKey);
            }
        });
    }

    // Matches an installed app by its label (either name) or by its package name
    private boolean isAppInstalled(String name, String label) {
        // Flag 0 asks for the basic application list with no extra metadata; each label is loaded
        // and compared against both strings, and the package name is compared only against name.
        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(0);
        if (installedApplications != null) {
            for (ApplicationInfo info : installedApplications) {
                if (info.loadLabel(packageManager).toString().equals(name)
                        || info.loadLabel(packageManager).toString().equals(label)
                        || info.packageName.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Normalizes a locale string to one of vi, ja, th, zh_TW, yo or en, checked in that order by
     * substring for the first three. For example "vi_VN" gives "vi", "zh_TW" stays unchanged, and
     * "zh_CN" falls through to "en".
     */
    private void setLocaleCode(String locale) {
        if (locale.contains("vi")) {
            locale = "vi";
        } else if (locale.contains("ja")) {
            locale = "ja";
        } else if (locale.contains("th")) {
            locale = "th";
        } else if (!locale.equals("zh_TW")) {
            if (locale.equals("yo")) {
                locale = "yo";
            } else {
                locale = "en";
            }
        }
        RootActivityImpl.localeCode = locale;
    }

    // Value of key among the selected shops' settings; "MULTI" when more than one shop sets it
    private String findShopSetting(String key) {
        // value keeps the last non-empty setting seen and count counts how many selected shops set
        // one; shopList must hold a shop for every selected id.
        String value = "";
        int count = 0;
        for (Integer id : shopSelection.getShopIds()) {
            int intValue = id;
            JSONObject settings = shopList.getShop(intValue).getSettings();
            // Shops with no settings, a missing or JSON-null key, an empty value, or a
            // JSONException do not count.
            if (settings != null && !settings.isNull(key)) {
                try {
                    String string = settings.getString(key);
                    if (string != null && string.length() > 0) {
                        value = new String(string);
                        count++;
                    }
                } catch (JSONException e) {
                }
            }
        }
        // No contributing shop gives null and one gives its value; two or more give "MULTI" even
        // when their values are equal.
        if (count != 0 && value != null && value.length() != 0) {
            if (count > 1) {
                return "MULTI";
            }
            return value;
        }
        return null;
    }

    /**
     * Copies accountData into the activity's fields. The app-id and device-key comparisons only
     * switch flags on, so flags already set by loadFlags stay set; appId and deviceKey must be
     * non-null.
     */
    public void loadSettings() {
        isDefaultLayout = accountData.defaultLayout;
        isPaused = accountData.isPaused();
        isSplashShown = accountData.isSplashShown();
        if (appId.equals(accountData.getAuthAppId())) {
            authenticated = true;
        }

        if (appId.equals(accountData.getConnectedAppId())) {
            connected = true;
        }

        if (appId.equals(accountData.getActiveAppId())) {
            active = true;
        }

        if (appId.equals(accountData.getExpandedAppId())) {
            isExpanded = true;
        }

        eventId = accountData.getEventId();
        reserveDate = accountData.getReserveDate();
        pageUrl = accountData.getPageUrl();
        // appReady is static, so this value is seen process-wide, not just by this activity.
        appReady = accountData.appReadyFlag;
        if (deviceKey.equals(accountData.getChangedDeviceKey())) {
            changed = true;
        }

        if (deviceKey.equals(accountData.getPaused2Key())) {
            isPaused2 = true;
        }

        lastUrl = accountData.getLastUrl();
        lastUrl2 = accountData.getLastUrl2();
        beaconKey = accountData.getBeaconKey();
        isBackEnabled = accountData.isBackEnabled();
        // getCurrentTab must return an integer string; anything else makes parseInt throw
        // NumberFormatException.
        currentTab = Integer.parseInt(accountData.getCurrentTab());
        gmoCheckin = accountData.isGmoCheckin();
        deepLinkUrl = accountData.getDeepLinkUrl();
        sortKey = accountData.getSortKey();
        searchQuery = accountData.getSearchQuery();
        filterCategory = accountData.getFilterCategory();

        lastUrl3 = accountData.getLastUrl3();
        lastTitle = accountData.getLastTitle();
        shareText = accountData.getShareText();
        shareUrl = accountData.getShareUrl();
        errorCode = accountData.getErrorCode();
        errorMessage = accountData.getErrorMessage();
        userName = accountData.getUserName();
        userEmail = accountData.getUserEmail();
        userToken = accountData.getUserToken();

        deviceId = accountData.getDeviceId();
        pushToken = accountData.getPushToken();
        selectedId = accountData.getSelectedId();
        searchKeyword = accountData.getSearchKeyword();
        sortOrder = accountData.getSortOrder();
        startupParam = accountData.getStartupParam();
        sessionCookie = accountData.getSessionCookie();
        accessToken = accountData.getAccessToken();
        refreshToken = accountData.getRefreshToken();
        isTokenValid = accountData.isTokenValid();
        isNetworkAvailable = accountData.isNetworkAvailable();
        isLocationEnabled = accountData.isLocationEnabled();
        pageTitle = accountData.getPageTitle();
        prefCity = accountData.getPrefCity();
        prefArea = accountData.getPrefArea();
        postalCode = accountData.getPostalCode();
        phoneNumber = accountData.getPhoneNumber();
        emailAddress = accountData.getEmailAddress();
        passwordHash = accountData.getPasswordHash();
        nickname = accountData.getNickname();
        avatarUrl = accountData.getAvatarUrl();
        bannerUrl = accountData.getBannerUrl();
        iconUrl = accountData.getIconUrl();

        // isExpanded was decided earlier in this method; when it is false, these theme and link
        // fields keep whatever values they had before.
        if (isExpanded) {
            colorCode = accountData.getColorCode();
            fontSize = accountData.getFontSize();
            languageCode = accountData.getLanguageCode();
            regionCode = accountData.getRegionCode();
            termsUrl = accountData.getTermsUrl();
            privacyUrl = accountData.getPrivacyUrl();
            aboutText = accountData.getAboutText();
            contactUrl = accountData.getContactUrl();
        }

        memberPathOne = accountData.getMemberPathOne();
        memberCode = accountData.getMemberCode();
        birthday = accountData.getBirthday();
        callTimeoutSeconds = accountData.getCallTimeoutSeconds();
        newsId = accountData.getNewsId();
        noticeUrl = accountData.getNoticeUrl();
        shopId = accountData.getShopId();
        couponCode = accountData.getCouponCode();
        // The only field reset rather than loaded, so a fresh settings load always starts with no
        // dialog marked as shown.
        dialogShown = false;
        nextScreen = accountData.getNextScreen();
    }

    /**
     * Extracts common.zip from the download directory into the cache directory on a background
     * thread, then on the UI thread either reports a communication error or starts the template
     * unzip step.
     */
    public class ZipExtractTask extends AsyncTask<String, Long, String> {
        protected String extractCommonZip(String... params) {
            String commonPath = RootActivityImpl.downloadDir + "/common.zip";
            String commonDir = RootActivityImpl.cacheDir;
            String commonPassword = AppConfig.getInstance().getZipPassword();
            try {
                ZipFile zipFile = new ZipFile(commonPath);
                // The password is applied only to encrypted archives; a ZipException is swallowed,
                // so the result is always null and failures show only through later steps.
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(commonPassword);
                }
                zipFile.extractAll(commonDir);
            } catch (ZipException e) {
            }
            return null;
        }

        protected void onZipExtracted(String result) {
            super.onPostExecute(result);
            // More than 3 retries ends the chain with the error display; otherwise
            // TemplateUnzipTask is started with no arguments.
            if (extractRetries > 3) {
                showCommError();
            } else {
                new TemplateUnzipTask().execute(new String[0]);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return extractCommonZip(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onZipExtracted(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Shows a loading dialog while pages load, keeps every navigation inside the WebView, and
     * after each page finishes triggers the alert that JsAlertChromeClient reads.
     */
    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        public PageWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The dialog is created in onPageStarted, so this relies on a start event having come
            // before the finish.
            this.progressDialog.hide();
            // The injected script alerts the text of the first code element's first child, and
            // only when such an element exists.
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // One progress dialog is created lazily on the first page start and reused by every
            // later load.
            if (this.progressDialog == null) {
                String message = RootActivityImpl.this.resources.getString(R.string.dialog_load_message);
                this.progressDialog = new ProgressDialog(view.getContext());
                this.progressDialog.setMessage(message);
                // Style 0 is ProgressDialog.STYLE_SPINNER, an indeterminate spinner.
                this.progressDialog.setProgressStyle(0);
            }
            this.progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true means this client handles every navigation itself; an exact match on
            // the fixed authorize address is replaced by authUrl when one is set, and every other
            // URL loads unchanged.
            if (RootActivityImpl.this.authUrl == null || !url.equals("https://twitter.com/oauth/authorize")) {
                view.loadUrl(url);
            } else {
                view.loadUrl(RootActivityImpl.this.authUrl);
            }
            return true;
        }
    }

    /**
     * Receives the alert raised by the injected script, hides the WebView and forwards any
     * non-empty message to introduceFragment.
     */
    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
            // 4 is View.INVISIBLE: the view is hidden but keeps its layout space.
            RootActivityImpl.this.webView.setVisibility(4);
            if(message != null && message.length() != 0) {
                RootActivityImpl.this.introduceFragment.showAlert(message);
            }
            // Returning true tells the WebView the alert was handled, so it shows no dialog of its
            // own.
            return true;
        }
    }
}
