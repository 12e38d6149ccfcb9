/*
 * Runs the app's main activity: a fragment activity that keeps the app-wide data models in static
 * fields, holds a reference to each screen fragment, and takes sensor, Google API, beacon,
 * fragment, news dialog and network callbacks itself. A WebView uses two clients together:
 * PageWebViewClient shows a spinner while a page loads, swaps the Twitter authorize URL for the
 * stored authUrl, and after each load injects script that alerts the text of the page's first
 * <code> element. JsAlertChromeClient catches that alert, hides the WebView and passes the text to
 * introduceFragment. TemplateUnzipTask unpacks common.zip from downloadDir into extractDir in the
 * background, then starts LoadDataTask unless retryCount is above 3. The constructor sets defaults
 * and builds the drawer click listener and the push-token receiver, and checkAppVersion either
 * blocks with an update dialog, continues to onLanguageReady, or shows an error.
 */
package jp.gartador.copro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import jp.gartador.copro.beacon.BeaconManager;
import jp.gartador.copro.common.dialog.DrawerMenuView;
import jp.gartador.copro.common.dialog.ImageSaveDialog;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.image.DiskBitmapCache;
import jp.gartador.copro.common.method.LocationService;
import jp.gartador.copro.config.AccountData;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.AppConfig2;
import jp.gartador.copro.config.BeaconAdResponse;
import jp.gartador.copro.config.BeaconDataList;
import jp.gartador.copro.config.CouponData;
import jp.gartador.copro.config.DisplayStyle;
import jp.gartador.copro.config.ErrorResponse;
import jp.gartador.copro.config.FavoriteResponse;
import jp.gartador.copro.config.LanguageResponse;
import jp.gartador.copro.config.LoginData;
import jp.gartador.copro.config.MemberInfoList;
import jp.gartador.copro.config.NetworkStateMonitor;
import jp.gartador.copro.config.PurchaseResult;
import jp.gartador.copro.config.PushNotifier;
import jp.gartador.copro.config.RankUpData;
import jp.gartador.copro.config.ReserveData;
import jp.gartador.copro.config.ShopAppInfoList;
import jp.gartador.copro.config.ShopCategoryList;
import jp.gartador.copro.config.ShopInfo;
import jp.gartador.copro.config.ShopInfo2;
import jp.gartador.copro.config.ShopMenu;
import jp.gartador.copro.config.ShopNews;
import jp.gartador.copro.config.StampCard;
import jp.gartador.copro.config.ThemeDataParser;
import jp.gartador.copro.config.TicketList;
import jp.gartador.copro.config.TimeLineList;
import jp.gartador.copro.config.UserDataStore;
import jp.gartador.copro.config.UserInfo2;
import jp.gartador.copro.config.UserResource;
import jp.gartador.copro.config.ViewportController;
import jp.gartador.copro.fragment.CouponDetailFragment;
import jp.gartador.copro.fragment.CouponListFragment;
import jp.gartador.copro.fragment.FooterFragment;
import jp.gartador.copro.fragment.GuideFragment;
import jp.gartador.copro.fragment.HistoryFragment;
import jp.gartador.copro.fragment.IntroduceFragment;
import jp.gartador.copro.fragment.MemberCardFragment;
import jp.gartador.copro.fragment.MemberCardFragment2;
import jp.gartador.copro.fragment.MemberCardScanFragment;
import jp.gartador.copro.fragment.MemberFragment;
import jp.gartador.copro.fragment.NavigationFragment;
import jp.gartador.copro.fragment.NewsDialogFragment;
import jp.gartador.copro.fragment.NewsDetailFragment2;
import jp.gartador.copro.fragment.NewsFragment2;
import jp.gartador.copro.fragment.PointDetailFragment;
import jp.gartador.copro.fragment.PointFragment;
import jp.gartador.copro.fragment.SettingFragment;
import jp.gartador.copro.fragment.StampFragment;
import jp.gartador.copro.fragment.TimelineEditFragment;
import jp.gartador.copro.fragment.TopFragment;
import jp.gartador.copro.fragment.WebFragment;
import jp.gartador.copro.fragment.ctc.CtcManager;
import jp.gartador.copro.network.image.AppVersionChecker;
import jp.gartador.copro.network.image.NetworkClient;
import jp.gartador.copro.network.social.FacebookFragment;
import jp.gartador.copro.prefs.AppPreferences;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;
import org.w3c.dom.NodeList;

/**
 * The activity implements all the listener interfaces itself, so sensors, the Google API client,
 * beacons, fragments, the news dialog and NetworkClient all report back to this one object; for
 * example, the push-token receiver passes this activity as the callback of apiClient.request.
 */
public class RootActivityImpl extends FragmentActivity
        implements SensorListener
                , GoogleApiClient.ConnectionCallbacks
                , GoogleApiClient.OnConnectionFailedListener
                , BeaconManager.BeaconListener
                , AbstractCommonFragment.FragmentCallback
                , NewsDialogFragment.Listener
                , NetworkClient.ResponseCallback
{

    /**
     * Receives the alert raised by the script that PageWebViewClient injects after each page load,
     * so the alert text is the text of the page's first <code> element.
     */
    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Visibility 4 is View.INVISIBLE; the WebView is hidden on any alert, even one with
            // empty text, before the message is checked.
            RootActivityImpl.this.webView.setVisibility(4);
            // Null or empty alert text is dropped, so introduceFragment only receives non-empty
            // codes; introduceFragment must already be set by the time a page alerts.
            if (message != null && message.length() != 0) {
                RootActivityImpl.this.introduceFragment.receiveCode(message);
            }
            // Returning true tells the WebView that the alert has been handled, so no system alert
            // dialog appears.
            return true;
        }
    }

    /**
     * Handles the loading spinner and URL routing for the WebView. A single loadingDialog is built
     * on first use and reused for every later page load.
     */
    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog loadingDialog;

        public PageWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides rather than dismisses, so the same dialog object can be shown again on the
            // next onPageStarted.
            loadingDialog.hide();
            // Hand the text of the page's first <code> element back through an alert
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The dialog is created only on the first page start, using the view's context so that
            // it attaches to the activity window.
            if (loadingDialog == null) {
                String message = RootActivityImpl.this.resources.getString(jp.gartador.copro.R.string.dialog_load_message);
                loadingDialog = new ProgressDialog(view.getContext());
                loadingDialog.setMessage(message);
                // Style 0 is ProgressDialog.STYLE_SPINNER, an indeterminate spinner shown next to
                // the load message.
                loadingDialog.setProgressStyle(0);
            }
            loadingDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The Twitter authorize page is replaced by the prepared authorization URL
            view.loadUrl(RootActivityImpl.this.authUrl != null && url.equals("https://twitter.com/oauth/authorize")
                    ? RootActivityImpl.this.authUrl : url);
            return true;
        }
    }

    /**
     * Unpacks the template archive off the main thread, then continues to LoadDataTask on the main
     * thread. The raw AsyncTask overrides only cast their arguments and delegate to extract and
     * onExtracted.
     */
    public class TemplateUnzipTask extends AsyncTask {
        /**
         * Ignores params. The paths come from the static downloadDir and extractDir, which must be
         * set before execute, and the password comes from AppConfig. Always returns null, whether
         * or not anything was extracted.
         */
        protected String extract(String... params) {
            String zipPath = RootActivityImpl.downloadDir + "/common.zip";
            String destDir = RootActivityImpl.extractDir;
            String password = AppConfig.getInstance().getZipPassword();
            try {
                ZipFile zipFile = new ZipFile(zipPath);
                // The password is applied only to encrypted archives; an unencrypted archive
                // extracts without it.
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(password);
                }
                // Every entry is checked before anything is written. If one entry resolves outside
                // destDir, the whole extraction stops and nothing is unpacked.
                for (Object header : zipFile.getFileHeaders()) {
                    if (!isInsideDir(destDir, ((FileHeader) header).getFileName())) {
                        return null;
                    }
                }
                // extractAll runs only when every entry passed the check. A ZipException or
                // IOException from opening, checking or extracting is caught and null is still
                // returned, so onExtracted runs in every case.
                zipFile.extractAll(destDir);
            } catch (ZipException e) {
            } catch (IOException e) {}
            return null;
        }

        /**
         * Resolves both paths canonically, which collapses .. segments and resolves symbolic
         * links. The target is accepted only if it equals the base or starts with the base plus
         * the separator. Example: base /data/x with entry ../y resolves to /data/y and is
         * rejected, while entry a/b gives /data/x/a/b and is accepted. The separator suffix stops
         * a sibling such as /data/xy from matching the prefix /data/x.
         */
        private boolean isInsideDir(String baseDir, String entryName) throws IOException {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(baseDir, entryName).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        }

        /**
         * Runs on the main thread once the background extraction has finished; the result is
         * always null.
         */
        protected void onExtracted(String result) {
            super.onPostExecute(result);
            // A retryCount of 4 or more ends with the communication error instead of loading data;
            // retryCount starts at 0.
            if (RootActivityImpl.this.retryCount > 3) {
                RootActivityImpl.this.showCommError();
                return;
            }
            // Otherwise data loading continues in a new LoadDataTask, whether or not the
            // extraction succeeded.
            new LoadDataTask().execute(new String[0]);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Casts the untyped AsyncTask params to String[]; extract does not read them.
            return extract((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Hands the null result to onExtracted, which holds the follow-up logic.
            onExtracted((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
    /**
     * The public static fields below belong to the class rather than to one activity instance, so
     * their values last as long as the process and survive the activity being recreated.
     */
    public static boolean appReady;
    public static AppConfig2 appConfig;
    public static UserDataStore userInfo;
    public static UserDataStore inviteUserInfo;
    public static TimeLineList timelineEdit;
    public static String language;
    /**
     * extractDir receives the contents of common.zip, which TemplateUnzipTask reads from
     * downloadDir.
     */
    public static String extractDir;
    public static String downloadDir;
    public static String cachePath;
    public static String cacheDir;
    public static String appDataDir;
    public static String fileDirPath;
    public static String webExternalDir;
    public static String historyTable;
    /**
     * 30000 ms, that is 30 seconds.
     */
    public static int networkTimeoutMs = 30000;
    public static boolean isSoundOn;
    private static String macAddress;
    public static boolean debugMode;
    private static String cachedToken;
    /**
     * Each model object is created once, when the class is initialised, so every activity instance
     * shares the same objects.
     */
    public static ErrorResponse errorResponse = new ErrorResponse();
    public static ThemeDataParser baseResponse = new ThemeDataParser();
    public static UserResource appConfig2 = new UserResource();
    public static AccountData accountData = new AccountData();
    public static BeaconAdResponse beaconAdResponse = new BeaconAdResponse();
    public static BeaconDataList beaconDataList = new BeaconDataList();
    public static CouponData couponData = new CouponData();
    public static DisplayStyle displayStyle = new DisplayStyle();
    public static FavoriteResponse favoriteResponse = new FavoriteResponse();
    public static LanguageResponse languageResponse = new LanguageResponse();
    public static LoginData loginData = new LoginData();
    public static MemberInfoList memberInfoList = new MemberInfoList();
    public static NetworkStateMonitor networkStateMonitor = new NetworkStateMonitor();
    public static PurchaseResult purchaseResult = new PurchaseResult();
    public static PushNotifier pushNotifier = new PushNotifier();
    public static RankUpData rankUpData = new RankUpData();
    public static ReserveData reserveData = new ReserveData();
    public static ShopCategoryList shopCategoryList = new ShopCategoryList();
    public static ShopInfo shopInfo = new ShopInfo();
    public static ShopInfo2 shopInfo2 = new ShopInfo2();
    public static ShopMenu shopMenu = new ShopMenu();
    public static ShopNews shopNews = new ShopNews();
    public static ShopAppInfoList shopAppInfoList = new ShopAppInfoList();
    public static StampCard stampCard = new StampCard();
    public static TicketList ticketList = new TicketList();
    /**
     * A second StampCard, TicketList and ShopAppInfoList, held apart from stampCard, ticketList
     * and shopAppInfoList.
     */
    public static StampCard stampCard2 = new StampCard();
    public static TicketList ticketList2 = new TicketList();
    public static ShopAppInfoList shopAppInfoList2 = new ShopAppInfoList();
    public static UserInfo2 userInfo2 = new UserInfo2();
    public static ViewportController viewportController = new ViewportController();
    public boolean isForeground;
    public boolean hasResumed;
    public boolean isFirstLaunch;
    public String currentScreenName;
    public boolean isLoggedIn;
    public int currentIndex;
    public jp.gartador.copro.fragment.registration.RegistrationFragment registrationFragment;
    public jp.gartador.copro.fragment.shop.MyShopListFragment myListShopFragment;
    public jp.gartador.copro.fragment.mylist.MyListShopFragment detailFragment;
    public jp.gartador.copro.fragment.shop.EditShopFragment editShopFragment;
    public jp.gartador.copro.fragment.mylist.EditShopFragment myListEditShopFragment;
    public jp.gartador.copro.fragment.registration.RegistrationFragment2 futurePayFragment;
    public jp.gartador.copro.fragment.shop.AppSearchOmiseFragment appSearchOmiseFragment;
    public jp.gartador.copro.fragment.mylist.OmiseSearchFragment myListSearchFragment;
    public MemberCardFragment2 memberFragment;
    public IntroduceFragment introduceFragment;
    public SettingFragment settingFragment;
    public NavigationFragment navigationFragment;
    public FooterFragment footerFragment;
    public WebFragment activeFragmentHolder;
    public jp.gartador.copro.fragment.roadservice.WebFragment roadServiceWebFragment;
    public PointFragment pointFragment;
    public PointDetailFragment pointDetailFragment;
    public jp.gartador.copro.fragment.roadservice.RoadServiceMapFragment addressFragment;
    public jp.gartador.copro.fragment.roadservice.RoadServiceInputFragment contactFragment;
    public jp.gartador.copro.fragment.roadservice.MemberLoginFragment memberLoginFragment;
    public jp.gartador.copro.fragment.roadservice.ListMemberCardFragment faqFragment;
    public jp.gartador.copro.fragment.roadservice.MemberCardMenuFragment contactFragment2;
    /**
     * Must be set before tokenRefreshReceiver fires for a known user, because the receiver calls
     * request on it directly.
     */
    public NetworkClient apiClient;
    public boolean footerVisible;
    int shakeCount;
    SensorManager sensorManager;
    public String appId;
    List<ShopAppInfoList> couponList;
    public String shareText;
    public String termsUrl;
    public String privacyUrl;
    public String aboutText;
    public String contactUrl;
    public String noticeUrl;
    public String newsId;
    public String shopId;
    public String couponId;
    public String couponCode;
    public String eventId;
    public String reserveDate;
    public String birthday;
    public String minimumVersion;
    public String cloudId;
    public boolean isTokenValid;
    public boolean isNetworkAvailable;
    public String firstShopId;
    boolean accessMode;
    ProgressDialog progressDialog;
    Dialog alertDialog;
    NodeList rootNodes;
    String html;
    public ImageSaveDialog commonHelper;
    String pendingKey;
    String pendingMemberNo;
    String pendingCouponBadge;
    AlertDialog alertDialog2;
    String pendingPayload;
    String referrer;
    int baseSize;
    int extraSize;
    int templateUpdateVersion;
    public String startingUrl;
    public String sessionCookie;
    public String accessToken2;
    public String refreshToken;
    public String pageTitle;
    public String pageUrl;
    public String deepLinkUrl;
    public String searchQuery;
    public String filterCategory;
    public String sortKey;
    public String prefCity;
    public String prefArea;
    public String industryName;
    public String postalCode;
    public String phoneNumber;
    public JSONArray appListJson;
    public String emailAddress;
    public String passwordHash;
    public String nickname;
    public boolean isExpanded;
    public boolean isCollapsed;
    public boolean isLocationEnabled;
    public String avatarUrl;
    public String bannerUrl;
    public String iconUrl;
    public String colorCode;
    public String fontSize;
    public String languageCode;
    public String regionCode;
    public String errorMessage;
    public String userName;
    public String userEmail;
    public String userToken;
    public String deviceId;
    public String pushToken;
    public String selectedId;
    public String searchKeyword;
    public String sortOrder;
    public String shareUrl;
    public String memberCode;
    public String industryCategory;
    public String callTimeoutSeconds;
    private Context appContext;
    Resources resources;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private jp.gartador.copro.fragment.registration.RegistrationTopFragment headerBinder;
    private jp.gartador.copro.fragment.shop.ShopListFragment listBinder;
    private jp.gartador.copro.fragment.mylist.AppSearchOmiseFragment detailBinder;
    private jp.gartador.copro.fragment.transfer.TransferFragment transferDialogFragment;
    private jp.gartador.copro.fragment.setting2.TransferFragment bannerFragment;
    private MemberFragment drawerFragment;
    private MemberCardScanFragment loginFragment;
    private MemberFragment fragmentFactory;
    private MemberCardFragment memberCardFragment;
    private GuideFragment drawerFragment2;
    private TopFragment splashFragment;
    public double latitude;
    public double longitude;
    private AppVersionChecker appVersion2;
    private AlertDialog updateDialog;
    private BeaconManager beaconManager;
    private File themeDir;
    private File dataDir;
    private File commonDir;
    private File imageDir;
    private File commonLangDir;
    private File cacheFileDir;
    private File backupFile;
    private String serverErrorTitle;
    private String serverErrorClose;
    private String commonUrl;
    private String apiHost;
    private String apiVersion;
    private StampFragment stampFragment;
    private HistoryFragment historyFragment;
    private TimelineEditFragment cartListFragment;
    private FacebookFragment facebookFragment;
    private NewsFragment2 newsFragment;
    private NewsDetailFragment2 newsDetailFragment;
    private CouponDetailFragment couponDetailFragment;
    private NewsDialogFragment adDialogFragment;
    private jp.gartador.copro.fragment.ticket.TicketListFragment ticketListFragment;
    private jp.gartador.copro.fragment.ticket.TicketDetailFragment ticketDetailFragment;
    private jp.gartador.copro.fragment.futurepay.FuturePayRegistFragment futurePayFragment2;
    private CouponListFragment couponFragment;
    private jp.gartador.copro.fragment.ctc.CtcFavoriteFragment ctcFavoriteFragment;
    private jp.gartador.copro.fragment.ctc.CtcMypageFragment ctcMypageFragment;
    private jp.gartador.copro.fragment.shop.WebFragment searchResultFragment;
    private jp.gartador.copro.fragment.mylist.WebFragment reviewListFragment;
    private jp.gartador.copro.fragment.roadservice.LoadServiceFragment aboutFragment;
    /**
     * Shared by both client classes: JsAlertChromeClient hides this view when the injected alert
     * fires.
     */
    private WebView webView;
    /**
     * Read by PageWebViewClient to replace the Twitter authorize URL; while it is null, that URL
     * loads unchanged.
     */
    private String authUrl;
    private GoogleCloudMessaging gcmClient;
    private Tracker analyticsTracker;
    private String themeUpdateUrl;
    private String appVersionName;
    private String zipPath;
    private float accelX;
    private float accelY;
    private float accelZ;
    private float accelLast;
    private IntentFilter intentFilter;
    private float lastX;
    private float lastY;
    private float lastZ;
    private LocationService locationService;
    private Location lastLocation;
    private GoogleApiClient googleApiClient;
    public boolean isPaused;
    public DiskBitmapCache bitmapCache;
    public DrawerLayout drawerLayout;
    public DrawerMenuView drawerMenuView;
    CookieManager cookieManager;
    public int moveCounter;
    public boolean isSplashShown;
    public boolean isSessionActive;
    private final String logTag;
    public final String alphaMax;
    private String pendingAction;
    private String pendingUrl;
    private boolean isInitialized;
    private boolean isRestarted;
    private boolean isRestored;
    private AlertDialog errorDialog;
    private ReentrantLock lock;
    private AlertDialog networkDialog;
    public boolean isMenuOpen;
    public boolean isEditMode;
    public boolean isSelectMode;
    boolean isShown;
    int pageNumber;
    public final int requestPermission;
    public final int requestSettings;
    public final int requestLocation;
    public boolean isLoading;
    private ProgressDialog progressDialog2;
    public float dragOffset;
    private float touchStartX;
    private float touchStartY;
    private float touchEndX;
    private float touchEndY;
    private float touchDelta;
    public float scaleFactor;
    private boolean isTouching;
    private boolean isDragging;
    private boolean isFlinging;
    private boolean isZoomed;
    private boolean isTransactionPending;
    public boolean isSwiping;
    public final boolean isDebug;
    public boolean isTablet;
    public boolean isLandscape;
    public boolean useCtc;
    public boolean isBeaconEnabled;
    public boolean isPushEnabled;
    public String pushTitle;
    public String pushMessage;
    public String pushUrl;
    private boolean isPushReceived;
    boolean canCommit;
    public int badgeCount;
    private int backCount;
    private boolean beaconInit;
    private boolean forceVersionCheck;
    private boolean beaconForce;
    public boolean backgrounded;
    private boolean callInProgress;
    private boolean alertShown;
    public boolean alertEnabled;
    private boolean isAlarmSet;
    private String lastAdDate;
    private String adTitle;
    private String adMessage;
    private Intent pendingIntent;
    private String alertDate;
    private String alertTime;
    public MediaPlayer alertSound;
    public MediaPlayer alertSoundPlayer;
    private Vibrator vibrator;
    private boolean isVibrating;
    boolean isAnimating;
    private int downloadCount;
    /**
     * Compared against 3 in TemplateUnzipTask.onExtracted; set to 0 in the constructor.
     */
    private int retryCount;
    public boolean hasCachedData;
    private long lastClickTime;
    private boolean isReceiverRegistered;
    public boolean isFavorite;
    public boolean isBlocked;
    public boolean hasShopListView;
    public boolean hasMyListView;
    public int cachedShopCount;
    public boolean isFirstRun;
    public String themeName;
    public boolean exitOnBack;
    public boolean fromAppLink;
    public boolean footerInsideMenu;
    public int retryIntervalSec;
    public boolean isListPending;
    public boolean isAutoPlay;
    public boolean animating;
    public boolean configLoaded;
    public boolean isScrolled;
    public boolean drawerOpened;
    public boolean externalLinkOpened;
    public String prevScreen;
    public String nextScreen;
    public boolean isAutoLogin;
    public boolean isRankDown;
    public boolean isReloaded;
    public boolean isPurchased;
    public boolean showInterstitial;
    private View.OnClickListener drawerClickListener;
    private String lastSearchTerm;
    private BroadcastReceiver tokenRefreshReceiver;

    /**
     * Runs before any lifecycle callback, so it only assigns defaults and builds listener objects;
     * nothing here touches views, resources or the network.
     */
    public RootActivityImpl() {
        logTag = "RootActivity";
        alphaMax = "255";
        pendingAction = "";
        pendingUrl = "";
        isInitialized = false;
        isRestarted = false;
        isRestored = false;
        errorDialog = null;
        lock = new ReentrantLock();
        networkDialog = null;
        isMenuOpen = false;
        isEditMode = false;
        isSelectMode = false;
        isShown = false;
        pageNumber = 1;
        requestPermission = 1000;
        requestSettings = 1001;
        requestLocation = 1002;
        isLoading = false;
        progressDialog2 = null;
        dragOffset = 0.0F;
        touchStartX = 0.0F;
        touchStartY = 0.0F;
        touchEndX = 0.0F;
        touchEndY = 0.0F;
        touchDelta = 0.0F;
        scaleFactor = 1.0F;
        isTouching = false;
        isDragging = false;
        isFlinging = false;
        isZoomed = false;
        isTransactionPending = false;
        isSwiping = false;
        isDebug = false;
        isTablet = false;
        isLandscape = false;
        useCtc = false;
        isBeaconEnabled = false;
        isPushEnabled = false;
        pushTitle = "";
        pushMessage = "";
        pushUrl = "";
        isPushReceived = false;
        canCommit = true;
        badgeCount = 0;
        backCount = 0;
        beaconInit = false;
        forceVersionCheck = false;
        beaconForce = false;
        backgrounded = false;
        callInProgress = false;
        alertShown = false;
        alertEnabled = false;
        isAlarmSet = false;
        lastAdDate = "";
        adTitle = "";
        adMessage = "";
        pendingIntent = null;
        alertDate = "";
        alertTime = "";
        alertSound = null;
        alertSoundPlayer = null;
        vibrator = null;
        isVibrating = false;
        isAnimating = false;
        downloadCount = 0;
        retryCount = 0;
        hasCachedData = false;
        lastClickTime = 0L;
        isReceiverRegistered = false;
        isFavorite = false;
        isBlocked = false;
        hasShopListView = false;
        hasMyListView = false;
        cachedShopCount = 0;
        isFirstRun = false;
        themeName = "default";
        exitOnBack = false;
        fromAppLink = false;
        footerInsideMenu = false;
        retryIntervalSec = 0;
        isListPending = false;
        isAutoPlay = false;
        animating = false;
        configLoaded = false;
        isScrolled = false;
        drawerOpened = false;
        externalLinkOpened = false;
        prevScreen = "";
        nextScreen = "";
        isAutoLogin = false;
        isRankDown = false;
        isReloaded = false;
        isPurchased = false;
        showInterstitial = false;
        // Shared by the drawer menu buttons. Every view this listener is attached to must be a
        // NavigationButton, or the cast throws.
        drawerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationButton button = (NavigationButton) view;
                // Gravity 3 is Gravity.LEFT, so the left drawer closes before the selection is
                // handled under the source tag "Drawer".
                RootActivityImpl.this.drawerLayout.closeDrawer(3);
                RootActivityImpl.this.onDrawerItemSelected("Drawer", button);
            }
        };
        lastSearchTerm = "";
        // On each broadcast, re-reads the stored push token, sends it to the server for a known
        // user and, when useCtc is set, registers through CtcManager.
        tokenRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent's extras are not read; the token always comes from AppPreferences and
                // is written into the static userInfo.
                String token = AppPreferences.getInstance(RootActivityImpl.this.getApplication()).getPushToken();
                RootActivityImpl.userInfo.setPushDeviceId(token);
                // Only a user with a non-null, non-empty id is updated on the server; before that,
                // the token is only kept in userInfo. For example, id 42 and token t produce
                // id=42&push_device_id_fcm=t&device_type=android.
                if (RootActivityImpl.userInfo.getUserId() != null && !RootActivityImpl.userInfo.getUserId().equals("")) {
                    String params = "id=" + RootActivityImpl.userInfo.getUserId() + "&push_device_id_fcm=" + RootActivityImpl.userInfo.getPushDeviceId()
                            + "&device_type=android";
                    RootActivityImpl.this.apiClient.request("USER_UPDATE_REQUEST", RootActivityImpl.this, params, null);
                }
                if (RootActivityImpl.this.useCtc) {
                    // All callback methods are empty, so the results of registration are ignored.
                    CtcManager ctcManager = new CtcManager(RootActivityImpl.this,
                            new CtcManager.Callback() {
                        @Override
                        public void onRegistered(String result) {}

                        @Override
                        public void onUnregistered(String result) {}

                        @Override
                        public void onSuccess(String result) {}

                        @Override
                        public void onFailure(String result) {}

                        @Override
                        public void onCancel(String result) {}

                        @Override
                        public void onError(String result) {}
                    });
                    // register is called only when canRegister allows it, so a repeated broadcast
                    // does not force a new registration.
                    if (ctcManager.canRegister()) {
                        ctcManager.register();
                    }
                }
            }
        };
    }

    /**
     * While the update dialog is on screen, no second check starts.
     */
    private void checkAppVersion() {
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }
        // Each call creates a new checker that replaces the previous one; the listener then
        // branches on its int result.
        appVersion2 = new AppVersionChecker(this);
        appVersion2.setListener(new AppVersionChecker.Listener() {
            @Override
            public void onResult(int result) {
                // 1: a newer version is required, 0: up to date, otherwise the check failed
                if (result == 1) {
                    // Building the dialog is posted to a Handler on the current thread's looper,
                    // which defers it until the listener callback has returned.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            String title = RootActivityImpl.this.resources.getString(jp.gartador.copro.R.string.dialog_update_title);
                            String message = RootActivityImpl.this.resources.getString(jp.gartador.copro.R.string.dialog_app_version_error);
                            String exitLabel = RootActivityImpl.this.resources.getString(jp.gartador.copro.R.string.dialog_button_exit);
                            String storeLabel = RootActivityImpl.this.resources.getString(jp.gartador.copro.R.string.dialog_button_googlestore);
                            // Dismisses a dialog left over from an earlier result, so only one
                            // update dialog is ever on screen.
                            if (RootActivityImpl.this.updateDialog != null && RootActivityImpl.this.updateDialog.isShowing()) {
                                RootActivityImpl.this.updateDialog.dismiss();
                            }
                            // The store button is the negative button and the exit button is the
                            // positive one.
                            RootActivityImpl.this.updateDialog = new AlertDialog.Builder(RootActivityImpl.this).setTitle(title)
                                    .setMessage(message)
                                    .setNegativeButton(storeLabel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the store listing for this app's package name, then
                                    // clears updateDialog so that the guard at the top of
                                    // checkAppVersion lets a later check run.
                                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="
                                            + RootActivityImpl.this.getPackageName());
                                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                                    RootActivityImpl.this.startActivity(intent);
                                    dialog.dismiss();
                                    RootActivityImpl.this.updateDialog = null;
                                }
                            }).setPositiveButton(exitLabel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Exit closes the activity; updateDialog stays set.
                                    RootActivityImpl.this.finish();
                                }
                            }).show();
                            // Set after show so that the back key and taps outside the dialog
                            // cannot dismiss it; the user must choose the store or exit.
                            RootActivityImpl.this.updateDialog.setCancelable(false);
                        }
                    });
                    return;
                }
                if (result == 0) {
                    // When the app is up to date, startup continues with onLanguageReady.
                    RootActivityImpl.this.onLanguageReady();
                    return;
                }
                // Any other result shows a generic get-data error with a close button, and startup
                // does not continue from this path.
                String errorTitle = RootActivityImpl.this.resources.getString(jp.gartador.copro.R.string.dialog_error_title);
                String errorText = RootActivityImpl.this.resources.getString(jp.gartador.copro.R.string.dialog_error_get_data);
                String closeLabel = RootActivityImpl.this.resources.getString(jp.gartador.copro.R.string.dialog_button_close);
                RootActivityImpl.this.showAlertDialog(errorTitle, errorText, closeLabel);
            }
        });
        appVersion2.check(this);
    }
}
