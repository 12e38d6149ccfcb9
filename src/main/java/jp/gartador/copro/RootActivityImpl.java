/*
 * Runs the app's main activity: a fragment activity that keeps the app-wide data models in static
 * fields, holds a reference to each screen fragment, and takes sensor, Google API, beacon,
 * fragment, news dialog and network callbacks itself. A WebView uses two clients together:
 * PageWebViewClient shows a spinner while a page loads, swaps the Twitter authorize URL for the
 * stored authUrl, and after each load injects script that alerts the text of the page's first
 * <code> element. JsAlertChromeClient catches that alert, hides the WebView and passes the text to
 * introduceFragment. TemplateUnzipTask unpacks template.zip from downloadDir into cacheDir in the
 * background, then starts again from common.zip unless extractRetries is above 3. The constructor sets defaults
 * and builds the drawer click listener and the push-token receiver, and checkAppVersion either
 * blocks with an update dialog, continues to onLanguageReady, or shows an error.
 */
package jp.gartador.copro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.gartador.copro.beacon.BeaconManager;
import jp.gartador.copro.beacon.BeaconStore;
import jp.gartador.copro.beacon.model.Beacon2;
import jp.gartador.copro.common.dialog.DrawerMenuView;
import jp.gartador.copro.common.dialog.ImageSaveDialog;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.dialog.NavigationButton.MoveTarget;
import jp.gartador.copro.common.dialog.NavigationButton.NavigationType;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.fragment.ImageDialogFragment;
import jp.gartador.copro.common.image.DiskBitmapCache;
import jp.gartador.copro.common.image.MemoryBitmapCache;
import jp.gartador.copro.common.method.AesFileDecryptor;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.common.method.CryptoHelper;
import jp.gartador.copro.common.method.LocationService;
import jp.gartador.copro.common.method.ReceiveActivity;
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
import jp.gartador.copro.config.Notice;
import jp.gartador.copro.config.PurchaseResult;
import jp.gartador.copro.config.PushNotifier;
import jp.gartador.copro.config.RankUpData;
import jp.gartador.copro.config.ReserveData;
import jp.gartador.copro.config.ResponseParser;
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
import jp.gartador.copro.fragment.AccessFragment;
import jp.gartador.copro.fragment.CategoryFragment;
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
import jp.gartador.copro.fragment.MenuCategoryFragment;
import jp.gartador.copro.fragment.NavigationFragment;
import jp.gartador.copro.fragment.NewsDetailFragment;
import jp.gartador.copro.fragment.NewsDetailFragment2;
import jp.gartador.copro.fragment.NewsDialogFragment;
import jp.gartador.copro.fragment.NewsFragment;
import jp.gartador.copro.fragment.NewsFragment2;
import jp.gartador.copro.fragment.PointDetailFragment;
import jp.gartador.copro.fragment.PointFragment;
import jp.gartador.copro.fragment.ReserveFragment;
import jp.gartador.copro.fragment.SettingDetailFragment;
import jp.gartador.copro.fragment.SettingFragment;
import jp.gartador.copro.fragment.ShopChoiceFragment;
import jp.gartador.copro.fragment.StampFragment;
import jp.gartador.copro.fragment.TimelineDetailFragment;
import jp.gartador.copro.fragment.TimelineEditFragment;
import jp.gartador.copro.fragment.TopFragment;
import jp.gartador.copro.fragment.ctc.CtcLinkPageFragment;
import jp.gartador.copro.fragment.ctc.CtcManager;
import jp.gartador.copro.fragment.ctc.CtcTutorialFragment;
import jp.gartador.copro.fragment.futurepay.FuturePayHistoryFragment;
import jp.gartador.copro.fragment.futurepay.FuturePayRegistFragment;
import jp.gartador.copro.fragment.futurepay.FuturePayTopFragment;
import jp.gartador.copro.fragment.futurepay.FuturepayDetailFragment;
import jp.gartador.copro.fragment.g.BarCodeCameraFragment;
import jp.gartador.copro.fragment.g.QRCodeCameraFragment;
import jp.gartador.copro.fragment.g.QRCodeResultFragment;
import jp.gartador.copro.fragment.gmocheckin.CheckInServiceStarter;
import jp.gartador.copro.fragment.gmocheckin.GMOCheckInView;
import jp.gartador.copro.fragment.mylist.MyListShopFragment;
import jp.gartador.copro.fragment.mylist.OmiseSearchFragment;
import jp.gartador.copro.fragment.registration.RegistrationFragment;
import jp.gartador.copro.fragment.registration.RegistrationFragment2;
import jp.gartador.copro.fragment.registration.RegistrationTopFragment;
import jp.gartador.copro.fragment.roadservice.ListMemberCardFragment;
import jp.gartador.copro.fragment.roadservice.LoadServiceFragment;
import jp.gartador.copro.fragment.roadservice.MemberCardMenuFragment;
import jp.gartador.copro.fragment.roadservice.MemberLoginFragment;
import jp.gartador.copro.fragment.roadservice.RoadServiceInputFragment;
import jp.gartador.copro.fragment.roadservice.RoadServiceMapFragment;
import jp.gartador.copro.fragment.setting3.SettingTransferFragment;
import jp.gartador.copro.fragment.shop.MyShopListFragment;
import jp.gartador.copro.fragment.ticket.TicketDetailFragment;
import jp.gartador.copro.fragment.ticket.TicketListFragment;
import jp.gartador.copro.network.image.AppVersionChecker;
import jp.gartador.copro.network.image.NetworkClient;
import jp.gartador.copro.beacon.service.iBeaconAlertDialogActivity;
import jp.gartador.copro.network.social.FacebookFragment;
import jp.gartador.copro.prefs.AppPreferences;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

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
    public jp.gartador.copro.fragment.WebFragment activeFragmentHolder;
    public jp.gartador.copro.fragment.roadservice.WebFragment roadServiceWebFragment;
    public PointFragment pointFragment;
    public PointDetailFragment pointDetailFragment;
    public jp.gartador.copro.fragment.roadservice.RoadServiceMapFragment addressFragment;
    public jp.gartador.copro.fragment.roadservice.RoadServiceInputFragment contactFragment;
    public jp.gartador.copro.fragment.roadservice.MemberLoginFragment memberLoginFragment;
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
    public final String alphaMax;
    private String pendingAction;
    private String pendingUrl;
    private boolean isInitialized;
    private boolean isRestarted;
    private boolean isRestored;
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
    public boolean showCloseButton;
    public int startMode;
    public boolean closeButtonHidden;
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
        canCommit = false;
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
                RootActivityImpl.this.onEvent("Drawer", button);
            }
        };
        lastSearchTerm = "";
        // On each broadcast, re-reads the stored push token, sends it to the server for a known
        // user and, when useCtc is set, registers through CtcManager.
        tokenRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent's extras are not read; the token always comes from FirebaseInstanceId and
                // is written into the static userInfo.
                String token = FirebaseInstanceId.getInstance().getToken();
                RootActivityImpl.userInfo.setPushDeviceId(token);
                // Only a user with a non-null, non-empty id is updated on the server; before that,
                // the token is only kept in userInfo. For example, id 42 and token t produce
                // id=42&push_device_id_fcm=t&device_type=android.
                if (RootActivityImpl.userInfo.getUserId() != null && !RootActivityImpl.userInfo.getUserId().equals("")) {
                    String params = "id=" + RootActivityImpl.userInfo.getUserId() + "&push_device_id_fcm=" + RootActivityImpl.userInfo.getPushDeviceId()
                            + "&device_type=android";
                    RootActivityImpl.this.apiClient.sendRequest("USER_UPDATE_REQUEST", RootActivityImpl.this, params, null);
                }
                if (RootActivityImpl.this.useCtc) {
                    // All callback methods are empty, so the results of registration are ignored.
                    CtcManager ctcManager = new CtcManager(RootActivityImpl.this,
                            new CtcManager.CtcCallback() {
                        @Override
                        public void onRegisterResult(String result) {}

                        @Override
                        public void onLoginResult(String result) {}

                        @Override
                        public void onStatusResult(String result) {}

                        @Override
                        public void onHistoryResult(String result) {}

                        @Override
                        public void onCardLookupResult(String result) {}

                        @Override
                        public void onUserInfoResult(String result) {}
                    });
                    // registerDevice is called only when isLoggedIn allows it, so a repeated broadcast
                    // does not force a new registration.
                    if (ctcManager.isLoggedIn()) {
                        ctcManager.registerDevice();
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
        appVersion2.setListener(new AppVersionChecker.VersionCheckListener() {
            @Override
            public void onVersionChecked(int result) {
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
                String errorTitle = RootActivityImpl.this.getResources().getString(jp.gartador.copro.R.string.dialog_error_title);
                String errorText = RootActivityImpl.this.getResources().getString(jp.gartador.copro.R.string.dialog_error_get_data);
                String closeLabel = RootActivityImpl.this.getResources().getString(jp.gartador.copro.R.string.dialog_button_close);
                RootActivityImpl.this.showAlertDialog(errorTitle, errorText, closeLabel);
            }
        });
        appVersion2.checkForUpdate(this);
    }

    /*
     * Sets up and tears down the shared state of the root activity: it measures the screen, picks a
     * density bucket and its scale factors, and creates the static data holders and helpers that
     * fragments read. The static holders are created eagerly at class load and re-created lazily by
     * null checks in initializeScreenAndServices. The release methods clear them and set them to null,
     * so initializeScreenAndServices must run again before they are used. Screen setup reads per-app
     * preferences keyed by appId, and migrateEncryptedTokens rewrites stored tokens once, guarded by a
     * CRYPT_TYPE flag.
     */

    /*
     * Activity that owns the shared holders and receives sensor, Play services, beacon, fragment, news
     * dialog and network callbacks.
     */
	public static TimeLineList requestParams;
	private static String deviceResolution;
	/**
	 * Created at class load; after a release sets a holder to null, the null checks in
	 * initializeScreenAndServices build a fresh one.
	 */
	public static PushNotifier apiRequestHelper = new PushNotifier();
	public static StampCard menuStateHolder = new StampCard();
	public static ReserveData beaconScanner = new ReserveData();
	public static ShopInfo2 paymentRegistrar = new ShopInfo2();
	public static ShopCategoryList pushNotifier = new ShopCategoryList();
	public static ShopInfo appsCouponResponse = new ShopInfo();
	public static ShopMenu cookieHelper = new ShopMenu();
	public static ShopNews assetDownloader = new ShopNews();
	public static ViewportController locationHelper = new ViewportController();
	public static NetworkStateMonitor navigationHelper = new NetworkStateMonitor();
	public static UserInfo2 pointResponse = new UserInfo2();
	
	public boolean fragmentRestored;
	public String deviceKey;
	public jp.gartador.copro.fragment.WebFragment webFragment;
	public 	DiskBitmapCache 	commonManager;
	public DrawerMenuView 	connectionHelper;
	public final String logTag;
	private String installTag;
	public boolean sensorActive;
	/**
	 * Screen width in pixels, set from Display.getSize; lastTouchX holds the height.
	 */
	public float density;
	private float lastTouchX;
	private float lastTouchY;
	private float scaleY;
	private float baseScale;
	/**
	 * Ratio of densityDpi to the bucket's reference dpi; the hdpi and unmatched branches leave it
	 * unchanged.
	 */
	public float density2;
	private boolean adShowing;
	public boolean backPressed;
	
	//===================================================
	// Measures the screen, picks the density bucket and creates the shared data holders
	//===================================================
	public void initializeScreenAndServices() {
		adShowing = false;
		appContext = this;
		resources = appContext.getResources();
		fragmentManager = getSupportFragmentManager();
		// Any width up to and including 540 px falls into the hdpi bucket.
		float densityMin = 540.f;
		Display display = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE )).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		density 	= size.x;
		mKeisuu 	= density;
		// lastTouchX receives the screen height, and both values are passed to
		// apiRequestHelper.setScreenSize below.
		lastTouchX  = size.y;
		float density3  = this.getResources().getDisplayMetrics().density;
		DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
		int dpiMetrics = metrics.densityDpi;
		// Horizontal dpi truncated to an int.
		currentIndex = (int) metrics.xdpi;
		// Reference width of the matched bucket, 0 when the width fits none
		int baseWidth;
		if( density <= densityMin){
			baseWidth = 540;
			deviceResolution	= "hdpi";
			baseScale = 0.75f;
		}else if( density >= 720 && density <= 800){
			baseWidth = 720;
			deviceResolution	= "xhdpi";
			baseScale = 1.0f;
			// For example, densityDpi 320 gives density2 = 320/320 = 1.0, and 360 gives 1.125.
			density2 = dpiMetrics/320f;
		}else if( density == 1080){
			baseWidth = 1080;
			deviceResolution	= "xxhdpi";
			baseScale = 1.5f;
			density2 = dpiMetrics/480f;
		}else if( density >= 1440 && density <= 1600){
			baseWidth = 1440;
			deviceResolution	= "xxxhdpi";
			baseScale = 2.0f;
			density2 = dpiMetrics/560f;
		}else{
			// In this branch deviceResolution, baseScale and density2 keep whatever values they
			// already had.
			baseWidth = 0;
		}
		// lastTouchY and scaleFactor get the same ratio: a width of 750 in the 720 bucket gives
		// 750/720 ≈ 1.042. With baseWidth 0, the float division gives Infinity instead of
		// throwing.
		lastTouchY = density/baseWidth;
		// Fixed 15.3 % of the width, e.g. 0.153 × 1080 = 165.24.
		scaleY = (0.153f)*density;
		scaleFactor = density/baseWidth;
		
		// The network client is only created once per activity instance; releases set it to null,
		// so the next call here makes a new one and registers this activity as its callback.
		if(apiClient==null){
			apiClient = new NetworkClient(this);
			apiClient.setCallback(this);
		}
		if(apiRequestHelper==null){
			apiRequestHelper = new PushNotifier();
		}
		apiRequestHelper.setScreenSize( density, lastTouchX );
		if(baseResponse==null){
			baseResponse = new ThemeDataParser();
		}
		if(appConfig==null){
			appConfig = new AppConfig2(this);
		}
		if(userInfo==null){
			userInfo = new UserDataStore(this);
		}
		if(inviteUserInfo==null){
			inviteUserInfo = new UserDataStore(this);
		}
		if(menuStateHolder==null){
			menuStateHolder = new StampCard();
		}
		if(beaconScanner==null){
			beaconScanner = new ReserveData();
		}
		if(requestParams==null){
			requestParams = new TimeLineList(this);
		}
		if(paymentRegistrar==null){
			paymentRegistrar = new ShopInfo2();
		}
		if(pushNotifier==null){
			pushNotifier = new ShopCategoryList();
		}
		if(appsCouponResponse==null){
			appsCouponResponse = new ShopInfo();
		}
		if(cookieHelper==null){
			cookieHelper = new ShopMenu();
		}
		if(assetDownloader==null){
			assetDownloader = new ShopNews();
		}
		if(couponData==null){
			couponData = new CouponData();
		}
		if(locationHelper==null){
			locationHelper = new ViewportController();
		}
		if(navigationHelper==null){
			navigationHelper = new NetworkStateMonitor();
		}
		if(beaconAdResponse==null){
			beaconAdResponse = new BeaconAdResponse();
		}
		if(pointResponse==null){
			pointResponse = new UserInfo2();
		}
		
		// The fragments are kept for reuse and are only created when the fields are still null.
		if(fragmentFactory==null){
			fragmentFactory = new MemberFragment();
		}
		if(memberLoginFragment==null){
			memberLoginFragment = new MemberLoginFragment();
		}
		
		if(commonManager==null){
			commonManager = new DiskBitmapCache(this);
		}
		
		if(cookieManager==null){
			// The sync manager is created before the cookie manager is fetched, once per activity
			// while cookieManager is null.
			CookieSyncManager.createInstance(this);
			cookieManager = CookieManager.getInstance();
		}
		
		// MediaPlayer.create returns null when the resource cannot be prepared, so both players
		// may be null.
		alertSound = MediaPlayer.create(this, R.raw.push_sound);  
		alertSoundPlayer  = MediaPlayer.create(this, R.raw.shake_sound);
		vibrator = (Vibrator)this.getSystemService(VIBRATOR_SERVICE);
		
		// The preference file name joins the config's prefix, an underscore and appId, and the
		// install tag key is also suffixed with appId. Each app id therefore has its own flags.
		SharedPreferences sharedPreferences = getSharedPreferences(AppConfig.getInstance().getPrefKey()+"_"+appId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		installTag 		= sharedPreferences.getString("INSTALL_TAG_" + appId, "");
		// The footer is shown only when the stored tag is exactly "INSTALL_END"; a missing tag
		// reads as "" and hides it.
		footerVisible	= (installTag.equals("INSTALL_END")) ? true : false;
		
		// commit writes synchronously, so the flag is on disk before this method returns.
		editor.putBoolean("FuturePayRegist", footerVisible);
		editor.commit();
		
	}
	//===================================================
	// Releases all data holders, the web view and the back stack
	//===================================================
	private void releaseAllComponents(){
		// Each holder is cleared before its static field is set to null. Other references to the
		// same object then see it empty, not stale.
		apiClient = null;
		
		if(baseResponse!=null){
			baseResponse.clear();
		}
		baseResponse = null;
		
		if(appConfig!=null){
			appConfig.clearLists();
		}
		appConfig = null;
	
		if(userInfo!=null){
			userInfo.reset();
		}
		userInfo = null;

		if(menuStateHolder!=null){
			menuStateHolder.clear();
		}
		menuStateHolder = null;
		
		if(beaconScanner!=null){
			beaconScanner.clearReservations();	
		}
		beaconScanner = null;
		
		if(requestParams!=null){
			requestParams.clearItems();
		}
		requestParams = null;
		
		if(paymentRegistrar!=null){
			paymentRegistrar.clearShops();
		}
		paymentRegistrar = null;
		
		
		if(pushNotifier!=null){
			pushNotifier.clearCategories();
		}
		pushNotifier = null;
		
		if(appsCouponResponse!=null){
			appsCouponResponse.clearShops();
		}
		appsCouponResponse = null;
		
		if(cookieHelper!=null){
			cookieHelper.reset();
		}
		cookieHelper = null;
		
		if(assetDownloader!=null){
			assetDownloader.clearAll();	
		}
		assetDownloader = null;
		
		if(couponData!=null){
			couponData.clearAll();
		}
		couponData = null;
		
		// Detaches both clients before destroy so no callbacks reach this activity after the view
		// is gone.
		if(webView!=null){
			webView.stopLoading();
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.destroy();
			webView = null;
		}

		// The count is read once and one pop is queued per entry. popBackStack is asynchronous, so
		// the stack empties only after the queued pops run.
		FragmentManager ma = getSupportFragmentManager();
		int count = ma.getBackStackEntryCount();
		
		while(count>0){
			ma.popBackStack();
			count--;
		}
		// Only a hint to the runtime; collection is not guaranteed.
		System.gc();
	}
	
	// Same as releaseAllComponents, but keeps the theme data and the app configuration
	private void releaseComponentsKeepSettings(){
		// theme data (baseResponse) and appConfig are left untouched here, unlike in
		// releaseAllComponents, so their contents survive.
		apiClient = null;
	
		if(userInfo!=null){
			userInfo.reset();
		}
		userInfo = null;

		if(menuStateHolder!=null){
			menuStateHolder.clear();
		}
		menuStateHolder = null;
		
		if(beaconScanner!=null){
			beaconScanner.clearReservations();	
		}
		beaconScanner = null;
		
		if(requestParams!=null){
			requestParams.clearItems();
		}
		requestParams = null;
		
		if(paymentRegistrar!=null){
			paymentRegistrar.clearShops();
		}
		paymentRegistrar = null;

		if(pushNotifier!=null){
			pushNotifier.clearCategories();
		}
		pushNotifier = null;
		
		if(appsCouponResponse!=null){
			appsCouponResponse.clearShops();
		}
		appsCouponResponse = null;
		
		if(cookieHelper!=null){
			cookieHelper.reset();
		}
		cookieHelper = null;
		
		if(assetDownloader!=null){
			assetDownloader.clearAll();	
		}
		assetDownloader = null;
		
		if(couponData!=null){
			couponData.clearAll();
		}
		couponData = null;
		// the news screen is built for one app's settings (its tab bar): the next app builds its own
		newsFragment = null;
		
		if(webView!=null){
			webView.stopLoading();
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.destroy();
			webView = null;
		}
		
		FragmentManager ma = getSupportFragmentManager();
		int count = ma.getBackStackEntryCount();
		
		while(count>0){
			ma.popBackStack();
			count--;
		}
		System.gc();

	}

	// Re-encrypts the stored OAuth token and secret once and marks them as crypt type 1.
	// When no secret is stored, the token is replaced by an empty one.
	private void migrateEncryptedTokens(){
		// Unlike initializeScreenAndServices, the preference file is keyed by the container app
		// id, not appId.
		SharedPreferences sharedPreferences = getSharedPreferences(AppConfig.getInstance().getPrefKey()+"_"+AppConfig.getInstance().getContainerAppId(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// 0 means not yet migrated, and 1 is written at the end, so the body runs at most once per
		// preference file.
		int mCryptType = sharedPreferences.getInt("CRYPT_TYPE", 0);

		// A value other than 0 skips the whole block and nothing is written.
		if (mCryptType == 0) {
			String oAuthToken = null;
			String oAuthTokenEncoded = sharedPreferences.getString("OAUTH_TOKEN", null);
			if (oAuthTokenEncoded != null) {
				// Values are stored as Base64 of the cipher bytes, decoded and then decrypted
				// through CryptoHelper.
				byte[] bytes = android.util.Base64.decode(oAuthTokenEncoded, android.util.Base64.DEFAULT);
				bytes = new CryptoHelper(getApplicationContext()).decryptBytes(bytes);
				// new String(bytes) uses the platform default charset, and encryptObject below
				// receives that string.
				oAuthToken = new String(bytes);
			}

			String oAuthTokenSecret = null;
			String oAuthTokenSecretEncoded = sharedPreferences.getString("OAUTH_TOKEN_SECRET", null);
			if (oAuthTokenSecretEncoded != null) {
				byte[] bytes = android.util.Base64.decode(oAuthTokenSecretEncoded, android.util.Base64.DEFAULT);
				bytes = new CryptoHelper(getApplicationContext()).decryptBytes(bytes);
				oAuthTokenSecret = new String(bytes);
			} else {
				oAuthToken = "";
			}

			// A null token, which means no stored token but a stored secret, is simply not
			// rewritten; the existing entry stays as is.
			if (oAuthToken != null) {
				String encoded = android.util.Base64.encodeToString(new CryptoHelper(getApplicationContext()).encryptObject(oAuthToken), android.util.Base64.DEFAULT);
				editor.putString("OAUTH_TOKEN", encoded);
			}
			if (oAuthTokenSecret != null) {
				String encoded = android.util.Base64.encodeToString(new CryptoHelper(getApplicationContext()).encryptObject(oAuthTokenSecret), android.util.Base64.DEFAULT);
				editor.putString("OAUTH_TOKEN_SECRET", encoded);
			}

			// The type is raised only after both values were re-encrypted with the old type above.
			mCryptType = 1;
			editor.putInt("CRYPT_TYPE", mCryptType);
			// apply writes asynchronously, and the in-memory preferences already show CRYPT_TYPE 1
			// to later reads.
			editor.apply();
		}
	}

    /*
     * Builds the root activity's fragment screens and sends the user to a first screen chosen from the
     * stored install state. checkInstallState reads the per-app install tag. An "APP_TRANSFER" tag is
     * closed out by marking the install finished and storing the shop list. Any other tag leads to
     * setUpFragments, which posts work to the main thread. That work builds the drawer, adds the
     * header, footer and top fragments, replays a pending beacon popup or push notification, then
     * replaces the container with a registration, shop-list or shop-search fragment. Flags such as
     * hasCachedData, forceRegistration, hasShopListView and hasWagamachiView, and couponList, are read
     * only when that posted work runs. Two nested WebView clients show a spinner while pages load and
     * turn the text of a page's first code element into an alert that is shown as a message.
     */
    public boolean authenticated;
    public boolean active;
    /**
     * Starts as an empty ShopAppInfoList; checkInstallState replaces it with the couponList entry
     * whose id equals appId, if there is one.
     */
    public static ShopAppInfoList selectedShop = new ShopAppInfoList();
    public boolean paused;
    /**
     * With cached data, an unregistered user still gets the registration screen when this is set;
     * for a registered user it stops routing right after the check-in step, before sendFavorites.
     */
    public boolean forceRegistration;
    public boolean isDefaultLayout;
    public boolean dialogShown;
    public boolean analyticsOptOut;
    public boolean hasWagamachiView;
    /**
     * setUpFragments sets this as soon as its work is posted, before that work has run on the main
     * thread.
     */
    private boolean fragmentsSetUp;
    //
    private boolean gmoCheckin;
    /**
     * One-shot flag: when it is set and the install is finished, checkInstallState clears it and
     * logs CHECK_DEVICE_REQUEST_START once.
     */
    private boolean checkDeviceRequested;
    public boolean changed;
    public boolean initialized;
    public boolean resumed;

    int retryCount;
    /**
     * Given to the DrawerMenuView when setUpDrawer first creates it; later rebuilds keep the same
     * view and listener.
     */
    private View.OnClickListener drawerItemClickListener;

    /**
     * Adds the navigation, footer and top fragments, handles pending beacon and push notifications
     * and opens the first screen for the install state.
     */
    private void setUpFragments() {
        // Posting to the main looper runs the setup on the UI thread after the current call
        // returns, so this method itself returns at once.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An exception anywhere inside ends the rest of the setup silently through the
                // empty catch at the end, for example a non-numeric pending push id.
                try {
                    // The drawer is built first because the top section below reads the menu
                    // entries that setUpDrawer fills.
                    setUpDrawer();
                    setupLocation();

                    // Navigation
                    if (fragmentManager.findFragmentByTag("fragment_navigation") == null) {
                        fragmentTransaction = fragmentManager.beginTransaction();
                        navigationFragment = new NavigationFragment();
                        navigationFragment.setActivity(RootActivityImpl.this);
                        fragmentTransaction.add(R.id.header, navigationFragment, "fragment_navigation");
                        fragmentTransaction.addToBackStack("fragment_navigation");
                        fragmentTransaction.commit();
                    }

                    // Footer
                    if (fragmentManager.findFragmentByTag("fragment_footer") == null) {
                        fragmentTransaction = fragmentManager.beginTransaction();
                        footerFragment = new FooterFragment();
                        // Both branches set the activity; only the container id differs.
                        if (footerInsideMenu) {
                            footerFragment.setActivity(RootActivityImpl.this);
                            fragmentTransaction.add(R.id.footer_inside_menu, footerFragment, "fragment_footer");
                        } else {
                            footerFragment.setActivity(RootActivityImpl.this);
                            fragmentTransaction.add(R.id.footer, footerFragment, "fragment_footer");
                        }
                        fragmentTransaction.addToBackStack("fragment_footer");
                        fragmentTransaction.commit();
                    }

                    // Top
                    if (fragmentManager.findFragmentByTag("fragment_top") == null) {
                        fragmentTransaction = fragmentManager.beginTransaction();
                        splashFragment = new TopFragment();
                        splashFragment.setActivity(RootActivityImpl.this);

                        Bundle bundle = new Bundle();

                        // Finds the first drawer entry starting with "HOME," or "0,", builds a
                        // NavigationButton from it and passes its left and right button type
                        // values to the top fragment. If no entry matches, the fragment gets no
                        // arguments. Example: for entries "NEWS,..." then "HOME,...", the second
                        // one is used.
                        loop:
                        for (int j = 0; j < connectionHelper.getmSlideMenuContents().size(); j++) {
                            String name = connectionHelper.getmSlideMenuContents().get(j);

                            // only the home entry sets the navigation buttons
                            if (!name.startsWith("HOME,") && !name.startsWith("0,")) {
                                continue;
                            }

                            NavigationButton button = new NavigationButton(RootActivityImpl.this);
                            button.setNavigation(name, NavigationButton.NavigationType.NAVIGATION_DRAWER, false);

                            bundle.putInt("LEFT_NAVIGATION", button.leftButtonType.getValue());
                            bundle.putInt("RIGHT_NAVIGATION", button.rightButtonType.getValue());

                            splashFragment.setArguments(bundle);
                            break loop;
                        }

                        fragmentTransaction.add(R.id.container, splashFragment, "fragment_top");
                        fragmentTransaction.addToBackStack("fragment_top");
                        fragmentTransaction.commit();
                    }

                    // Show a pending beacon news popup
                    AppPreferences pre = AppPreferences.getInstance(appContext);
                    // The popup flag is cleared before showing, so the popup appears once; the
                    // stored beacon uuid and major go to showNewsAd with news id "1".
                    if (pre.isOpenPop(appId)) {
                        pre.setOpenPop(appId, false);
                        String pu = pre.getBeaconUuid(appId);
                        String mj = pre.getBeaconMajor(appId);
                        String newsID = "1";
                        adDialogFragment = null;
                        showNewsAd(pu, mj, newsID);
                    }
                    // Handle a pending push notification
                    if (AppPreferences.getInstance(appContext).isStartActivitySuccess()) {
                        // Cleared first, so the pending push is handled once even if a later step
                        // throws.
                        AppPreferences.getInstance(getApplicationContext()).setStartActivitySuccess(false);

                        pendingKey = AppPreferences.getInstance(appContext).getNewsId(appId);
                        pendingCouponBadge = AppPreferences.getInstance(appContext).getCouponId(appId);
                        pendingPayload = AppPreferences.getInstance(appContext).getTicketId(appId);
                        // Only the first id not equal to the string "null" is handled, in the
                        // order news, coupon, ticket. parseInt throws on a non-numeric id, and the
                        // catch below then skips the rest of setup, including routing.
                        if (!pendingKey.equals("null")) {
                            Integer.parseInt(pendingKey);
                            logEvent("PUSH_NOTIFICATION_NEWS_REQUEST", null);
                        } else if (!pendingCouponBadge.equals("null")) {
                            Integer.parseInt(pendingCouponBadge);
                            logEvent("PUSH_NOTIFICATION_COUPON_REQUEST", null);
                        } else if (!pendingPayload.equals("null")) {
                            Integer.parseInt(pendingPayload);
                            logEvent("PUSH_NOTIFICATION_TICKET_REQUEST", null);
                        }
                    }

                    // Install state
                    final String prefName = AppConfig.getInstance().getPrefKey() + "_" + appId;
                    // Per-app preferences file named from the configured key, an underscore and
                    // appId; the tag key inside also ends in appId.
                    SharedPreferences appPreferences = getSharedPreferences(prefName, Context.MODE_PRIVATE);
                    installTag = appPreferences.getString("INSTALL_TAG_" + appId, "");
                    String userId = AppPreferences.getInstance(appContext).getUserId(appId);
                    // An empty stored user id means the user is not logged in.
                    boolean isLoggedIn = !userId.equals("");

                    // This routing runs only when the install is not finished and no user id is
                    // stored; either a finished install or a stored id sends control to the other
                    // branch.
                    if (!installTag.equals("INSTALL_END") && !isLoggedIn) {
                        // Not registered yet: hide the footer and open the first screen.
                        getSupportFragmentManager().beginTransaction().hide(footerFragment).commit();
                        SharedPreferences.Editor editor = appPreferences.edit();
                        editor.remove("INSTALL_TAG");
                        editor.apply();
                        // One transaction collects the chosen replace. Each branch that finds its
                        // fragment already present returns without committing, so this transaction
                        // is dropped.
                        fragmentTransaction = fragmentManager.beginTransaction();

                        if (!hasCachedData) {
                            if (fragmentManager.findFragmentByTag("fragment_registration") == null) {
                                headerBinder = new RegistrationTopFragment();
                                headerBinder.setActivity(RootActivityImpl.this);
                                fragmentTransaction.replace(R.id.container, headerBinder,
                                        "fragment_registration");
                                fragmentTransaction.addToBackStack("fragment_registration");
                            } else {
                                return;// no need to commit the changes.
                            }
                        } else if (forceRegistration) {
                            if (fragmentManager.findFragmentByTag("fragment_registration") == null) {
                                headerBinder = new RegistrationTopFragment();
                                headerBinder.setActivity(RootActivityImpl.this);
                                fragmentTransaction.replace(R.id.container, headerBinder, "fragment_registration");
                                fragmentTransaction.addToBackStack("fragment_registration");
                            } else {
                                return;// no need to commit the changes.
                            }

                        } else {
                            // Open the list of shops when there are more than one,
                            // else the shop search page.

                            if (couponList != null) {
                                // When couponList is null, the earlier cachedShopCount is kept.
                                cachedShopCount = couponList.size();
                            }
                            // Example: couponList with two shops gives a count of 2, so a list
                            // screen is chosen; with one shop the search screen is chosen.
                            if (cachedShopCount > 1) {

                                if (hasShopListView) {
                                    if (fragmentManager.findFragmentByTag("fragment_my_list_shop") == null) {
                                        myListShopFragment = new MyShopListFragment();
                                        myListShopFragment.setActivity(RootActivityImpl.this);
                                        fragmentTransaction.replace(R.id.container, myListShopFragment, "fragment_my_list_shop");
                                        fragmentTransaction.addToBackStack("fragment_my_list_shop");
                                    } else {
                                        return;// no need to commit the changes.
                                    }

                                } else if (hasWagamachiView) {
                                    if (fragmentManager.findFragmentByTag("fragment_my_list_shop") == null) {
                                        detailFragment = new MyListShopFragment();
                                        detailFragment.setActivity(RootActivityImpl.this);
                                        fragmentTransaction.replace(R.id.container, detailFragment, "fragment_my_list_shop_wagamachi");
                                        fragmentTransaction.addToBackStack("fragment_my_list_shop_wagamachi");
                                    } else {
                                        return;// no need to commit the changes.
                                    }
                                } else {
                                    // Neither view flag is set: the top fragment stays in place
                                    // and nothing is committed.
                                    return;
                                }

                            } else {
                                // exit the app when back key is pressed.
                                exitOnBack = true;
                                if (hasShopListView) {

                                    if (fragmentManager.findFragmentByTag("fragment_app_search_omise") == null) {
                                        appSearchOmiseFragment = new jp.gartador.copro.fragment.shop.AppSearchOmiseFragment();

                                        appSearchOmiseFragment.setActivity(RootActivityImpl.this);
                                        fragmentTransaction.replace(R.id.container, appSearchOmiseFragment,
                                                "fragment_app_search_omise");
                                        fragmentTransaction.addToBackStack("fragment_app_search_omise");
                                    } else {
                                        return; // no need to commit the changes.
                                    }

                                } else if (hasWagamachiView) {

                                    if (fragmentManager.findFragmentByTag("fragment_app_search_wagamachi") == null) {
                                        appSearchWagamachiFragment = new OmiseSearchFragment();
                                        appSearchWagamachiFragment.setActivity(RootActivityImpl.this);
                                        fragmentTransaction.replace(R.id.container, appSearchWagamachiFragment,
                                                "fragment_app_search_wagamachi");
                                        fragmentTransaction.addToBackStack("fragment_app_search_wagamachi");
                                    } else {
                                        return; // no need to commit the changes.
                                    }

                                } else {
                                    return;
                                }
                            }
                        }
                        // ok! do commit the changes.
                        fragmentTransaction.commit();
                    } else {
                        // Finished or logged-in case: a stored user key is required, check-in
                        // starts when gmoCheckin is set, and only more than one shop leads to the
                        // shop list.
                        if (userInfo.getUserId().equals("")) {
                            // the user data could not be read.
                            String strErrorTitle = getString(R.string.dialog_error_title);
                            String strError = getString(R.string.dialog_error_get_data);
                            String strDialogCloseButton = getString(R.string.dialog_button_close);
                            showAlertDialog(strErrorTitle, strError, strDialogCloseButton);
                            return;
                        }
                        if (gmoCheckin) {
                            CheckInServiceStarter.startCheckInService(RootActivityImpl.this);
                        }
                        if (couponList != null) {
                            cachedShopCount = couponList.size();
                        }
                        if (forceRegistration) {
                            return;
                        }
                        // sendFavorites runs before the app-link and shop-count checks, so every
                        // registered user reaches it unless registration is forced.
                        sendFavorites();
                        // Example: two shops and no app link go on to the list; one shop stops
                        // here and keeps the top screen.
                        if (fromAppLink || cachedShopCount <= 1) {
                            return;
                        }
                        fragmentTransaction = fragmentManager.beginTransaction();
                        if (hasShopListView) {
                            if (fragmentManager.findFragmentByTag("fragment_my_list_shop") == null) {
                                myListShopFragment = new MyShopListFragment();
                                myListShopFragment.setActivity(RootActivityImpl.this);
                                fragmentTransaction.replace(R.id.container, myListShopFragment, "fragment_my_list_shop");
                                fragmentTransaction.addToBackStack("fragment_my_list_shop");
                            } else {
                                return; // no need to commit the changes.
                            }
                        } else if (hasWagamachiView) {
                            if (fragmentManager.findFragmentByTag("fragment_my_list_shop_wagamachi") == null) {
                                detailFragment = new MyListShopFragment();
                                detailFragment.setActivity(RootActivityImpl.this);
                                fragmentTransaction.replace(R.id.container, detailFragment, "fragment_my_list_shop_wagamachi");
                                fragmentTransaction.addToBackStack("fragment_my_list_shop_wagamachi");
                            } else {
                                return; // no need to commit the changes.
                            }
                        } else {
                            return;
                        }
                        fragmentTransaction.commit();
                    }
                } catch (Exception e) {
                }
            }
        });
        // This runs right after posting, so the flag is true while the setup above may still be
        // waiting on the main thread.
        this.fragmentsSetUp = true;
    }

    /**
     * Sets up drawer layout.
     */
    private void setUpDrawer() {
        // Any failure, such as a missing view, is ignored and leaves the drawer as far as setup
        // got.
        try {
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerLayout.isDrawerOpen(Gravity.LEFT);
            // The drawer starts locked closed, so swipe gestures cannot open it.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            float width = density;

            LinearLayout leftDrawerLayout = (LinearLayout) findViewById(R.id.left_drawer_linear);

            DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(
                    (int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT;
            leftDrawerLayout.setLayoutParams(params);
            // The menu view is made only once; later calls rebuild its contents and add it to the
            // layout again.
            if (connectionHelper == null) {
                connectionHelper = new DrawerMenuView(this);
                connectionHelper.setOnClickListener(drawerClickListener);
            }
            connectionHelper.buildMenu();
            // save the drawer items as JSON
            ArrayList<String> items = connectionHelper.getmSlideMenuContents();
            if (items != null) {
                String json = new Gson().toJson(items);
                AppPreferences.getInstance(appContext).setDrawer(appId, json);
            }
            connectionHelper.addToLayout(leftDrawerLayout);
        } catch (Exception e) {
            //do nothing.
        }
    }

    private void reloadNavigation() {
        onInstallFinished(true);
    }

    /**
     * Finishes an app transfer or sets up the fragments, depending on the install tag.
     */
    private void checkInstallState() {
        // read the install tag
        final String prefName = AppConfig.getInstance().getPrefKey() + "_" + appId;
        // Same preferences file and key that setUpFragments reads for the install tag.
        final SharedPreferences appPreferences = getSharedPreferences(prefName, Context.MODE_PRIVATE);
        installTag = appPreferences.getString("INSTALL_TAG_" + appId, "");
        // An "APP_TRANSFER" tag is marked finished through saveInstallTag, and the shop list JSON
        // is stored when it is non-empty. The fragments are not built here; move_home is logged on
        // a later pass instead.
        if (installTag.equals("APP_TRANSFER")) {
            saveInstallTag(appId, "INSTALL_END");
            if (appListJson != null && appListJson.length() != 0) {
                AppPreferences.getInstance(appContext).setArrayShop(appListJson.toString());
            }
            //show home page.
            Handler handler = new Handler();
            // Handler() binds to the calling thread's looper, so onLog runs after this method
            // returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onLog("RootActivity", "move_home", null);
                }
            });
        } else {
            //go to next step.
            setUpFragments();
        }
        // Picks the first shop whose id equals appId read as a number, so appId must parse as an
        // integer; with no stored shop list (couponList null) none is picked. Example: appId "12"
        // selects the entry with id 12.
        if (couponList != null) {
            for (ShopAppInfoList shopAppInfoList : couponList) {
                if (shopAppInfoList.getId() == Integer.valueOf(appId)) {
                    selectedShop = shopAppInfoList;
                    break;
                }
            }
        }

        // installTag still holds the value read at the top of this method, because setUpFragments
        // reads it later on the main thread. After an "APP_TRANSFER" tag, the check-device event
        // is therefore not logged on this call.
        if (installTag.equals("INSTALL_END") && checkDeviceRequested) {
            checkDeviceRequested = false;
            logEvent("CHECK_DEVICE_REQUEST_START", null);
        }

        openReceiveActivity();
    }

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

    /*
     * 各機能を提供するメインアクティビティ
     */
    public static boolean sessionActive;
    AlertDialog errorDialog;
    private boolean callDialogShowing;
    private boolean callPermissionRequested;
    private AlertDialog callDialog;
    public int permissionRequestCode;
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
                // (callPermissionRequested), no second request is made and nothing is shown.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE) && callPermissionRequested) {
                    return;
                }
                callPermissionRequested = true;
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
                    String usr = String.format("%1$07d", Integer.valueOf(userInfo.getUserId()));
                    // The user id is zero-padded to seven digits, for example 42 becomes
                    // "0000042"; it is appended only when the URL does not already contain
                    // "member", with "&" when the URL already has a query part and "?" when it
                    // has none.
                    if(!strUrl.contains("member")) strUrl += (strUrl.contains("?") ? "&" : "?") + "members=" + usr;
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

        jp.gartador.copro.fragment.WebFragment newFragment = new jp.gartador.copro.fragment.WebFragment();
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
                    jp.gartador.copro.fragment.WebFragment webFragment = (jp.gartador.copro.fragment.WebFragment) fragment;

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
        return dir.delete();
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

    /*
     * Every listener interface is implemented here, so sensor, Google API, beacon scanner, fragment,
     * news dialog and network callbacks all report back to this one activity.
     */
    public static String localeCode;
    public static boolean launched;
    public int currentTab;
    public boolean homeShown;
    public String lastUrl3;
    public String lastTitle;
    public String errorCode;
    public String startupParam;
    public String memberPathOne;
    public String accessToken;
    private Context context;
    /**
     * A non-null value makes showOpenAd return at once, so at most one open ad dialog is created
     * through that method.
     */
    private NewsDialogFragment newsDialog;
    public boolean needsRefresh;
    public boolean needsReload;
    public boolean connected;
    public boolean isRunning;
    public float displayScale;
    public boolean isDebugBuild;
    public boolean isBackEnabled;
    public String lastUrl;
    public String beaconKey;
    public String lastUrl2;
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
    public MediaPlayer mediaPlayer;

    /**
     * Forwards to handleRequest with no payload; showBeaconNotice uses it to start a stamp
     * request.
     */
    public void logEvent(String tag, String action) {
        handleRequest(tag, action, null);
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
                        RootActivityImpl.this.onLog("RootActivity", "move_mypage", null);
                        return;
                    }
                    // All six conditions must hold: FuturePay enabled in appConfig, a
                    // non-empty user id and FuturePay card number on userInfo, and the futurePayReady
                    // argument; appConfig and userInfo must already be set.
                    if (RootActivityImpl.appConfig.isOrixFuturePayOn()
                            && RootActivityImpl.userInfo.getUserId() != null
                            && RootActivityImpl.userInfo.getUserId().length() > 0
                            && RootActivityImpl.userInfo.getFuturePayCardNumber() != null
                            && RootActivityImpl.userInfo.getFuturePayCardNumber().length() > 0
                            && futurePayReady) {
                        RootActivityImpl.this.onLog("RootActivity", "move_futurepay_top", null);
                        return;
                    }
                    if (RootActivityImpl.this.gmoCheckin) {
                        CheckInServiceStarter.startCheckInService(RootActivityImpl.this);
                    }
                    if (RootActivityImpl.appConfig.isFirstGuideEnabled()) {
                        RootActivityImpl.this.onLog("RootActivity", "move_first_guide", null);
                    } else {
                        RootActivityImpl.this.onLog("RootActivity", "move_home", null);
                        RootActivityImpl.this.processPendingCalls();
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
        if (adDialogFragment != null) {
            return;
        }
        if (newsId.equals("-1")) {
            BeaconStore.saveEntry(this, uuid, adBeaconMajor, adBeaconMinor);
        } else {
            String prefName = AppConfig.getInstance().getPrefKey() + "_" + appId;
            SharedPreferences.Editor editor = appContext.getSharedPreferences(prefName, 0).edit();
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
        // Assigning adDialogFragment before showing is what blocks a second call; the pending ad id is
        // cleared because it is being consumed now.
        adDialogFragment = new NewsDialogFragment();
        pendingAdId = "";
        adDialogFragment.setCancelable(false);
        adDialogFragment.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putString("NEWS_UUID", uuid);
        bundle.putString("NEWS_ID", newsId);
        if (!alertSound.isPlaying()) {
            alertSound.start();
        }
        adDialogFragment.setArguments(bundle);
        // The dialog is not cancelable and is tagged "open_ad" in the support fragment manager.
        adDialogFragment.show(getSupportFragmentManager(), "open_ad");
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
        BeaconDataList.BeaconEntry beacon = null;
        for (BeaconDataList.BeaconEntry item : beaconDataList.getBeacons()) {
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
        BeaconStore.saveEntry(this, uuid, major, minor);
        final int beaconId = beacon.getEntryId();
        // The event and the stamp request are posted to the main looper so they run on the UI
        // thread whatever thread reported the beacon.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putInt("BEACON_ID", beaconId);
                RootActivityImpl.this.onMessage("RootActivity", "beacon_notice", bundle);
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
        // one; appsCouponResponse must hold a shop for every favourite shop id.
        String value = "";
        int count = 0;
        for (Integer id : favoriteResponse.getShopIds()) {
            int intValue = id;
            JSONObject settings = appsCouponResponse.findShop(intValue).getExtension();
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

    /*
     * Hosts the app's fragments and drives its server traffic through one string-keyed dispatcher,
     * handleRequest. Each branch builds a form-style payload from the static userInfo and appConfig
     * holders and sends it through apiClient with an API name and a follow-up label, and many of those
     * labels are themselves branches of handleRequest. Steps therefore form chains; startup, for
     * example, runs BASE_THEMA_REQUEST_START, then BASE_THEMA_REQUEST, then APP_INFO_REQUEST, and so
     * on until checkInstallState. Chains share mutable state across steps: flagS with the loading
     * spinner, the single dialog field, clickCount, and the static response holders filled elsewhere.
     * The inner web-view clients and the zip extraction task support page display and template
     * unpacking.
     */

    /*
     * Besides acting as the host activity, it is the callback object passed to every
     * apiClient.sendRequest call below, which is why each request carries this as its second argument.
     */
	public static boolean launchFlag;

	/**
	 * Supplies the rank-up flag and stamp rank passed to showStampAnimation after a stamp coupon
	 * request.
	 */
	public static RankUpData couponInfo = new RankUpData();
	/**
	 * The size of getApps decides, in each GET_LIST_SHOP_*_END branch, between opening a shop list
	 * and showing the shop-code error dialog.
	 */
	public static ShopAppInfoList shopCodeResponse = new ShopAppInfoList();
	/**
	 * getResult is compared with "1" and "4" in the ZUTTORIDE_GET_INFO branch to pick the next
	 * step or the error title.
	 */
	public static LoginData sharedPrefsHelper = new LoginData();
	/**
	 * Read after a FuturePay card number is saved: false continues with moveAfterInstall(false),
	 * true moves to the FuturePay detail screen.
	 */
	public boolean returnToFuturePay;

	/**
	 * Passed as TYPE_VALUE when the search-word shop list is opened.
	 */
	public String searchWord;
	/**
	 * Guards the registration-error and duplicate-membership dialogs: one is built only while this
	 * is null, and its OK handler resets it to null so the next error can show again.
	 */
	private AlertDialog dialog;
	int retryCount2;

	public int loginRequestCode;
	/**
	 * Set true when a user-visible chain starts and false when it finishes or fails, usually
	 * together with showLoading.
	 */
	public boolean flagS;
	public boolean isDataLoaded;

	/**
	 * Dispatches one step by comparing nextRequest with fixed labels in order; the first match
	 * runs and an unknown label does nothing. response is either the previous reply or, for many
	 * *_START labels, a payload built by the caller and sent on unchanged. bundle carries a Bundle
	 * or QRCodeResultFragment for a few labels. Any exception, including a null nextRequest or a
	 * bad cast, ends in checkConnection.
	 */
	public void handleRequest(String nextRequest, String response, Object bundle) {

		String apiFile;
		String payload;
		String transitionTo;
		try
		{

			// Start of the startup chain: the spinner stays on until a later step clears flagS and
			// showLoading.
			if (nextRequest.equals("BASE_THEMA_REQUEST_START")) {
				flagS = true;
				showLoading(true);
				apiFile = "BASE_REQUEST";
				transitionTo = "BASE_THEMA_REQUEST";
				payload = null;
				apiClient.sendRequest(apiFile, this, payload, transitionTo);
			} else if (nextRequest.equals("BASE_THEMA_REQUEST")) {
				apiFile = "APPS_REQUEST";
				transitionTo = "APP_INFO_REQUEST";
				payload = null;
				apiClient.sendRequest(apiFile, this, payload, transitionTo);
			} else if (nextRequest.equals("APP_INFO_REQUEST")) {

				// An empty stored user id means no registered user, so the user-specific requests
				// are skipped and the chain goes straight to the menu.
				String ssUserId = AppPreferences.getInstance(this)
						.getUserId(appId);

				if (!ssUserId.equals("")) {
					payload = "id" + "=" + ssUserId;
					apiFile = "USER_REQUEST";
					transitionTo = "USER_INFO_REQUEST";

					// Two requests are sent back to back without waiting: USER_REQUEST, whose
					// label continues the chain, and UPDATE_LANGUAGE.
					apiClient
							.sendRequest(apiFile, this, payload,
									transitionTo);
					Date nowDate = Calendar.getInstance(TimeZone
							.getTimeZone("GMT"), Locale.getDefault())
							.getTime();
					// Pattern "Z" formats the device's default-zone offset, for example "+0900"
					// for a device set to Japan time; the GMT calendar only supplies the instant.
					String timeZone = new SimpleDateFormat("Z")
							.format(nowDate);
					payload = "id" + "=" + userInfo.getUserId()
							+ "&apps_id" + "=" + appId +"&language" + "="+ language +"&timezone" + "=" + timeZone;
                    transitionTo = "UPDATE_LANGUAGE";
                    apiFile = "UPDATE_LANGUAGE";
					apiClient.sendRequest(apiFile, this, payload,
							transitionTo);
				} else {
					flagS = false;
					apiFile = "MENU_REQUEST";
					payload = null;
					transitionTo = "MENU_INFO_REQUEST";
					apiClient
							.sendRequest(apiFile, this, payload,
									transitionTo);

				}
			} else if (nextRequest.equals("USER_INFO_REQUEST")) {
				// The push-flag JSON is posted only when isVersionAtLeast(local, "3.8.5") holds
				// (or the local version is null) and does not hold for the server-recorded version
				// (or that is null).
				String appVersion = AppUtils.getAppVersion(this);
				if ((appVersion == null || AppVersionChecker.isVersionAtLeast(appVersion, "3.8.5"))
						&& (userInfo.getServerAppVersion() == null || !AppVersionChecker.isVersionAtLeast(userInfo.getServerAppVersion(), "3.8.5"))) {
					// The JSON is keyed by the user id, with the stamp, news, coupon, timeline and
					// ticket flags all set to true.
					postJsonPayload("{\"" + userInfo.getUserId()
							+ "\":{\"stamp\" : true, \"news\" : true, \"coupon\" : true, \"timeline\" : true, \"ticket\" : true }}");
				}

				// Resets the server-side push badge to 0 and reports the current app version; the
				// reply continues at BADGE_UPDATE_REQUEST.
				payload = "id" + "=" + userInfo.getUserId() + "&"
						+ "device_type" + "=" + "android" + "&"
						+ "push_message_badge" + "=" + "0"+ "&"
						+ "APP_VERSION" + "=" + userInfo.getAppVersion();
				apiFile = "USER_UPDATE_REQUEST";
				transitionTo = "BADGE_UPDATE_REQUEST";
				apiClient
						.sendRequest(apiFile,this,payload,transitionTo);
			} else if (nextRequest.equals("BADGE_UPDATE_REQUEST")) {

				// A null or empty transfer code triggers generation of a new one, which is then
				// checked with USER_CHECK_REQUEST before it is stored.
				if (userInfo.getTransferCode() == null || userInfo.getTransferCode().equals("")) {
					userInfo.generateTransferCode();
					payload = "apps_id" + "=" + appId + "&"
							+ "name" + "=" + "TRANSFER_CODE" + "&"
							+ "value" + "=" + userInfo.getTransferCode();
					apiFile = "USER_CHECK_REQUEST";
					transitionTo = "RETRY_TRANSFER_INFO_REQUEST";
					apiClient
							.sendRequest(apiFile, this, payload,
									transitionTo);
				}else{
					// With a transfer code already present, the chain skips the check and joins
					// the timeline path at RESERVE_REQUEST.
					payload = "users_id" + "=" + userInfo.getUserId();
					apiFile = "RESERVE_REQUEST";
					transitionTo = "NEWS_INFO_REQUEST";
					apiClient
							.sendRequest(apiFile,this,payload,transitionTo);
				}
			}else if (nextRequest.equals("RETRY_TRANSFER_INFO_REQUEST")) {
				ResponseParser parser = new ResponseParser();
				parser.parse(response);
				// No parsed values means no user holds the candidate code, so it is saved along
				// with USER_NUMBER set to the user id.
				if (parser.getValues().size() == 0) {
					saveInstallTag(appId, "USERNUMBER_REGIST");
					payload = "id" + "=" + userInfo.getUserId() + "&"
							+ "TRANSFER_CODE" + "=" + userInfo.getTransferCode() + "&"
							+ "USER_NUMBER" + "=" + userInfo.getUserId() + "&"
							+ "device_type" + "=" + "android" + "&"
							+ "push_message_badge" + "=" + "0";
					apiFile = "USER_UPDATE_REQUEST";
					transitionTo = "TIMELINE_INFO_REQUEST";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				} else {
					// The code is taken: a new one is generated and checked again under the same
					// label, repeating until the server reports no match.
					userInfo.generateTransferCode();
					payload = "apps_id" + "=" + appId + "&"
							+ "name" + "=" + "TRANSFER_CODE" + "&"
							+ "value" + "=" + userInfo.getTransferCode();
					apiFile = "USER_CHECK_REQUEST";
					transitionTo = "RETRY_TRANSFER_INFO_REQUEST";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				}
			} else if (nextRequest.equals("TIMELINE_INFO_REQUEST")) {
				// Both transfer-code paths converge here and continue to NEWS_INFO_REQUEST.
				payload = "users_id" + "=" + userInfo.getUserId();
				apiFile = "RESERVE_REQUEST";
				transitionTo = "NEWS_INFO_REQUEST";
				apiClient.sendRequest(apiFile, this, payload, transitionTo);
			} else if(nextRequest.equals("NEWS_INFO_REQUEST")){
				// Favorites are fetched only when either favorite flag is set; both paths end at
				// MENU_REQUEST.
				flagS = false;
				if (appConfig.isFavoriteShopFlag() || appConfig.isFavoriteShopCategoryFlag()) {
					payload = "users_id" + "=" + userInfo.getUserId();
					apiFile = "FAVORITE_REQUEST";
					transitionTo = "FAVORITE_INFO_REQUEST";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				} else {
					apiFile = "MENU_REQUEST";
					payload = null;
					transitionTo = "MENU_INFO_REQUEST";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				}
			} else if (nextRequest.equals("FAVORITE_INFO_REQUEST")) {
				apiFile = "MENU_REQUEST";
				payload = null;
				transitionTo = "MENU_INFO_REQUEST";
				apiClient.sendRequest(apiFile, this, payload, transitionTo);
			} else if (nextRequest.equals("MENU_INFO_REQUEST")) {
				// With the iBeacon flag on, two extra requests (beacon ads, then beacons) run
				// before checkInstallState; otherwise the chain finishes here.
				if (appConfig.isIbeaconFlag()) {
					apiFile = "BEACON_AD_REQUEST";
					payload = null;
					transitionTo = "BEACON_AD_INFO_REQUEST";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				}
				else {
					checkInstallState();
				}
			} else if (nextRequest.equals("BEACON_AD_INFO_REQUEST")) {
				apiFile = "BEACON_REQUEST";
				payload = null;
				transitionTo = "BEACON_INFO_REQUEST";
				apiClient.sendRequest(apiFile, this, payload, transitionTo);
			} else if (nextRequest.equals("BEACON_INFO_REQUEST")) {
				// Final startup step, also reused as the follow-up label of
				// FAVORITE_CHANGE_REQUEST.
				checkInstallState();
			} else if (nextRequest.equals("COUPON_REQUEST_IN_APP")) {
				// A null follow-up label means no further step is named for this coupon fetch.
				payload = "users_id" + "=" + userInfo.getUserId();
				apiFile = "COUPON_REQUEST";
				transitionTo = null;
				apiClient.sendRequest(apiFile, this, payload, transitionTo);
				// The time stored is taken when the request is sent, not when its reply arrives.
				long now = new Date().getTime();
				AppPreferences pref = AppPreferences.getInstance(this);
				pref.setTimeApp(appId, now);
			}
				else if (nextRequest.equals("GET_LIST_SHOP_CODE")) {
					// The three shop-list searches share LIST_SHOP_CODE with the caller's payload;
					// they differ only in their END label and in the TYPE and TYPE_VALUE logged.
					apiFile = "LIST_SHOP_CODE";
					transitionTo = "GET_LIST_SHOP_CODE_END";
					payload = response;
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				} else if (nextRequest.equals("GET_LIST_SHOP_CODE_END")) {
					// new Handler() binds to the calling thread's looper, so this branch must run
					// on a looper thread; the check runs 500 ms later.
					Handler handler = new Handler();
					Runnable mRunnable = new Runnable() {
						@Override
						public void run() {
							// Non-empty results open the list screen chosen by hasShopListView or
							// hasWagamachiView; zero apps show the shop-code error.
							if (shopCodeResponse.getApps().size() > 0) {
								Bundle bundle = new Bundle();
								bundle.putString("TYPE", "default");
								bundle.putString("TYPE_VALUE", "");
								if(hasShopListView){
									onLog("RootActivity", "move_list_shop", bundle);
								}
								else if(hasWagamachiView){
									onLog("RootActivity", "move_list_shop_wagamachi", bundle);
								}
							} else {
								String title = resources.getString(R.string.error_title);
								String message = resources.getString(R.string.app_search_shopcode_error);
								String btntest = resources.getString(R.string.dialog_button_close);
								showAlertDialog(title, message, btntest);
							}
						}
					};
					handler.postDelayed(mRunnable, 500);
				}else if (nextRequest.equals("GET_LIST_SHOP_SEARCH_WORD")) {
					// Same flow as the shop-code search, with TYPE "search_word" and searchWord as
					// its value.
					apiFile = "LIST_SHOP_CODE";
					transitionTo = "GET_LIST_SHOP_SEARCH_WORD_END";
					payload = response;
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				}else if (nextRequest.equals("GET_LIST_SHOP_SEARCH_WORD_END")) {
					Handler handler = new Handler();
					Runnable mRunnable = new Runnable() {
						@Override
						public void run() {
							if (shopCodeResponse.getApps().size() > 0) {
								Bundle bundle = new Bundle();
								bundle.putString("TYPE", "search_word");
								bundle.putString("TYPE_VALUE", searchWord);
								if(hasShopListView){
									onLog("RootActivity", "move_list_shop", bundle);
								}
								else if(hasWagamachiView){
									onLog("RootActivity", "move_list_shop_wagamachi", bundle);
								}
							} else {
								String title = resources.getString(R.string.error_title);
								String message = resources.getString(R.string.app_search_shopcode_error);
								String btntest = resources.getString(R.string.dialog_button_close);
								showAlertDialog(title, message, btntest);
							}
						}
					};
					handler.postDelayed(mRunnable, 500);
				} else if (nextRequest.equals("GET_LIST_SHOP_INDUSTRY_CATEGORY")) {
				// Same flow again, logging TYPE "industry_category" with industryCategory as its
				// value.
				apiFile = "LIST_SHOP_CODE";
				transitionTo = "GET_LIST_SHOP_INDUSTRY_CATEGORY_END";
				payload = response;
				apiClient.sendRequest(apiFile, this, payload, transitionTo);
			} else if (nextRequest.equals("GET_LIST_SHOP_INDUSTRY_CATEGORY_END")) {
				Handler handler = new Handler();
				Runnable mRunnable = new Runnable() {
					@Override
					public void run() {
						if (shopCodeResponse.getApps().size() > 0) {
							Bundle bundle = new Bundle();
							bundle.putString("TYPE", "industry_category");
							bundle.putString("TYPE_VALUE", industryCategory);
							if(hasShopListView){
								onLog("RootActivity", "move_list_shop", bundle);
							}
							else if(hasWagamachiView){
								onLog("RootActivity", "move_list_shop_wagamachi", bundle);
							}
						} else {
							String title = resources.getString(R.string.error_title);
							String message = resources.getString(R.string.app_search_shopcode_error);
							String btntest = resources.getString(R.string.dialog_button_close);
							showAlertDialog(title, message, btntest);
						}
					}
				};
				handler.postDelayed(mRunnable, 500);
			} else if (nextRequest.equals("LOAD_MORE_APP_SHOP")) {
				// Loads further shop pages with the caller's payload and names no follow-up step.
				apiFile = "LOAD_MORE_APP";
				transitionTo = null;
				payload = response;
				apiClient.sendRequest(apiFile, this, payload, transitionTo);
			}
				// User Regist Request
				else if (nextRequest.equals("MOVE_USER_CHECK_REQUEST_START")) {
					// Begins the account-transfer check; the spinner stays up until the check
					// either adopts the code or shows its error dialog.
					flagS = true;
					showLoading(true);
					payload = response;
					apiFile = "USER_CHECK_REQUEST";
					transitionTo = "MOVE_USER_CHECK_REQUEST";
					apiClient.sendRequest(apiFile, this,
							payload, transitionTo);
				} else if (nextRequest
						.equals("MOVE_USER_CHECK_REQUEST")) {
					ResponseParser parser = new ResponseParser();
					parser.parse(response, true);
					// The transfer succeeds only when exactly one value is parsed and the stamp
					// list contains the code typed in the transfer dialog.
					if (parser.getValues().size() == 1) {
						String code = ((SpannableStringBuilder) transferDialogFragment.getAppHolderInput().getEditBox().getText()).toString();
						if (parser.getStampList().contains(code)) {
							getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + appId,
									MODE_PRIVATE).edit();
							saveInstallTag(appId, "APP_TRANSFER");
							// The typed code becomes the user id in memory and in preferences,
							// then startup is re-entered at APP_INFO_REQUEST through logEvent.
							userInfo.setUserId(code);
							AppPreferences pref= AppPreferences.getInstance(appContext);
							pref.setUserId(appId,code);
							logEvent("APP_INFO_REQUEST", null);
							return;
						}
					}
					// Any other reply shows a non-cancelable error dialog; its OK button clears
					// flagS and the spinner and re-enables the transfer button.
					Resources res = getResources();
					String title = res
							.getString(R.string.dialog_confirm_title);
					String message = res
							.getString(R.string.dialog_transfer_error);
					String btntest = res
							.getString(R.string.dialog_button_close);
					new AlertDialog.Builder(this)
							.setTitle(title)
							.setMessage(message)
							.setPositiveButton(
									btntest,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											flagS = false;
											showLoading(false);
											transferDialogFragment.enableButton();
										}
									}).show().setCancelable(false);
				}else if (nextRequest.equals("USER_REGIST_REQUEST_START")) {
					// Builds the registration payload; it begins with "&" and is extended in steps
					// with the invite, favorite shops and push id.
					flagS = true;
					showLoading(true);

					if (isDebug) {
						Toast.makeText(this, "10001", Toast.LENGTH_LONG)
								.show();
					}
					// The push token is registered before the payload is built; the FCM id
					// appended below comes from userInfo.getMemo when set.
					registerPushToken();

					String android_id = Settings.Secure.getString(
							appContext.getContentResolver(),
							Settings.Secure.ANDROID_ID);
					payload = "&device_id" + "=" + android_id + "&"
							+ "device_type" + "=" + "android" + "&"
							+ "app_version" + "=" + userInfo.getAppVersion() +"&combined_app" + "=" + AppConfig.getInstance().getContainer();
					// Without dialogShown the payload is rebuilt with futurePayFragment's query
					// string inserted after device_id.
					if (!dialogShown) {
						payload = "&device_id" + "=" + android_id
								+ futurePayFragment.buildQueryString()
								+ "&" + "device_type" + "=" + "android"
								+ "&" + "app_version" + "=" + userInfo.getAppVersion() +"&combined_app" + "=" + AppConfig.getInstance().getContainer();
					}
					// Same per-app preference file used by the transfer and invite-error branches;
					// an empty INVITE_TAG adds nothing.
					SharedPreferences preferences = getSharedPreferences(
							AppConfig.getInstance().getPrefKey() + "_" + appId, MODE_PRIVATE);
					String inviteId = preferences.getString("INVITE_TAG", "");
					if (inviteId != null && inviteId.length() > 0) {
						payload += "&users_id" + "=" + inviteId;
					}
					// Each favorite id becomes a repeated parameter, so ids 3 and 7 append
					// "&shops_id[]=3&shops_id[]=7"; a null id set adds none.
					if (appConfig.isFavoriteShopFlag()) {
						if (dialogShown) {
							if (registrationFragment.getFavoriteIds() != null){
								Iterator iterator = registrationFragment.getFavoriteIds().iterator();
								while (iterator.hasNext()) {
									payload += "&shops_id[]" + "=" + (Integer) iterator.next();
								}
							}
						}else {
							if (futurePayFragment.getFavoriteIds() != null){
								Iterator iterator = futurePayFragment.getFavoriteIds().iterator();
								while (iterator.hasNext()) {
									payload += "&shops_id[]" + "=" + (Integer) iterator.next();
								}
							}
						}
					}
					// A stored memo value takes precedence as push_device_id_fcm; only when it is
					// empty is the current Firebase token used, and a null token is left out.
					if (userInfo.getMemo() != null && !userInfo.getMemo().equals("")) {
						payload += "&" + "push_device_id_fcm" + "=" + userInfo.getMemo();
						if (dialogShown) {
							// The callback methods are empty, so only isLoggedIn and
							// registerDevice have an effect here, and only when dialogShown is
							// true.
							CtcManager ctcManager = new CtcManager(this,
									new CtcManager.CtcCallback() {
										@Override
										public void onRegisterResult(String resultType) {}
										@Override
										public void onStatusResult(String resultType) {}
										@Override
										public void onLoginResult(String resultType) {}
										@Override
										public void onHistoryResult(String resultType) {}
										@Override
										public void onCardLookupResult(String result) {}
										@Override
										public void onUserInfoResult(String result) {}
									});
							if (ctcManager.isLoggedIn()) {
								ctcManager.registerDevice();
							}
						}
					} else {
						if (FirebaseInstanceId.getInstance().getToken() != null) {
							payload += "&" + "push_device_id_fcm" + "=" + FirebaseInstanceId.getInstance().getToken();
						}
					}

					// The server reply is dispatched as USER_REGIST_REQUEST, which either reports
					// the invite error or completes the registration.
					apiFile = "USER_REGIST";
					transitionTo = "USER_REGIST_REQUEST";
					apiClient.sendRequest(apiFile, this, payload,
							transitionTo);

				} else if (nextRequest.equals("USER_REGIST_REQUEST")) {
					// A parse error is treated as a failed invite: a counter is bumped and a
					// single dialog is shown.
					ResponseParser parser=new ResponseParser();
					parser.parse(response);
					if (parser.hasError()) {
						SharedPreferences preferences = getSharedPreferences(
								AppConfig.getInstance().getPrefKey() + "_" + appId, MODE_PRIVATE);
						// The counter defaults to 1 when absent, so the first failure stores 2.
						int fales = preferences.getInt("INVITE_FAILE", 1);
						fales++;
						SharedPreferences.Editor editor = preferences.edit();
						editor.putInt("INVITE_FAILE", fales);
						editor.commit();
						Resources res = getResources();
						String title = res.getString(R.string.dialog_confirm_title);
						String message = res.getString(R.string.dialog_invite_notfound);
						String btntest = res.getString(R.string.dialog_button_close);

						if (dialog == null) {
							dialog = new AlertDialog.Builder(this)
								.setTitle(title)
								.setMessage(message)
								.setPositiveButton(btntest,new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										RootActivityImpl.this.dialog = null;
										onLog("RootActivity", "move_back", null);
										flagS = false;
										showLoading(false);

										// Closing the dialog removes INVITE_TAG, so the next
										// registration attempt is sent without an invite id.
										String key = AppConfig.getInstance().getPrefKey() + "_" + appId;
										SharedPreferences pre = getSharedPreferences(key, MODE_PRIVATE);
										SharedPreferences.Editor commit = pre.edit();
										commit.remove("INVITE_TAG");
										commit.commit();
									}
								}).show();
							dialog.setCancelable(false);
						}
					} else {
						// On success, USER_NUMBER is set to the new user id, and that update names
						// USER_REGIST_REQUEST_END as its follow-up.
						payload = "id" + "=" + userInfo.getUserId() + "&"
								+ "USER_NUMBER" + "=" + userInfo.getUserId();
						apiClient.sendRequest("USER_UPDATE_REQUEST", this,
								payload, "USER_REGIST_REQUEST_END");
						// Without favorite flags the END step runs directly, without waiting for
						// the update's reply; with them, a favorite fetch names the same END
						// label.
						boolean favConfigExists = appConfig.isFavoriteShopFlag() || appConfig.isFavoriteShopCategoryFlag();
						if(!favConfigExists){
							handleRequest("USER_REGIST_REQUEST_END","",null);
						}else
						{
							payload = "users_id" + "=" + userInfo.getUserId();
							apiFile = "FAVORITE_REQUEST";
							transitionTo = "USER_REGIST_REQUEST_END";
							apiClient.sendRequest(apiFile, this, payload,
									transitionTo);
						}
					}
				}else if (nextRequest.equals("USER_REGIST_REQUEST_END")) {

					if (isDebug) {
						Toast.makeText(this, "10025", Toast.LENGTH_LONG)
								.show();
						Toast.makeText(this,
								"USER_REGIST_REQUEST spinner false",
								Toast.LENGTH_LONG)
								.show();
					}
					// Final registration step: news flags are sent, the spinner is cleared, and
					// the language and time zone are reported as in startup.
					sendNewsFlags();

					flagS = false;
					showLoading(false);

					//ここで言語送る
					Date nowDate = Calendar.getInstance(TimeZone
                            .getTimeZone("GMT"), Locale.getDefault())
                            .getTime();
					String timezone = new SimpleDateFormat("Z").format(nowDate);
					payload = "id" + "=" + userInfo.getUserId() + "&"
							+ "apps_id" + "=" + appId +"&"
                            + "language" + "=" + language +"&"
                            + "timezone" + "=" + timezone;
                    transitionTo = "UPDATE_LANGUAGE";
					apiFile = "UPDATE_LANGUAGE";
					apiClient.sendRequest(apiFile, this, payload,
							transitionTo);

					// Navigation is rebuilt unless installTag is exactly "INSTALL_END".
					if (!this.installTag.equals("INSTALL_END")) {
						reloadNavigation();
					}
					// A non-empty shop list is cached with its length and the user id;
					// hasCachedData false also stores the user id.
					if(appListJson != null && appListJson.length() != 0){
						AppPreferences pref= AppPreferences.getInstance(appContext);
						pref.setArrayShop(appListJson.toString());
						pref.setUserId(appId,userInfo.getUserId());
						cachedShopCount = appListJson.length();
					}
					if (!hasCachedData) {
						AppPreferences pref= AppPreferences.getInstance(appContext);
						pref.setUserId(appId,userInfo.getUserId());
					}
				}else if (nextRequest.equals("STAMP_COMPLETE_COUPON_REQUEST"))
				{
					// Requests the stamp-complete coupon for the quantity held in menuStateHolder.
					String quantity = menuStateHolder.getCapacity();
					payload = "users_id" + "=" + userInfo.getUserId() + "&"
							+ "quantity" + "=" + quantity;
					apiFile = "STAMP_COUPON_REQUEST";
					transitionTo = "STAMP_COUPON_REQUEST";
					apiClient.sendRequest(apiFile, this, payload,
							transitionTo);
				} else if (nextRequest.equals("STAMP_COUPON_REQUEST")){
					// Refreshes coupons, then continues to UNREAD_STAMP_REQUEST_START.
					String userId = "users_id" + "=" + userInfo.getUserId();
					apiClient.sendRequest("COUPON_REQUEST", this, userId,
							"UNREAD_STAMP_REQUEST_START");
					// The animation needs both the rank-up stamp setting and isSoundOn, which is
					// cleared first so it plays once per arming.
					if (appConfig.isRankupStampOn() && isSoundOn) {
						isSoundOn = false;
						showStampAnimation(couponInfo.getRankedUp(), couponInfo.getStampRank());
					}
				}
				else if (nextRequest.equals("UNREAD_STAMP_REQUEST_START")) {
					// End of the stamp-coupon chain: the spinner is cleared, favorites are sent
					// and beaconForce is reset.
					flagS = false;
					showLoading(false);
					sendFavorites();
					beaconForce=false;
                }else if(nextRequest.equals("RESERVE_ADD_REQUEST_START")){
                    // Sends the caller's reservation payload; the reply is checked at
                    // RESERVE_ADD_REQUEST.
                    showLoading(true);
                    apiFile = "RESERVE_ADD_REQUEST";
                    transitionTo = "RESERVE_ADD_REQUEST";
                    payload = response;
                    apiClient.sendRequest(apiFile, this, payload, transitionTo);
                }else if(nextRequest.equals("RESERVE_ADD_REQUEST")){
                    ResponseParser parser = new ResponseParser();
                    parser.parse(response);
                    // Any result other than "ok" turns off the spinner, shows the registration
                    // error and stops the chain.
                    if(!parser.getResult().equals("ok")){
                        showLoading(false);
                        String title = resources.getString(R.string.dialog_error_title);
                        String message = resources.getString(R.string.dialog_regist_error);
                        String btntest =resources.getString(R.string.dialog_button_close);
                        showAlertDialog(title, message, btntest);
                        return;
                    }
                    payload = "users_id" +
                            "=" +
                            userInfo.getUserId();
                    apiFile = "RESERVE_REQUEST";
                    transitionTo = "RESERVE_ADD_INFO_REQUEST";
                    apiClient.sendRequest(apiFile, this, payload, transitionTo);
                }else if(nextRequest.equals("RESERVE_ADD_INFO_REQUEST")) {
                    // After the reservation list is reloaded, the receive screen is opened and the
                    // spinner and back stack are handled on the main looper, whatever thread
                    // delivered this step.
                    openReceiveActivity();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(false);
                            fragmentManager.popBackStack();
                        }
                    });
                }else if(nextRequest.equals("IMAGE_ADD_REQUEST_START")) {
                    // STEP1
                    this.apiClient.sendRequest("IMAGE_REGIST", this, response, "IMAGE_ADD_REQUEST");
                } else if(nextRequest.equals("OPEN_NEWS_REQUEST_START")) {
                    // STEP1
                    this.apiClient.sendRequest("NEWS_READ_REQUEST", this, response, "OPEN_NEWS_REQUEST");
                } else if(nextRequest.equals("OPEN_NEWS_REQUEST")) {
					// Tells the news detail screen that the read request finished.
					newsDetailFragment.notifyNewsRead();
				} else if(nextRequest.equals("UPDATE_UNREAD_NEWS_START")) {
					// STEP1
					this.apiClient.sendRequest("USER_UPDATE_REQUEST", this, response, "UPDATE_UNREAD_NEWS");
                } else if(nextRequest.equals("UPDATE_UNREAD_NEWS")) {
					// After the unread-news update, user data is reloaded; UPDATE_UNREAD_NEWS_END
					// does nothing.
					payload = "id" +
							"=" +
							userInfo.getUserId();
					apiClient.sendRequest("USER_REQUEST", this, payload,"UPDATE_UNREAD_NEWS_END");
                } else if(nextRequest.equals("UPDATE_UNREAD_NEWS_END")) {
                } else if(nextRequest.equals("UPDATE_UNREAD_TIMELINE_START")) {
                    // STEP1
                    this.apiClient.sendRequest("USER_UPDATE_REQUEST", this, response, "UPDATE_UNREAD_TIMELINE");
                } else if(nextRequest.equals("UPDATE_UNREAD_TIMELINE")) {
					// Same two-step update and reload for unread timeline counts.
					payload = "id" +
							"=" +
							userInfo.getUserId();
					apiClient.sendRequest("USER_REQUEST", this, payload,"UPDATE_UNREAD_TIMELINE_END");
                } else if(nextRequest.equals("UPDATE_UNREAD_TIMELINE_END")) {
                } else if(nextRequest.equals("TIMELINE_ADD_IMAGE_REQUEST_START")){
					// An empty save URL shows the timeline error and stops before the spinner is
					// shown.
					payload = timelineFragment.buildSaveUrl();
					if(payload.isEmpty() || payload.length() == 0) {
                        flagS = false;
                        showLoading(false);
                        String title = resources.getString(R.string.dialog_error_title);
                        String message = resources.getString(R.string.dialog_timeline_error);
                        String btntest = resources.getString(R.string.dialog_button_close);
                        new AlertDialog.Builder(this)
								.setTitle(title)
								.setMessage(message)
								.setPositiveButton(btntest,new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								}).show().setCancelable(false);
						return;
                    }
					flagS = true;
					showLoading(true);
					// While the fragment awaits an image, its picked URI (empty string if none) is
					// uploaded first; otherwise the timeline save starts through logEvent.
					if(timelineFragment.isAwaitingImage()){
						String str = "";
						Uri uri =  timelineFragment.getPickedUri();
						if(uri != null){
							str = uri.toString();
						}
						apiClient.sendRequest("IMAGE_REGIST", this, str, "IMAGE_ADD_REQUEST");
					}else{
						transitionTo="TIMELINE_ADD_REQUEST_START";
						logEvent(transitionTo, null);
					}
				}else if(nextRequest.equals("IMAGE_ADD_REQUEST")){
					ResponseParser parser = new ResponseParser();
					parser.parse(response);
                    // The uploaded image id is parsed as an int, so an empty or non-numeric id
                    // throws and ends in checkConnection.
                    timelineFragment.setImageId(Integer.valueOf(parser.getLastId()).intValue());
					// Uploads repeat under IMAGE_ADD_REQUEST as long as isAwaitingImage stays
					// true, so the fragment decides how many images are sent.
					if(timelineFragment.isAwaitingImage()){
						String str = "";
						Uri uri =  timelineFragment.getPickedUri();
						if(uri != null){
							str = uri.toString();
						}
						apiClient.sendRequest("IMAGE_REGIST", this, str, "IMAGE_ADD_REQUEST");
					}else{
						transitionTo="TIMELINE_ADD_REQUEST_START";
						logEvent(transitionTo, null);
					}
				}else if(nextRequest.equals("TIMELINE_ADD_REQUEST_START")) {

					// A true acquireBusy means a save is already in progress, so this call returns
					// without sending.
					if(timelineFragment.acquireBusy()){
                        return;
                    }
					payload = timelineFragment.buildSaveUrl();
					if(payload.isEmpty() || payload.length() == 0) {
                        flagS = false;
                        showLoading(false);
                        String title = resources.getString(R.string.dialog_error_title);
                        String message = resources.getString(R.string.dialog_timeline_error);
                        String btntest = resources.getString(R.string.dialog_button_close);
                        new AlertDialog.Builder(this)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(btntest, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).show().setCancelable(false);
                        return;
                    }
                    apiFile = "TIMELINE_ADD_REQUEST";
					transitionTo = "TIMELINE_ADD_INFO_REQUEST";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				}else if(nextRequest.equals("TIMELINE_REMOVE_REQUEST_START")) {
					// Removal reuses the TIMELINE_ADD_REQUEST API with the delete URL and the same
					// follow-up chain as adding.
					flagS = false;
					isDataLoaded = true;
					showLoading(true);
					if(timelineFragment.acquireBusy()){
                        return;
                    }
					payload = timelineFragment.buildDeleteUrl();
                    apiFile = "TIMELINE_ADD_REQUEST";
					transitionTo = "TIMELINE_ADD_INFO_REQUEST";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				}else if(nextRequest.equals("TIMELINE_ADD_INFO_REQUEST")) {
                    // After an add or remove, the timeline is reloaded before the screen is
                    // popped.
                    payload = "users_id" +
                            "=" +
							userInfo.getUserId();
                    apiFile = "TIMELINE_REQUEST";
					transitionTo = "TIMELINE_ADD_REQUEST";
                    apiClient.sendRequest(apiFile, this, payload,
                            transitionTo);
				}else if(nextRequest.equals("TIMELINE_ADD_REQUEST")) {
					flagS = false;
					showLoading(false);
					// The back-stack pop is posted to the main looper so the fragment transaction
					// runs on the UI thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							fragmentManager.popBackStack();
						}
					});
				} else if(nextRequest.equals("UPDATE_UNREAD_COUPON_START")) {
					// STEP1
					this.apiClient.sendRequest("USER_UPDATE_REQUEST", this, response, "UPDATE_UNREAD_COUPON");
                } else if(nextRequest.equals("UPDATE_UNREAD_COUPON")) {
					// Same update-then-reload pattern for unread coupons; the END branch does
					// nothing.
					payload = "id" +
							"=" +
							userInfo.getUserId();
					apiClient.sendRequest("USER_REQUEST", this, payload,"UPDATE_UNREAD_COUPON_END");
                } else if(nextRequest.equals("UPDATE_UNREAD_COUPON_END")){

                } else if (nextRequest.equals("COUPON_SCRATCH_CLEAR_REQUEST_START")) {
					// Three steps: scratch the coupon, reload coupons, then move the detail screen
					// to its scratch view.
					showLoading(true);
					// STEP1
					this.apiClient.sendRequest("COUPON_SCRATCH_REQUEST", this, response, "COUPON_SCRATCH_CLEAR_REQUEST");
				}
				else if (nextRequest.equals("COUPON_SCRATCH_CLEAR_REQUEST")) {
					// STEP2
					payload = "users_id" +
							"=" +
							userInfo.getUserId();
					this.apiClient.sendRequest("COUPON_REQUEST", this, payload, "COUPON_SCRATCH_INFO_REQUEST");
				}else if (nextRequest.equals("COUPON_SCRATCH_INFO_REQUEST")) {
					showLoading(false);
					couponDetailFragment.moveToScratch();
				}else if(nextRequest.equals("COUPON_USE_REQUEST_START")) {
					showLoading(true);
					this.apiClient.sendRequest("COUPON_USE_REQUEST", this, response, "COUPON_USE_REQUEST");
				}else if (nextRequest.equals("COUPON_USE_REQUEST")) {
					// A result other than "ok" reports failure to the detail screen and stops; on
					// "ok" success is reported and coupons are reloaded.
					ResponseParser parser = new ResponseParser();
					parser.parse(response);
					if (!parser.getResult().equals("ok")) {
						couponDetailFragment.onCouponUseResult(false);
						return;
					}
					couponDetailFragment.onCouponUseResult(true);
					payload = "users_id" +
							"=" +
							userInfo.getUserId();
					this.apiClient.sendRequest("COUPON_REQUEST", this, payload, "COUPON_USE_INFO_REQUEST");
				}else if (nextRequest.equals("COUPON_USE_INFO_REQUEST")) {
					showLoading(false);
				}
                else if (nextRequest.equals("SETTING_IMAGE_REQUEST_START")) {
					// Uploads the settings photo; a null URI is sent as an empty string.
					String str = "";
					Uri uri =  settingFragment.getPhotoUri();
					if(uri != null){
						str = uri.toString();
					}
                    showLoading(true);
                    // STEP1
                    this.apiClient.sendRequest("IMAGE_REGIST", this, str,
                            "SETTING_REQUEST");
                } else if (nextRequest.equals("SETTING_REQUEST")) {
                    // STEP2
                    ResponseParser parser = new ResponseParser();
                    parser.parse(response);
                    // An empty image id skips the profile update and jumps straight to the
                    // spinner-off step.
                    if (parser.getLastId().equals("")) {
                        logEvent("SETTING_PHOTO_UPDATE_REQUEST",
                                null);
                        return;
                    }
                    // The parsed id is passed to the settings screen before USER_IMAGE_ID is sent
                    // from userInfo.getImageId.
                    settingFragment.setSelectedIndex(Integer.valueOf(parser.getLastId()).intValue());
                    payload = "id" + "=" + userInfo.getUserId() + "&"
                            + "USER_IMAGE_ID" + "=" + String.valueOf(userInfo.getImageId());
                    apiFile = "USER_UPDATE_REQUEST";
                    transitionTo = "SETTING_PHOTO_UPDATE_REQUEST";

					apiClient.sendRequest(apiFile, this,
							payload, transitionTo);
				} else if (nextRequest.equals("SETTING_PHOTO_UPDATE_REQUEST")) {
					showLoading(false);
				} else if (nextRequest.equals("SETTING_NAME_REQUEST_START")) {
					// Each settings field is sent as a single-field USER_UPDATE_REQUEST; the
					// SETTING_*_REQUEST follow-up labels match no branch of handleRequest.
					payload = "id" + "=" + userInfo.getUserId() + "&USER_NAME"
							+ "=" + userInfo.getUserName();
					apiFile = "USER_UPDATE_REQUEST";
					transitionTo = "SETTING_NAME_REQUEST";
					apiClient.sendRequest(apiFile, this, payload,
							transitionTo);
				} else if (nextRequest.equals("SETTING_BIRTH_REQUEST_START")) {
					payload = "id" + "=" + userInfo.getUserId() + "&"
							+ "USER_BIRTHDAY" + "=" + userInfo.getBirthday();
					apiFile = "USER_UPDATE_REQUEST";
					transitionTo = "SETTING_BIRTH_REQUEST";
					apiClient.sendRequest(apiFile, this, payload,
							transitionTo);
				} else if (nextRequest.equals("SETTING_GENDER_REQUEST_START")) {
					payload = "id" + "=" + userInfo.getUserId() + "&" + "gender"
							+ "=" + userInfo.getGender();
					apiFile = "USER_UPDATE_REQUEST";
					transitionTo = "SETTING_GENDER_REQUEST";
					apiClient.sendRequest(apiFile, this, payload,
							transitionTo);
				} else if (nextRequest.equals("SETTING_AGE_REQUEST_START")) {
					payload = "id" + "=" + userInfo.getUserId() + "&" + "age"
							+ "=" + userInfo.getAge();
					apiFile = "USER_UPDATE_REQUEST";
					transitionTo = "SETTING_AGE_REQUEST";
					apiClient.sendRequest(apiFile, this, payload,transitionTo);
				} else if (nextRequest.equals("SETTING_WORK_REQUEST_START")) {
					payload = "id" + "=" + userInfo.getUserId() + "&" + "jobs"
							+ "=" + userInfo.getJobs();
					apiFile = "USER_UPDATE_REQUEST";
					transitionTo = "SETTING_WORK_REQUEST";
					apiClient.sendRequest(apiFile, this, payload,
							transitionTo);
				}else if (nextRequest
						.equals("SETTING_ATTR1_REQUEST_START")) {
					payload = "id" + "=" + userInfo.getUserId() + "&"+ "property_param1" + "=" + userInfo.getPropertyParam1();
					apiFile = "USER_UPDATE_REQUEST";
					transitionTo = "SETTING_ATTR1_REQUEST";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				}else if (nextRequest.equals("SETTING_ATTR2_REQUEST_START")) {
					payload = "id" + "=" + userInfo.getUserId() + "&"+ "property_param2" + "=" + userInfo.getPropertyParam2();
					apiFile = "USER_UPDATE_REQUEST";
					transitionTo = "SETTING_ATTR2_REQUEST";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				} else if (nextRequest
						.equals("SETTING_PUBLISH_REQUEST_START")) {
					String publish;
					// The boolean push setting is sent as "1" or "0".
					if (userInfo.isPushMessageOn()) {
						publish = "1";
					} else {
						publish = "0";
					}
					payload = "id" + "=" + userInfo.getUserId() + "&"
							+ "push_message_on_flag" + "=" + publish;
					apiFile = "USER_UPDATE_REQUEST";
					transitionTo = "SETTING_PUBLISH_REQUEST";
					apiClient
							.sendRequest(apiFile, this, payload,
									transitionTo);
				}
				else if (nextRequest
						.equals("MEMBER_CARD_NUMBER_REQUEST_START")) {
					// When connected, the four card parts are joined with commas, so parts 12, 34,
					// 56 and 78 send "membership_number=12,34,56,78".
					if (connected) {
						payload = "id" + "=" + userInfo.getUserId() + "&"
								+ "membership_number" + "=" + String.valueOf(userInfo.getCardNumber1()) +","
								+String.valueOf(userInfo.getCardNumber2()) +","
								+String.valueOf(userInfo.getCardNumber3()) +","
								+String.valueOf(userInfo.getCardNumber4());
					}else{
						// For appId "255" the single number is sent as card_number instead of
						// membership_number.
						if(appId.equals("255")){
							payload = "id" + "=" + userInfo.getUserId() + "&"
									+ "card_number" + "=" + String.valueOf(userInfo.getMembershipNumber());
						}else {
							payload = "id" + "=" + userInfo.getUserId() + "&"
									+ "membership_number" + "=" + String.valueOf(userInfo.getMembershipNumber());
						}
					}
					apiFile = "USER_UPDATE_REQUEST";
					transitionTo = "MEMBER_CARD_NUMBER_REQUEST";
					apiClient.sendRequest(apiFile, this, payload,transitionTo);
				} else if (nextRequest
						.equals("MEMBER_CARD_NUMBER_REQUEST")) {
					ResponseParser parser = new ResponseParser();
					parser.parse(response, true);
					// A parse error means a duplicate number: the stored number is cleared and one
					// dialog is shown; its OK returns to the barcode screen.
					if (parser.hasError()) {
						userInfo.setMembershipNumber("");
						final String title = resources
								.getString(R.string.dialog_error_title);
						final String message = resources
								.getString(R.string.dialog_members_duplicate_error);
						final String btntest = resources
								.getString(R.string.dialog_button_close);
						showLoading(false);

						if (dialog == null) {
							dialog = new AlertDialog.Builder(this)
								.setTitle(title)
								.setMessage(message)
								.setPositiveButton(btntest, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										RootActivityImpl.this.dialog = null;
										onLog("RootActivity", "move_back", "framment_member_barcode");
									}
								}).show();
							dialog.setCancelable(false);
						}
					} else {
						// Success moves back with "MOVE_MEMBER" on the main looper after clearing
						// flagS and the spinner.
						Handler handler = new Handler(Looper.getMainLooper());
						Runnable mRunnable = new Runnable() {
							@Override
							public void run() {
								flagS = false;
								showLoading(false);
								onLog("RootActivity", "move_back", "MOVE_MEMBER");
							}
						};
						handler.post(mRunnable);
					}
				} else if (nextRequest
						.equals("FAVORITE_CHANGE_REGIST_START")) {
					// Registering and deleting a favorite share the follow-up
					// FAVORITE_CHANGE_REQUEST.
					apiFile = "FAVORITE_REGIST_REQUEST";
					transitionTo = "FAVORITE_CHANGE_REQUEST";
					payload = response;
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				} else if (nextRequest
						.equals("FAVORITE_CHANGE_DELETE_START")) {
					apiFile = "FAVORITE_DELETE_REQUEST";
					transitionTo = "FAVORITE_CHANGE_REQUEST";
					payload = response;
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				} else if (nextRequest.equals("FAVORITE_CHANGE_REQUEST")) {
					// Reloads favorites, then reuses BEACON_INFO_REQUEST, so a favorite change
					// ends in checkInstallState.
					payload = "users_id" + "=" + userInfo.getUserId();
					apiFile = "FAVORITE_REQUEST";
					transitionTo = "BEACON_INFO_REQUEST";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				} else if (nextRequest.equals("QRCODE_STAMP_ADD_REQUEST_START")) {
					apiFile = "QRCODE_STAMP_REQUEST";
					transitionTo = "QRCODE_STAMP_ADD_REQUEST_END";
					payload = response;
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				} else if (nextRequest.equals("QRCODE_STAMP_ADD_REQUEST_END")) {
					// bundle must be the QRCodeResultFragment whose result code this step reads.
					QRCodeResultFragment resultFragment = (QRCodeResultFragment) bundle;
					final String title = resources.getString(R.string.dialog_error_title);
					String message = "";
					final String btntest = resources.getString(R.string.dialog_button_close);
					// スタンプ付与成功
					if (resultFragment.getResultCode() == QRCodeResultFragment.ResultCode.SUCCESS) {
						logEvent("STAMP_BEACON_REQUEST", null);
						return;
					}
					// QRが存在しないとき
					else if (resultFragment.getResultCode() == QRCodeResultFragment.ResultCode.NOT_EXIST) {
						message = resources
								.getString(R.string.dialog_qrcode_exist_error);
						// QRは既に読み取り済み
					} else if (resultFragment.getResultCode() == QRCodeResultFragment.ResultCode.ALREADY_USED) {
						message = resources
								.getString(R.string.dialog_qrcode_used_error);
						// QRが期限切れ
					} else if (resultFragment.getResultCode() == QRCodeResultFragment.ResultCode.EXPIRED) {
						message = resources
								.getString(R.string.dialog_qrcode_expired_error);
					}
					// Success continues with the stamp refresh through logEvent; the error cases
					// pick a message, and an unmatched code shows the dialog with an empty
					// message.
					alertShown = false;
                        showAlertDialog(title, message, btntest);
				}
				else if(nextRequest.equals("STAMP_NEC_ADD_REQUEST_START")){
					// author is the caller-supplied response; the quantity is the NEC stamp count
					// unless isBeaconStamp, which swaps in the iBeacon stamp count.
					payload = "users_id" + "=" + userInfo.getUserId() + "&"
							+ "author" + "=" + response + "&"
							+ "quantity" + "=" + appConfig.getNecStamps();
					if (appConfig.isBeaconStamp()) {
						payload = "users_id" + "=" + userInfo.getUserId() + "&"
							 + "author" + "=" + response + "&"
							 +"quantity" + "=" + String.valueOf(appConfig.getIbeaconStamps());
					}
					apiFile = "STAMP_ADD_REQUEST";
					transitionTo = "STAMP_BEACON_REQUEST";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				} else if(nextRequest.equals("BEACON_NOTICE_REQUEST")){
					// Sends the caller's payload with the follow-up label
					// BEACON_NOTICE_REQUEST_START, which matches no branch of handleRequest.
					apiFile = "BEACON_NOTICE_REQUEST";
					transitionTo = "BEACON_NOTICE_REQUEST_START";
					payload = response;
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				}else if (nextRequest
						.equals("STAMP_BEACON_ADD_REQUEST_START")) {
					payload = "users_id" + "=" + userInfo.getUserId() + "&"
							+ "author" + "=" + response + "&"
							+"quantity" + "=" + String.valueOf(appConfig.getIbeaconStamps());
					apiFile = "STAMP_ADD_REQUEST";
					transitionTo = "STAMP_BEACON_REQUEST";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				} else if (nextRequest.equals("STAMP_BEACON_REQUEST")) {
					// Stamp refresh chain: stamps, then stamp quantity, then the confirmation
					// dialog at STAMP_BEACON_REQUEST_END.
					payload = "users_id" + "=" + userInfo.getUserId();
					apiFile = "STAMP_REQUEST";
					transitionTo = "STAMP_QUANTITY";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				} else if (nextRequest.equals("STAMP_QUANTITY")) {
					payload = "users_id" + "=" + userInfo.getUserId();
					apiFile = "STAMP_QUANTITY";
					transitionTo = "STAMP_BEACON_REQUEST_END";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				} else if (nextRequest.equals("STAMP_BEACON_REQUEST_END")) {
					showConfirmDialog();
				} else if (nextRequest.equals("CHANGE_TRANSFER_REQUEST_START")) {
					flagS = true;
					showLoading(true);
					String userNumber = AppUtils.readText(changeTransFragment.getTextBox().getEditBox());
					final String title = resources.getString(R.string.dialog_error_title);
					final String message = resources.getString(R.string.dialog_change_code_error);
					final String btntest = resources.getString(R.string.dialog_button_close);
					// The new transfer code must be exactly 6 characters, otherwise the error
					// dialog is shown and nothing is sent.
					if (userNumber.length() != 6) {
                        flagS = false;
                        showLoading(false);
                        showAlertDialog(title, message, btntest);
						return;
					}
					if (userNumber.equals("")) {
						flagS = false;
						showLoading(false);
						return;
					}
					payload = "id" + "=" + userInfo.getUserId() + "&"
							+ "TRANSFER_CODE" + "=" + userNumber + "&"
							+ "device_type" + "=" + "android";
					apiFile = "USER_UPDATE_REQUEST";
					transitionTo = "CHANGE_TRANSFER_REQUEST";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				} else if (nextRequest.equals("CHANGE_TRANSFER_REQUEST")) {
					// After the code change, user data is reloaded, then the screen is popped on
					// the main looper.
					payload = "id" + "=" + userInfo.getUserId();
					apiFile = "USER_REQUEST";
					transitionTo = "CHANGE_TRANSFER_REQUEST_END";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				} else if (nextRequest.equals("CHANGE_TRANSFER_REQUEST_END")) {
					Handler handler = new Handler(Looper.getMainLooper());
					Runnable mRunnable = new Runnable() {
						@Override
						public void run() {
							flagS = false;
							showLoading(false);
							fragmentManager.popBackStack();
						}
					};
					handler.post(mRunnable);
				} else if (nextRequest.equals("GET_POINT_REQUEST_START")) {
					// bundle must be a Bundle carrying mail_address and name_kana, which are sent
					// unencoded.
					Bundle data = (Bundle) bundle;
					String mailAddress = data.getString("mail_address");
					String nameKana = data.getString("name_kana");
					// APIコールを発行
					payload = "&users_id" + "=" + userInfo.getUserId() + "&"
							+ "mail_address" + "=" + mailAddress + "&"
							+ "name_kana" + "=" + nameKana;
					apiFile = "GET_POINT";
					transitionTo = "GET_POINT_REQUEST_END";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				} else if (nextRequest.equals("GET_POINT_REQUEST_END")) {
					final String title = resources.getString(R.string.dialog_error_title);
					String message = "";
					final String btntest = resources.getString(R.string.dialog_button_close);
					showLoading(false);
					// "100" opens the point detail; the other listed codes map to fixed Japanese
					// messages, and any other code shows an empty message.
					if(pointResponse.resultCode.equals("100")){
						onLog("RootActivity", "move_point_detail", null);
						return;
					}
					else if (pointResponse.resultCode.equals("111")) {
						message = "認証エラー";
					} else if (pointResponse.resultCode.equals("112")) {
						message = "認証パラメータエラー";
					} else if (pointResponse.resultCode.equals("131")) {
						message = "会員未登録エラー";
					} else if (pointResponse.resultCode.equals("999")) {
						message = "エラー";
					} else if (pointResponse.resultCode.equals("1111")) {
						message = "サーバ疎通エラー";
					}
					showAlertDialog(title, message, btntest);
				} else if (nextRequest.equals("GET_POINT_RESULT")) {
					// A null result code opens nothing; otherwise "100" shows the detail fragment
					// and anything else shows the point fragment.
					if(pointResponse.resultCode != null){
						AbstractCommonFragment fragment;
						String tag;
						if(pointResponse.resultCode.equals("100")){
							// Each fragment is created once with this activity as its callback and
							// then reused on later results.
							if(pointDetailFragment == null){
								pointDetailFragment = new jp.gartador.copro.fragment.PointDetailFragment();
								pointDetailFragment.setCallback(this);
							}
							fragment = pointDetailFragment;
							tag="fragment_point_detail";
						}
						else{
							if(pointFragment == null){
								pointFragment = new jp.gartador.copro.fragment.PointFragment();
								pointFragment.setCallback(this);
							}
							fragment = pointFragment;
							tag="fragment_point";

						}
						showFragment(fragment,tag);
					}
				} else if(nextRequest.equals("TICKET_REQUEST")){
					// The list and detail ticket flows send the same TICKET_REQUEST and differ
					// only in which fragment is refreshed.
					showLoading(true);
					payload = "users_id" + "=" + userInfo.getUserId();
					apiFile = "TICKET_REQUEST";
                    transitionTo = "TICKET_REQUEST_END";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				} else if (nextRequest.equals("TICKET_REQUEST_END")){
					showLoading(false);
					ticketListFragment.refresh();
				} else if(nextRequest.equals("TICKET_DETAIL_REQUEST")){
					showLoading(true);
					payload = "users_id" + "=" + userInfo.getUserId();
					apiFile = "TICKET_REQUEST";
					transitionTo = "TICKET_DETAIL_REQUEST_END";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				} else if (nextRequest.equals("TICKET_DETAIL_REQUEST_END")){
					showLoading(false);
					ticketDetailFragment.refreshTickets();
				}else if (nextRequest.equals("TICKET_READ_REQUEST")) {
					// Sends the caller's read payload, then refreshes the fragments and clears the
					// spinner.
					showLoading(true);
					this.apiClient.sendRequest("TICKET_READ_REQUEST", this, response, "TICKET_READ_REQUEST_END");
				} else if (nextRequest.equals("TICKET_READ_REQUEST_END")){
					refreshFragments();
					showLoading(false);
				}
				//Futurepay
				else if (nextRequest.equals("FUTURE_PAY_USER_REQUEST_START")) {
					// Updates the user with the registration fragment's query string; the reply is
					// checked at FUTURE_PAY_USER_REQUEST_END.
					showLoading(true);
					payload = "&id" + "=" + userInfo.getUserId() + futurePayFragment.buildQueryString();
					apiFile = "USER_UPDATE_REQUEST";
					transitionTo = "FUTURE_PAY_USER_REQUEST_END";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				} else if (nextRequest.equals("FUTURE_PAY_USER_REQUEST_END")) {
					ResponseParser parser = new ResponseParser();
					parser.parse(response, true);
					// The counter is checked before the result: starting from 0, six failed
					// replies raise it to 6, so the seventh reply shows the error even if it was
					// "ok".
					if (clickCount > 5) {
						showLoading(false);
						String title = resources.getString(R.string.dialog_error_title);
						String message = resources.getString(R.string.dialog_regist_error);
						String btntest = resources.getString(R.string.dialog_button_close);
						showLoading(false);
						showAlertDialog(title, message, btntest);
						return;
					}
					if (parser.getResult().equals("ok")) {
						showLoading(false);

						futurePayFragment.saveInputs();

						onLog("RootActivity", "move_futurepay_top", null);
					} else {
						// A failed reply re-sends the START label through logEvent, so each retry
						// repeats the whole update.
						clickCount++;
						transitionTo="FUTURE_PAY_USER_REQUEST_START";
						logEvent(transitionTo, null);
					}
				}else if (nextRequest.equals("FUTURE_PAY_REGIST_NUMBER")) {
					showLoading(true);
					// Same retry pattern, sending the card number parameter from the FuturePay
					// registration fragment.
					payload = "&id" + "=" + userInfo.getUserId() + futurePayRegistFragment.getCardNumberParam();
					apiFile = "USER_UPDATE_REQUEST";
					transitionTo = "FUTURE_PAY_REGIST_NUMBER_END";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				} else if (nextRequest.equals("FUTURE_PAY_REGIST_NUMBER_END")) {
					ResponseParser parser = new ResponseParser();
					parser.parse(response, true);
					if (clickCount > 5) {
						showLoading(false);
						String title = resources.getString(R.string.dialog_error_title);
						String message = resources.getString(R.string.dialog_regist_error);
						String btntest = resources.getString(R.string.dialog_button_close);
						showLoading(false);
						showAlertDialog(title, message, btntest);
						return;
					}
					if (parser.getResult().equals("ok")) {
						showLoading(false);

						futurePayRegistFragment.saveCardNumber();
						if(!returnToFuturePay) {
							onInstallFinished(false);
						}else{
							onLog("RootActivity", "move_futurepay_detail", null);
						}
					} else {
						clickCount++;
						transitionTo="FUTURE_PAY_REGIST_NUMBER";
						logEvent(transitionTo, null);
					}
				}else if (nextRequest.equals("FUTURE_PAY_ACTIVATE_START")) {
					showLoading(true);
					// Activates FuturePay for the user; the reply is checked at
					// FUTURE_PAY_ACTIVATE_END with the shared clickCount.
					payload = "&users_id" + "=" + userInfo.getUserId();
					apiFile = "FUTUREPAY_REGIST";
					transitionTo = "FUTURE_PAY_ACTIVATE_END";
					apiClient.sendRequest(apiFile, this, payload, transitionTo);
				} else if (nextRequest.equals("FUTURE_PAY_ACTIVATE_END")) {
					ResponseParser parser = new ResponseParser();
					parser.parse(response, true);
					if (clickCount > 5) {
						showLoading(false);
						String title = resources.getString(R.string.dialog_error_title);
						String message = resources.getString(R.string.dialog_regist_error);
						String btntest = resources.getString(R.string.dialog_button_close);
						showAlertDialog(title, message, btntest);
						return;
					}
					// When the result is not "empty" and the extension is non-empty, activation is
					// requested; otherwise the server error dialog is shown.
					if (!parser.getResult().equals("empty") && !userInfo.getFuturePayCardNumber().equals("")) {
						if (userInfo.getFuturePayCardNumber().equals("")) {
							clickCount++;
						} else {
							showLoading(false);
							futurePayRegistFragment.requestActivation();
						}
					}else {
						showLoading(false);
						String title = resources.getString(R.string.dialog_server_error_title);
						String message = resources.getString(R.string.future_pay_regist_server_error);
						String btntest = resources.getString(R.string.dialog_button_close);
						showAlertDialog(title, message, btntest);
					}
				}else if(nextRequest.equals("GET_DATA_APP_SETING")){
					Bundle data = (Bundle) bundle;
					String app_id = data.getString("APP_ID");
					// For APP_ID "12" the payload is "12&app_setting_12.dat"; no follow-up step is
					// named.
					String nameApp = app_id + "&app_setting_" + app_id + ".dat";
					apiClient.sendRequest("APP_SETING_OMISE", this, nameApp, null);
				}
				//プッシュ通知を受け取った際の処理
				else if(nextRequest.equals("PUSH_NOTIFICATION_NEWS_REQUEST")){
					// The news, coupon and ticket push requests all converge on
					// PUSH_NOTIFICATION_END.
					flagS = true;
					showLoading(true);
					getResources();
					payload = "apps_id"+"="+appId +"&"+
						"users_id"+"="+userInfo.getUserId();
					apiFile = "NEWS_REQUEST";
					transitionTo = "PUSH_NOTIFICATION_END";
					apiClient
						.sendRequest(apiFile,this,payload,transitionTo);
				}else if(nextRequest.equals("PUSH_NOTIFICATION_COUPON_REQUEST")){
					flagS = true;
					showLoading(true);
					// As with the in-app coupon request, the fetch time is stored when the request
					// is sent.
					payload = "&users_id" + "=" + userInfo.getUserId();
					apiClient.sendRequest("COUPON_REQUEST", this, payload,"PUSH_NOTIFICATION_END");
					long now = new Date().getTime();
					AppPreferences pref= AppPreferences.getInstance(this);
					pref.setTimeApp(this.appId,now);
				}else if(nextRequest.equals("PUSH_NOTIFICATION_TICKET_REQUEST")){
					flagS = true;
					showLoading(true);
					payload = "&users_id" + "=" + userInfo.getUserId();
					apiFile = "TICKET_REQUEST";
					transitionTo = "PUSH_NOTIFICATION_END";
					apiClient
							.sendRequest(apiFile,this,payload,transitionTo);
				}else if(nextRequest.equals("PUSH_NOTIFICATION_END")){
					flagS = false;
					showLoading(false);
					// The stored ids are tried in order news, coupon, ticket, and the first that
					// is not the string "null" is opened.
					pendingKey = AppPreferences.getInstance(appContext).getNewsId(appId);
					pendingCouponBadge = AppPreferences.getInstance(appContext).getCouponId(appId);
					pendingPayload = AppPreferences.getInstance(appContext).getTicketId(appId);
					// The ids are parsed with parseInt, so a non-numeric stored value throws and
					// ends in checkConnection.
					if(!pendingKey.equals("null")){
						openNews(Integer.parseInt(pendingKey));
					}else if(!pendingCouponBadge.equals("null")){
						moveToCouponDetail(Integer.parseInt(pendingCouponBadge));
					}else if(!pendingPayload.equals("null")){
						moveToTicketDetail(Integer.parseInt(pendingPayload));
					}
				}else if (nextRequest.equals("UPDATE_TIMELINE_LIST")) {
					// Reloads the timeline, then moves to the timeline detail screen once the
					// spinner is cleared.
					flagS = true;
					showLoading(true);
					payload = "&users_id" + "=" + userInfo.getUserId();
					apiFile = "TIMELINE_REQUEST";
					transitionTo = "UPDATE_TIMELINE_LIST_END";
					apiClient
							.sendRequest(apiFile,this,payload,transitionTo);
				}else if(nextRequest.equals("UPDATE_TIMELINE_LIST_END")){
					flagS = false;
					showLoading(false);
					onLog("RootActivity", "move_timeline_detail", null);
				}else if(nextRequest.equals("SEND_MAIL_ZUTTORIDE")){
                    // The mail body is built 1000 ms later on the calling thread's looper and sent
                    // with no follow-up step.
                    Handler handler = new Handler();
					Runnable mRunnable = new Runnable() {
                        @Override
                        public void run() {
							String mailPayload = "&mail_body" + "="
                                    + buildMailBody();
                            apiClient.sendRequest("SEND_MAIL_ZUTTORIDE", RootActivityImpl.this, mailPayload, null);
                        }
                    };
                    handler.postDelayed(mRunnable, 1000);
				}
				else if(nextRequest.equals("ZUTTORIDE_LOGIN")){
					// Sends the caller's login payload; the result is read from sharedPrefsHelper
					// at ZUTTORIDE_GET_INFO.
					flagS = true;
					showLoading(true);
					apiFile = "ZUTTORIDE_LOGIN";
					transitionTo="ZUTTORIDE_GET_INFO";
					payload = response;
					apiClient
							.sendRequest(apiFile,this,payload,transitionTo);
				}else if(nextRequest.equals("ZUTTORIDE_GET_INFO")){
					// Result "1" fetches member info using the token stored under prevScreen; "4"
					// shows the expired title and any other value the not-a-member title.
					if(sharedPrefsHelper.getResult().equals("1")) {
						payload = "&token" + "="
								+ AppPreferences.getInstance(appContext).getZuttorideToken(prevScreen) +
								"&mobile_number" + "=" +
								userInfo.getUserId();
						apiFile = "ZUTTORIDE_MEMBER_INFO";
						transitionTo = "ZUTTORIDE_LOGIN_END";
						apiClient
								.sendRequest(apiFile, this, payload, transitionTo);
					}else{
						String title;
						if(sharedPrefsHelper.getResult().equals("4")) {
							flagS = false;
							showLoading(false);
							title = resources.getString(R.string.dialog_member_zuttoride_expired);
						}else{
							flagS = false;
							showLoading(false);
							title = resources.getString(R.string.dialog_not_info_member_zuttoride);
						}
						showErrorDialog(title);
					}
				}else if(nextRequest.equals("ZUTTORIDE_LOGIN_END")){
					// In edit mode the flag is cleared, the calling thread sleeps 500 ms, and a
					// back-stack pop is posted to the main looper; otherwise the car list is
					// opened.
					flagS = false;
					showLoading(false);
					if(isEditMode) {
						isEditMode=false;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								fragmentManager.popBackStack();
							}
						});
					}else {
						onLog("RootActivity", "move_list_car", null);
					}
				}
				else if(nextRequest.equals("GET_ZUTTORIDE_MEMBER_INFO")){
					// Sends one member-info request per non-empty comma-separated entry, so "a,,b"
					// sends two requests, each with that entry's token.
					String[] ssArray = AppPreferences.getInstance(appContext).getArrayUser().split(",");
					for (int i = 0; i < ssArray.length; ++i) {
						if(!ssArray[i].equals("")) {
							String ssItem = ssArray[i];
							payload = "&token" + "=" + AppPreferences.getInstance(appContext).getZuttorideToken(ssItem) +
									"&mobile_number" + "=" +
									userInfo.getUserId();
							apiClient.sendRequest("ZUTTORIDE_MEMBER_INFO", this, payload, null);
						}
					}
				}

		} catch(Exception ex) {
			// Every exception from any branch is handled the same way: the chain's spinner is taken
			// down (flagS first, as showLoading keeps it while flagS is set), then the connection
			// is checked.
			flagS = false;
			showLoading(false);
			checkConnection();
		}
	}
    public static PurchaseResult dataLoader = new PurchaseResult();
    public static BeaconDataList beaconResponse = new BeaconDataList();
    public static TicketList accountHelper = new TicketList();
    public static MemberInfoList cardList = new MemberInfoList();
    public static String colorText;
    public static String bgColorMenu;
    public static String appFilesPath;
    private File cacheDir2;

    private String appVersion3;
    private String cachedVersion;
    private String cachedThemeVersion;
    private String cachedMenuVersion;

    private float appsVersionNumber;
    private float cachedVersionNumber;
    private float cachedThemeVersionNumber;
    private float cachedMenuVersionNumber;
    public jp.gartador.copro.fragment.roadservice.WebFragment a2wFragment;

    public String gmoEnv;
    public int requestCodeCamera;
    public boolean canCommit;

    public boolean tapped;

    /**
     * レスポンス受信時に呼ばれるコールバックメソッド
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onResponse(String type, String response, String tag) {
        QRCodeResultFragment qrcodeFragment = null;
        try {
            new ResponseParser().parse(response);
            if (response == null) {
                flagS = false;
                this.showLoading(false);
                String title = resources.getString(R.string.dialog_confirm_title);
                String txtConfirm = resources.getString(R.string.dialog_error_mes);
                String closeString = resources.getString(R.string.dialog_button_close);
                new AlertDialog.Builder(this).setTitle(title).setMessage(txtConfirm)
                        .setPositiveButton(closeString, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }
                        ).show().setCancelable(false);
                return;
            } else {
                errorResponse.reset();
                errorResponse.parse(response);
                FrameLayout layout = (FrameLayout) findViewById(R.id.cution_frame);
                if (errorResponse.isMaintenance()) {
                    flagS = false;
                    this.showLoading(false);
                    TextView txtView = (TextView) findViewById(R.id.cution_text);
                    if (errorResponse.getMaintenanceText() != null && !errorResponse.getMaintenanceText().isEmpty()) {
                        txtView.setText(errorResponse.getMaintenanceText());
                    }
                    layout.setVisibility(View.VISIBLE);
                    return;
                } else {
                    if (layout.getVisibility() != View.INVISIBLE) {
                        layout.setVisibility(View.INVISIBLE);
                    }
                    if (type.equals("GET_LANGUAGE")) {
                        languageResponse.clear();
                        languageResponse.parse(response);
                        if (languageResponse.getLanguages().size() > 1) {
                            showLanguageDialog();
                        } else {
                            language = (String) languageResponse.getLanguages().get(0);
                            applyLocale(language);
                        }
                    } else if (type.equals("RETRY_DOWNLOAD")) {
                        try {
                            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                            StringReader stringReader = new StringReader(response);
                            Document document = documentBuilder.parse(new InputSource(stringReader));
                            document.getDocumentElement().normalize();
                            rootNodes = document.getElementsByTagName("root");

                            for (int i = 0; i < rootNodes.getLength(); i++) {
                                Node rootNode = rootNodes.item(i);

                                if (rootNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element rootElement = (Element) rootNode;
                                    AppPreferences.getInstance(this).setRetryMessage(appId, getXmlText("retry_message", rootElement));
                                    AppPreferences.getInstance(this).setNumberRetry(appId, Integer.parseInt(getXmlText("retry_num", rootElement)));
                                }
                            }

                            downloadStarted = true;

                            String params = "apps_id=" + appId + "&device_type=android&device_resolution=" + deviceResolution;
                            apiClient.sendRequest("GET_VERSION_UPDATE", this, params, "GET_VERSION_UPDATE");

                        } catch (SAXException | ParserConfigurationException e) {
                            // 解析できない応答は共通の終了処理へ進む
                        } catch (Exception e) {
                            AppPreferences.getInstance(this).setNumberRetry(appId, 3);
                            AppPreferences.getInstance(this).setRetryMessage(appId, "通信電波の良い場所で再度お試し下さい");

                            String params = "apps_id=" + appId + "&device_type=android&device_resolution=" + deviceResolution;
                            apiClient.sendRequest("GET_VERSION_UPDATE", this, params, "GET_VERSION_UPDATE");
                        }

                    } else if (type.equals("GET_VERSION_UPDATE")) {
                        try {
                            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                            StringReader stringReader = new StringReader(response);
                            Document document = documentBuilder.parse(new InputSource(stringReader));
                            document.getDocumentElement().normalize();
                            rootNodes = document.getElementsByTagName("root");

                            for (int i = 0; i < rootNodes.getLength(); i++) {
                                Node rootNode = rootNodes.item(i);
                                if (rootNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element rootElement = (Element) rootNode;
                                    AppPreferences.getInstance(this).setVersionServer(appId, getXmlText("version", rootElement));
                                    AppPreferences.getInstance(this).setVersionThemeServer(appId, getXmlText("theme_version", rootElement));
                                }
                            }
                            apiClient.sendRequest("GET_TEMPLATE_ID", this, null, "GET_TEMPLATE_ID");
                        } catch (Exception e) {
                            // 失敗時は共通の終了処理へ進む
                        }
                    } else if (type.equals("GET_TEMPLATE_ID")) {
                        try {
                            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                            StringReader stringReader = new StringReader(response);
                            Document document = documentBuilder.parse(new InputSource(stringReader));
                            document.getDocumentElement().normalize();
                            rootNodes = document.getElementsByTagName("root");

                            for (int i = 0; i < rootNodes.getLength(); i++) {
                                Node rootNode = rootNodes.item(i);

                                if (rootNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element rootElement = (Element) rootNode;
                                    fileDirPath = getXmlText("theme_id", rootElement);
                                    colorText = getXmlText("color_text", rootElement);
                                    bgColorMenu = getXmlText("bg_color_menu", rootElement);
                                    appFilesPath = getXmlText("bg_opacity_menu", rootElement);
                                }
                            }

                            if (!fileDirPath.equals(AppPreferences.getInstance(this).getThemeId(appId))) {
                                AppPreferences.getInstance(this).setFinishDownload(appId, false);

                                AppPreferences.getInstance(this).setVersionApp(appId, "1.0");
                                AppPreferences.getInstance(this).setVersionThemeApp(appId, "1.0");

                                AppPreferences.getInstance(this).setDownloadSuccess(appId, false);

                                if (themeDir.exists())
                                    deleteRecursively(themeDir);

                                if (!AppPreferences.getInstance(this).isRemoveFolder(appId) && themeDir.exists()) {
                                    deleteRecursively(themeDir);
                                }
                            }

                            appVersion3 = AppPreferences.getInstance(appContext).getVersionApp(appId);
                            cachedVersion = AppPreferences.getInstance(appContext).getVersionServer(appId);
                            cachedThemeVersion = AppPreferences.getInstance(appContext).getVersionThemeApp(appId);
                            cachedMenuVersion = AppPreferences.getInstance(appContext).getVersionThemeServer(appId);

                            appsVersionNumber = Float.parseFloat(appVersion3);
                            cachedVersionNumber = Float.parseFloat(cachedVersion);
                            cachedThemeVersionNumber = Float.parseFloat(cachedThemeVersion);
                            cachedMenuVersionNumber = Float.parseFloat(cachedMenuVersion);

                            if (!themeDir.exists())
                                AppPreferences.getInstance(this).setFinishDownload(appId, false);

                            if (!dataDir.exists() && !commonDir.exists()) {
                                AppPreferences.getInstance(this).setFinishDownload(appId, false);
                            }

                            if (!imageDir.exists() && !commonLangDir.exists()) {
                                AppPreferences.getInstance(this).setFinishDownload(appId, false);
                            }

                            // 「data」フォルダ内の適切な処理を選定
                            if (!AppPreferences.getInstance(this).isFinishDownload(appId)) {

                                commonUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getDownloadLanguage()
                                        + "device_type/android/device_resolution/" + deviceResolution + "/apps_id/" + appId
                                        + "/language/" + language;

                                apiHost = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getDownloadCommon()
                                        + "device_type/android/device_resolution/" + deviceResolution + "/apps_id/" + appId;

                                if (!themeDir.exists()) {

                                    AppPreferences.getInstance(this).setVersionApp(appId, "1.0");

                                    themeDir.mkdirs();

                                    cacheDir2.mkdir();

                                    File exNomedia = new File(cacheDir + "/.nomedia");
                                    if (!exNomedia.exists()) {
                                        try {
                                            exNomedia.createNewFile();
                                        } catch (IOException e) {
                                        }
                                    }

                                    AppPreferences.getInstance(this).setRemoveFolder(appId, true);
                                    AppPreferences.getInstance(this).setLanguage(appId, language);
                                }

                                if (!dataDir.exists() && !commonDir.exists()) {

                                    CommonDownloadTask at = new CommonDownloadTask();
                                    at.execute(new String[]{apiHost});

                                }

                                if (cachedVersionNumber > appsVersionNumber || cachedMenuVersionNumber > cachedThemeVersionNumber) {
                                    apiVersion = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getDownloadTemplateUpdate()
                                            + "apps_id/" + appId + "/device_type/android/device_resolution/"
                                            + deviceResolution + "/apps_version/" + appVersion3 + "/language/" + language;

                                    themeUpdateUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getDownloadTemplateUpdate()
                                            + "apps_id/" + appId + "/device_type/android/device_resolution/"
                                            + deviceResolution + "/apps_version/" + appVersion3
                                            + "/theme_version/" + cachedThemeVersion
                                            + "/language/" + language;
                                }

                                if (themeDir.exists() && imageDir.exists() && commonLangDir.exists() && AppPreferences.getInstance(this).isFinishDownload(appId)) {
                                    logEvent("BASE_THEMA_REQUEST_START", null);
                                }
                            } else {
                                if (cachedVersionNumber > appsVersionNumber || cachedMenuVersionNumber > cachedThemeVersionNumber) {
                                    apiVersion = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getDownloadTemplateUpdate()
                                            + "apps_id/" + appId + "/device_type/android/device_resolution/"
                                            + deviceResolution + "/apps_version/" + appVersion3 + "/language/" + language;

                                    themeUpdateUrl = AppConfig.getInstance().getBaseUrl() + AppConfig.getInstance().getDownloadTemplateUpdate()
                                            + "apps_id/" + appId + "/device_type/android/device_resolution/"
                                            + deviceResolution + "/apps_version/" + appVersion3
                                            + "/theme_version/" + cachedThemeVersion
                                            + "/language/" + language;
                                }
                                if (cachedMenuVersionNumber > cachedThemeVersionNumber) {
                                    ThemeUpdateDownloadTask tt = new ThemeUpdateDownloadTask();
                                    tt.execute(new String[]{themeUpdateUrl});
                                } else if (cachedVersionNumber > appsVersionNumber) {
                                    TemplateUpdateDownloadTask at = new TemplateUpdateDownloadTask();
                                    at.execute(new String[]{apiVersion});
                                } else {
                                    fragmentManager.getFragments();
                                    logEvent("BASE_THEMA_REQUEST_START", null);
                                }
                            }
                        } catch (Exception e) {
                            // 失敗時は共通の終了処理へ進む
                        }
                    } else if (type.equals("BASE_REQUEST")) {
                        baseResponse.clear();
                        baseResponse.parse(response);
                    } else if (type.equals("APPS_REQUEST")) {
                        appConfig.clearLists();
                        appConfig.parse(response);
                        appConfig.sortTopImages();

                        accessMode = appConfig.isFavoriteShopFlag();

                        AppPreferences.getInstance(appContext).setVersionThemeApp(appId, cachedMenuVersion);
                        AppPreferences.getInstance(appContext).setLanguage(appId, language);
                        AppPreferences.getInstance(appContext).setVersionApp(appId, cachedVersion);

                        if (gmoCheckin) {
                            appConfig.addCheckInImage(this);
                        }

                        String category = baseResponse.getThemeName(appConfig.getThemeId());
                        String item = baseResponse.getButtonName(appConfig.getButtonId1());
                        String subItem = baseResponse.getButtonName(appConfig.getButtonId2());
                        String label = appConfig.isPaymentOn() ? "Payment" : subItem;
                        apiRequestHelper.sendEvent(this, category, item, label, 0L);

                        menuStateHolder.clearValues();
                        menuStateHolder.parse(response);
                        pushNotifier.clearCategories();
                        pushNotifier.parse(response);

                        paymentRegistrar.clearShops();
                        paymentRegistrar.parse(response);
                        paymentRegistrar.commitLastShop();
                        paymentRegistrar.reverseShops();

                        if (AppConfig.getInstance().getContainerAppId().equals(appId)) {
                            AppPreferences.getInstance(appContext).setImageOmise(paymentRegistrar.getImageId());
                        }

                        appsCouponResponse.clearShops();
                        appsCouponResponse.parse(response);
                        appConfig.applyShopInfo(appsCouponResponse);
                        couponData.clearAll();
                        couponData.parse(response);
                        couponData.filterCoupons();
                    } else if (type.equals("APPS_REQUEST_COUPON")) {
                        couponData.clearAll();
                        couponData.parse(response);
                        couponData.filterCoupons();
                    } else if (type.equals("LIST_SHOP_CODE")) {
                        shopCodeResponse.clearApps();
                        shopCodeResponse.parse(response);
                    } else if (type.equals("LOAD_MORE_APP")) {
                        shopCodeResponse.parse(response);
                    } else if (type.equals("USER_REGIST")) {
                        userInfo.reset();
                        userInfo.parse(response);
                    } else if (type.equals("USER_REQUEST")) {
                        if ("INVITE_USER_INFO_REQUEST".equals(tag)) {
                            inviteUserInfo.parse(response);
                        } else {
                            userInfo.reset();
                            userInfo.parse(response);
                            String regId = FirebaseInstanceId.getInstance().getToken();

                            userInfo.setMemo(regId);
                            String params = "id=" + userInfo.getUserId()
                                    + "&push_device_id_fcm=" + userInfo.getMemo()
                                    + "&device_type=android";

                            this.apiClient.sendRequest("USER_UPDATE_REQUEST", this, params, null);
                        }
                    } else if (type.equals("CHECK_DEVICE_REQUEST") || type.equals("USER_CHECK_REQUEST") || type.equals("USER_UPDATE_REQUEST")
                            || type.equals("IMAGE_REGIST") || type.equals("IMAGE_REQUEST")) {
                    } else if (type.equals("STAMP_REQUEST")) {
                        menuStateHolder.clear();
                        menuStateHolder.parse(response);
                        menuStateHolder.computeCapacity(userInfo.getStampRank());
                        String params = "users_id=" + userInfo.getUserId();
                        this.apiClient.sendRequest("STAMP_QUANTITY", this, params, null);
                    } else if (type.equals("STAMP_QUANTITY")) {
                        dataLoader.parse(response);

                        if (this.canCommit) {
                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                public void run() {
                                    canCommit = false;
                                    flagS = false;
                                    stampFragment = new StampFragment();
                                    stampFragment.setRootActivity(RootActivityImpl.this);
                                    showFragment(stampFragment, "fragment_stamp");
                                }
                            });
                        }
                    } else if (type.equals("STAMP_COUPON_REQUEST")) {
                        couponInfo.reset();
                        couponInfo.parse(response);
                        menuStateHolder.clear();
                        menuStateHolder.parse(response);
                        if (couponInfo.getRankedUp()) {
                            userInfo.setStampRank(couponInfo.getStampRank());
                            menuStateHolder.computeCapacity(userInfo.getStampRank());
                        }

                    } else if (type.equals("RESERVE_REQUEST")) {
                        beaconScanner.clearReservations();
                        beaconScanner.parse(response);
                        beaconScanner.removeDuplicates();
                        beaconScanner.sortByTime();
                        openReceiveActivity();

                    } else if (type.equals("RESERVE_ADD_REQUEST")) {
                    } else if (type.equals("TIMELINE_REQUEST")) {
                        requestParams.clearItems();
                        requestParams.parse(response);
                        if (requestParams.getItems().size() > 0) {
                            TimeLineList.TimeLineItem firstItem = (TimeLineList.TimeLineItem) requestParams.getItems().get(0);
                            if (firstItem.getAuthor().equals("user")) {
                                String jsonValue = String.valueOf(firstItem.getId());
                                sendJsonRequest("timeline", jsonValue);
                            }
                        }
                        requestParams.removeHidden();
                        requestParams.prepareItems();

                        if (this.canCommit) {
                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                public void run() {
                                    canCommit = false;
                                    flagS = false;
                                    showFragment(historyFragment, "fragment_history");
                                }
                            });
                        }
                    } else if (type.equals("TIMELINE_ADD_REQUEST")) {
                    } else if (type.equals("NEWS_REQUEST")) {
                        String mainText;
                        String[] extraText = new String[4];
                        mainText = getResources().getString(R.string.attribute_not_selected);
                        if (!userInfo.getGender().isEmpty() && !userInfo.getGender().equals("")) {
                            extraText[0] = userInfo.getGender();
                        } else {
                            extraText[0] = mainText;
                        }

                        if (!userInfo.getAge().isEmpty() && !userInfo.getAge().equals("")) {
                            extraText[1] = userInfo.getAge();
                        } else {
                            extraText[1] = mainText;
                        }

                        if (!userInfo.getPropertyParam1().isEmpty() && !userInfo.getPropertyParam1().equals("")) {
                            extraText[2] = userInfo.getPropertyParam1();
                        } else {
                            extraText[2] = mainText;
                        }

                        if (!userInfo.getPropertyParam2().isEmpty() && !userInfo.getPropertyParam2().equals("")) {
                            extraText[3] = userInfo.getPropertyParam2();
                        } else {
                            extraText[3] = mainText;
                        }

                        assetDownloader.clearAll();
                        assetDownloader.parse(response);
                        assetDownloader.computeDates();
                        assetDownloader.filterNews(extraText);
                        assetDownloader.moveFavorites();
                        assetDownloader.sortNews();
                        if (this.canCommit) {
                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                public void run() {
                                    canCommit = false;
                                    flagS = false;
                                    showFragment(newsFragment, "fragment_news");
                                }
                            });
                        }
                    } else if (type.equals("NEWS_READ_REQUEST")) {
                    } else if (type.equals("FAVORITE_REQUEST")) {
                        favoriteResponse.clear();
                        favoriteResponse.parse(response);
                    } else if (type.equals("BEACON_REQUEST")) {
                        if (Build.VERSION.SDK_INT >= 18) {
                            beaconResponse.clear();
                            beaconResponse.parse(response);
                            beaconResponse.rebuildBeaconFile(this);
                            BeaconStore.loadData(this);
                            initBeacon();
                        }
                    } else if (type.equals("BEACON_AD_REQUEST")) {
                        beaconAdResponse.clear();
                        beaconAdResponse.parse(response);
                    } else if (type.equals("MENU_REQUEST")) {
                        cookieHelper.reset();
                        cookieHelper.parse(response);
                        cookieHelper.sortRoots();
                    } else if (type.equals("COUPON_REQUEST")) {

                        couponData.clearAll();
                        couponData.parse(response);
                        couponData.removeDuplicateMasters();
                        couponData.removeDuplicateCoupons();
                        couponData.removeUsedAndExpired();
                        couponData.sortCoupons();

                        if (this.canCommit) {
                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                public void run() {
                                    canCommit = false;
                                    flagS = false;
                                    showFragment(couponFragment, "fragment_coupon");
                                }
                            });
                        }
                    } else if (type.equals("COUPON_ADD_REQUEST") ||
                            type.equals("COUPON_USE_REQUEST") ||
                            type.equals("COUPON_SCRATCH_REQUEST")) {

                    } else if (type.equals("GET_POINT")) {
                        pointResponse.clearEntries();
                        pointResponse.parse(response);
                        if (pointResponse.getAuthToken() != null) {
                            AppPreferences.getInstance(appContext).setAuthToken(appId, pointResponse.getAuthToken());
                        }
                    } else if (type.equals("QRCODE_STAMP_REQUEST")) {
                        qrcodeFragment = new QRCodeResultFragment(this);
                        qrcodeFragment.parse(response);
                        appConfig.updateQrStamp(qrcodeFragment.getStamp());
                    } else if (type.equals("TICKET_REQUEST")) {
                        accountHelper.clearTickets();
                        accountHelper.parse(response);
                        accountHelper.removeExpired();
                        accountHelper.markExpired();
                        accountHelper.countNewTickets();
                        accountHelper.sortTickets();

                        accountHelper.sortTickets();
                        if (this.canCommit) {
                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                public void run() {
                                    canCommit = false;
                                    flagS = false;
                                    showFragment(ticketListFragment, "fragment_ticket_list");
                                }
                            });
                        }
                    } else if (type.equals("FUTUREPAY_REGIST")) {
                        userInfo.parse(response);
                    } else if (type.equals("ZUTTORIDE_LOGIN")) {
                        sharedPrefsHelper.parse(response);
                        if (sharedPrefsHelper.getToken() != null && !sharedPrefsHelper.getToken().equals("")
                                && sharedPrefsHelper.getResult().equals("1")) {
                            AppPreferences.getInstance(appContext).setZuttorideToken(prevScreen, sharedPrefsHelper.getToken());
                            String userArr = AppPreferences.getInstance(appContext).getArrayUser();
                            if (userArr.equals("")) {
                                AppPreferences.getInstance(appContext).setArrayUser(prevScreen);
                            } else {
                                AppPreferences.getInstance(appContext).setArrayUser(userArr + "," + prevScreen);
                            }
                        }
                    } else if (type.equals("ZUTTORIDE_MEMBER_INFO")) {
                        cardList.parse(response);
                        cardList.computeExpirationDates();
                        cardList.sortByExpiration();
                    } else if (type.equals("GET_ZUTTORIDE_MEMBER_INFO")) {
                        cardList.parse(response);
                        cardList.computeExpirationDates();
                        cardList.sortByExpiration();
                    }
                }
            }
        } catch (IOException e) {
            flagS = false;
            this.showLoading(false);
            showAlertDialog(resources.getString(R.string.dialog_confirm_title),
                    resources.getString(R.string.dialog_error_mes),
                    resources.getString(R.string.dialog_button_close));
            return;
        } catch (XmlPullParserException e) {
            showAlertDialog(resources.getString(R.string.dialog_confirm_title),
                    resources.getString(R.string.dialog_error_mes),
                    resources.getString(R.string.dialog_button_close));
            return;
        }
        this.showLoading(false);
        if (tag == null) {
            handleRequest("", response, qrcodeFragment);
        } else {
            handleRequest(tag, response, qrcodeFragment);
        }
    }

    /*
     * Runs the app's main activity, which swaps fragments in response to navigation button events.
     * onEvent does the routing. It reads the button's move target, creates or reuses the matching
     * fragment kept in a field, and fills one shared Bundle. It then shows or replaces that fragment,
     * opens a URL, or fires an external intent. Targets that need server data first set canCommit and
     * flagS, show a loading indicator and send a named request through apiClient, with this activity
     * as callback. Two nested web clients read a PIN from a loaded page, and an AsyncTask extracts
     * common.zip before a template unzip task runs.
     */
    public static boolean callQueueDone;
    public jp.gartador.copro.fragment.mylist.OmiseSearchFragment appSearchWagamachiFragment;
    public jp.gartador.copro.fragment.roadservice.LoadServiceFragment aboutFragment;
    public jp.gartador.copro.fragment.roadservice.MemberLoginFragment zuttorideLoginFragment;
    public boolean appInstalled;
    private jp.gartador.copro.fragment.roadservice.LoadServiceFragment roadServiceFragment;
    public boolean isPaused2;
    /**
     * Chooses which of the two A2W URL resources MOVE_A2W loads.
     */
    public boolean use976Urls;

   /**
    * Asks before clearing a shop's user data. On confirm, it clears the data for appInfo's shop
    * code and id, then reloads whichever list view is active.
    */
   public void showConfirmDialog(String title, String message, String buttonLabel, String cancelLabel, final ShopAppInfoList appInfo) {
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message).setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        clearUserData(appInfo.getShopCode(), String.valueOf(appInfo.getId()));
                        // The shop list takes precedence when both flags are set; with neither
                        // set, nothing is reloaded.
                        if(hasShopListView){
                            myListShopFragment.reloadShops();
                        } else if(hasWagamachiView){
                            detailFragment.reloadItems();
                        }
                    }
                }).setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
        // Applied after show, so back-press and outside touches cannot close the dialog; only its
        // two buttons do.
        dialog.setCancelable(false);
        // The message view exists only after show has built the dialog, which is why it is centred
        // here and not in the builder.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
    }

    /**
     * Each branch does one of three things: it prepares nextFragment for the shared tail, sends a
     * request and leaves nextFragment null, or acts directly and returns. shouldNavigateToFooter
     * and shouldNavigateToFragment act as gates keyed by a fragment tag; a false result leaves
     * nothing to show. The tail shows or replaces nextFragment, opens a URL for web-type targets,
     * starts a browser for MOVE_OPENWEB, or else calls clearPending.
     */
    @Override
    public void onEvent(String url, NavigationButton directButton) {
        AbstractCommonFragment nextFragment = null;
        boolean useReplace = false;
        if (this.adShowing) {
            return;
        }
        this.adShowing = true;
        // The timeline edit fragment reference is dropped on every navigation that gets past the
        // guard.
        if (this.timelineFragment != null) {
            this.timelineFragment = null;
        }
        // This one bundle collects arguments in every branch and is attached to nextFragment at
        // the end. Keys written before the tail reach whichever fragment is shown.
        final Bundle arguments = new Bundle();
        // Every target starts with the button's left and right navigation types. MOVE_AD and
        // MOVE_SHOPNEWS may overwrite both with -1.
        arguments.putInt("LEFT_NAVIGATION", directButton.leftButtonType.getValue());
        arguments.putInt("RIGHT_NAVIGATION", directButton.rightButtonType.getValue());
        CategoryFragment categoryFragment;
        if (directButton.moveTarget == MoveTarget.MOVE_HOME) {
            // popBackStack with flag 0 pops everything above the top entry but keeps that entry.
            // If the gate refuses, the home screen reloads in place.
            if (shouldNavigateToFooter(directButton, "fragment_top")) {
                clearPending();
                getSupportFragmentManager().popBackStack("fragment_top", 0);
            } else {
                this.splashFragment.reloadHome();
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_MEMBER) {
            if (shouldNavigateToFooter(directButton, "fragment_member")) {
               // The member fragment is kept between calls, so repeated taps reuse the same
               // instance.
               if (this.memberFragment == null) {
                    this.memberFragment = new MemberCardFragment2();
                    this.memberFragment.setCallback(this);
                }
                arguments.putInt("MEMBER_ID", 1);
                nextFragment = this.memberFragment;

             }
        } else if (directButton.moveTarget == MoveTarget.MOVE_STAMP) {
            if (shouldNavigateToFooter(directButton, "fragment_stamp")) {
                if (this.stampFragment == null) {
                    this.stampFragment = new StampFragment();
                    this.stampFragment.setCallback(this);
                }
                // nextFragment stays null on this path, so the tail ends in clearPending. The
                // stamp fragment is only prepared here, and the request is sent with this activity
                // as callback.
                canCommit = true;
                flagS = true;
                showLoading(true);
                this.apiClient.sendRequest("STAMP_REQUEST", this, "users_id=" + userInfo.getUserId(), null);
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_HISTORY) {
            if (shouldNavigateToFooter(directButton, "fragment_history")) {
                if (this.historyFragment == null) {
                    this.historyFragment = new HistoryFragment();
                    this.historyFragment.setCallback(this);
                }
                canCommit = true;
                flagS = true;
                showLoading(true);
                this.apiClient.sendRequest("TIMELINE_REQUEST", this, "users_id=" + userInfo.getUserId(), null);
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_NEWS) {
            if (shouldNavigateToFooter(directButton, "fragment_news")) {
                if (this.newsFragment == null) {
                    this.newsFragment = new NewsFragment2();
                    this.newsFragment.setCallback(this);
                }
                canCommit = true;
                flagS = true;

                showLoading(true);
                getResources();

                // Unlike the stamp and timeline requests, the news request also carries apps_id.
                this.apiClient.sendRequest("NEWS_REQUEST", this, "apps_id=" + this.appId + "&users_id=" + userInfo.getUserId(), null);
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_WEB) {
            // Here MOVE_WEB only dismisses the splash, and only when an ad dialog exists. The tail
            // then opens the target URL through openUrlOrFragment.
            if (shouldNavigateToFragment(directButton, "fragment_web") && this.adDialogFragment != null) {
                dismissSplash();
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_FRIENDS) {
            if (shouldNavigateToFooter(directButton, "fragment_introduce")) {
                if (this.introduceFragment == null) {
                    this.introduceFragment = new IntroduceFragment();
                    this.introduceFragment.setCallback(this);
                }
                nextFragment = this.introduceFragment;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_COUPON) {
            if (shouldNavigateToFooter(directButton, "fragment_coupon")) {
                if (this.couponFragment == null) {
                    this.couponFragment = new CouponListFragment();
                    this.couponFragment.setCallback(this);
                }
                canCommit = true;
                flagS = true;
                showLoading(true);
                // The coupon request sends no parameter string and names a second response key
                // instead.
                this.apiClient.sendRequest("APPS_REQUEST_COUPON", this, null, "COUPON_REQUEST_IN_APP");
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_ACCESS) {
            if (shouldNavigateToFooter(directButton, "fragment_access")) {
                // The access and settings screens go through replaceFragment, because useReplace
                // is set, rather than through showFragment.
                arguments.putInt("INFO_ID", -1);
                AccessFragment accessFragment = new AccessFragment();
                nextFragment = accessFragment;
                accessFragment.setCallback(this);
                useReplace = true;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_MENU) {
            // The menu gate is keyed by the passed url instead of a fixed fragment tag.
            if (shouldNavigateToFooter(directButton, url)) {
                MenuCategoryFragment menuCategoryFragment = new MenuCategoryFragment();
               nextFragment = menuCategoryFragment;
                menuCategoryFragment.setCallback(this);
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_SETTING) {
            if (shouldNavigateToFooter(directButton, "fragment_setting")) {
                this.settingFragment = new SettingFragment();
                this.settingFragment.setCallback(this);
                nextFragment = this.settingFragment;
                useReplace = true;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_MAIL) {
            // Builds an email intent addressed to the button target, then returns before the tail,
            // so nothing is shown or cleared.
            Intent mailIntent = new Intent();
            mailIntent.setAction("android.intent.action.SEND");
            mailIntent.setType("message/rfc822");
            mailIntent.putExtra("android.intent.extra.EMAIL", new String[]{directButton.target});
            startActivity(mailIntent);
            return;
        } else if (directButton.moveTarget == MoveTarget.MOVE_TEL) {
            // Records whether the call permission is still missing at the moment the call
            // confirmation is shown.
            this.callDialogShowing = !hasPermissions(this, new String[]{"android.permission.CALL_PHONE"});
            showCallConfirm(directButton.target);
            return;
        } else if (directButton.moveTarget == MoveTarget.MOVE_POINT) {
            // A non-empty stored auth token for this app leads to a point request; an empty one
            // shows the point fragment instead. getAuthToken must not return null here, since
            // equals is called on its result.
            if(!AppPreferences.getInstance(appContext).getAuthToken(this.appId).equals("")) {
                if(pointDetailFragment == null){
                    pointDetailFragment = new PointDetailFragment();
                    pointDetailFragment.setCallback(this);
                }
                showLoading(true);

                this.apiClient.sendRequest("GET_POINT", this, "&users_id=" + userInfo.getUserId(), "GET_POINT_RESULT");
            } else {
                if (shouldNavigateToFooter(directButton, "fragment point")) {
                    if (pointFragment == null) {
                        pointFragment = new PointFragment();
                        pointFragment.setCallback(this);
                    }
                    nextFragment = pointFragment;
                }
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_SEARCH) {
            if (shouldNavigateToFooter(directButton, "fragment_category")) {
                // A fresh Bundle has no shop_id, so getInt returns 0 and 0 is stored.
                arguments.putInt("shop_id", arguments.getInt("shop_id"));
                arguments.putBoolean("memberToShop", false);
                categoryFragment= new CategoryFragment();
                nextFragment = categoryFragment;
                nextFragment.setArguments(arguments);
                categoryFragment.setCallback(this);
                useReplace = true;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_TICKET) {
            if (shouldNavigateToFooter(directButton, "fragment_ticket_list")) {
                // The ticket list is recreated on every call, unlike the cached stamp and history
                // fragments.
                this.ticketListFragment = new jp.gartador.copro.fragment.ticket.TicketListFragment();
                this.ticketListFragment.setCallback(this);
                canCommit = true;
                flagS = true;
                showLoading(true);
                this.apiClient.sendRequest("TICKET_REQUEST", this, "users_id=" + userInfo.getUserId(), null);
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_FUTUREPAY) {
            if (shouldNavigateToFooter(directButton, "fragment_futurepay_detail")) {
                // The screen depends on how much of the profile is filled in. A missing name or
                // birthday goes to registration. Name and birthday without a card number go to the
                // FuturePay top screen, and all three go to the detail screen. Example: name set,
                // birthday empty → RegistrationFragment2.
                if ((userInfo.getUserName() != null) && (userInfo.getUserName().length() != 0)) {
                    if ((userInfo.getBirthday() != null) && (userInfo.getBirthday().length() != 0)) {
                        if ((userInfo.getFuturePayCardNumber() != null) && (userInfo.getFuturePayCardNumber().length() != 0)) {
                            jp.gartador.copro.fragment.futurepay.FuturepayDetailFragment futurepayDetailFragment = new jp.gartador.copro.fragment.futurepay.FuturepayDetailFragment();
                            nextFragment = futurepayDetailFragment;
                            futurepayDetailFragment.setCallback(this);
                        } else {
                            jp.gartador.copro.fragment.futurepay.FuturePayTopFragment futurePayTopFragment = new jp.gartador.copro.fragment.futurepay.FuturePayTopFragment();
                            nextFragment = futurePayTopFragment;
                            futurePayTopFragment.setCallback(this);
                            // Tells the top screen whether the related app is installed.
                            arguments.putBoolean("INSTALL", this.appInstalled);
                        }
                    } else {
                        if (this.futurePayFragment == null) {
                            this.futurePayFragment = new jp.gartador.copro.fragment.registration.RegistrationFragment2();
                            this.futurePayFragment.setCallback(this);
                        }
                        nextFragment = this.futurePayFragment;
                    }
                } else {
                    if (this.futurePayFragment == null) {
                        this.futurePayFragment = new jp.gartador.copro.fragment.registration.RegistrationFragment2();
                        this.futurePayFragment.setCallback(this);
                    }
                    nextFragment = this.futurePayFragment;
                }
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_OPENAPP) {
            // The target must contain a colon. The part before it is the package name, and both
            // parts are passed to isAppInstalled.
            String[] openApp = directButton.target.split(":");
            if (isAppInstalled(openApp[0], openApp[1])) {
                try {
                    // Any exception thrown while launching is caught and ignored.
                    startActivity(getPackageManager().getLaunchIntentForPackage(openApp[0]));
                } catch (Exception e) {
                }
            } else {
                // When the app is not installed, the Google Play page for that package is opened
                // in a viewer.
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + openApp[0])));
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_DRAWER) {
            // Toggles the left drawer and returns after clearPending, skipping the tail.
            if (this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                this.drawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                this.drawerLayout.openDrawer(Gravity.LEFT);
            }
            clearPending();
            return;
        } else if (directButton.moveTarget == MoveTarget.MOVE_WEB_SELECTED) {
            if (shouldNavigateToFooter(directButton, "fragment_choice")) {
                ShopChoiceFragment shopChoiceFragment = new ShopChoiceFragment();
                nextFragment = shopChoiceFragment;
                shopChoiceFragment.setCallback(this);
                // The same choice fragment serves both web and access selection; CHOICE_ID 1 means
                // web and 2 means access.
                arguments.putInt("CHOICE_ID", 1);
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_ACCESS_SELECTED) {
            if (shouldNavigateToFooter(directButton, "fragment_choice")) {
                ShopChoiceFragment shopChoiceFragment = new ShopChoiceFragment();
                nextFragment = shopChoiceFragment;
                shopChoiceFragment.setCallback(this);
                arguments.putInt("CHOICE_ID", 2);
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_MEACA) {
            if (shouldNavigateToFooter(directButton, "fragment_member_card")) {
                this.memberCardFragment = new MemberCardFragment();
                this.memberCardFragment.setCallback(this);
                nextFragment = memberCardFragment;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_A2W) {
            if (shouldNavigateToFooter(directButton, url)) {
                if (use976Urls){
                    arguments.putString("MOVE_URL", this.resources.getString(R.string.a2w_url_976));
                } else {
                    arguments.putString("MOVE_URL", this.resources.getString(R.string.zuttoride_a2w_url));
                }
                this.webFragment = new jp.gartador.copro.fragment.WebFragment();
                this.webFragment.setArguments(arguments);
                this.webFragment.setCallback(this);
                nextFragment = this.webFragment;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_M2W) {
            if (shouldNavigateToFooter(directButton, url)) {
                arguments.putString("MOVE_URL", this.resources.getString(R.string.zuttoride_m2w_url));
                this.webFragment = new jp.gartador.copro.fragment.WebFragment();
                this.webFragment.setArguments(arguments);
                this.webFragment.setCallback(this);
                nextFragment = this.webFragment;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_M1M) {
            if (shouldNavigateToFooter(directButton, url)) {
                this.roadServiceFragment = new jp.gartador.copro.fragment.roadservice.LoadServiceFragment();
                this.roadServiceFragment.setCallback(this);
                nextFragment = this.roadServiceFragment;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_M2M) {
            if (shouldNavigateToFooter(directButton, url)) {
                cardList.clear();
                // Stored user ids come as one comma-separated string. For an empty string, split
                // returns one empty element, not an empty array. So the else branch runs only when
                // the string holds nothing but commas.
                final String[] token = AppPreferences.getInstance(appContext).getArrayUser().split(",");
                String zutToken;
                if (token.length != 0) {
                    for (int i = 0; i < token.length; i++) {
                        zutToken = AppPreferences.getInstance(appContext).getZuttorideToken(token[i]);
                        // An id with no stored token opens the login screen; an id with a token
                        // sends a member info request. With several ids, both can happen in one
                        // pass.
                        if (zutToken.equals("")) {
                            isCollapsed = false;
                            isEditMode = false;
                            arguments.putBoolean("ICON_MENU", true);
                            this.zuttorideLoginFragment = new jp.gartador.copro.fragment.roadservice.MemberLoginFragment();
                            this.zuttorideLoginFragment.setArguments(arguments);
                            this.zuttorideLoginFragment.setCallback(this);
                            showFragment(this.zuttorideLoginFragment, "fragment_zuttoride_member_login");
                        } else {
                            isCollapsed = true;
                            showLoading(true);
                            this.apiClient.sendRequest("ZUTTORIDE_MEMBER_INFO", this, "&token=" + zutToken + "&mobile_number=" + userInfo.getUserId(), null);
                        }
                    }
                    // Runs once, 1000 ms after this call, and is not tied to any response
                    // arriving. It shows the cached member card list only if isCollapsed is still
                    // true at that moment.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isCollapsed){
                                if (memberCarListFragment == null) {
                                    memberCarListFragment = new jp.gartador.copro.fragment.roadservice.ListMemberCardFragment();
                                    memberCarListFragment.setArguments(arguments);
                                    memberCarListFragment.setCallback(RootActivityImpl.this);
                                }
                                showFragment(memberCarListFragment, "fragment_list_member_car");
                            }

                        }
                    }, 1000L);
                } else {
                    this.zuttorideLoginFragment = new jp.gartador.copro.fragment.roadservice.MemberLoginFragment();
                    this.zuttorideLoginFragment.setArguments(arguments);
                    this.zuttorideLoginFragment.setCallback(this);
                    showFragment(this.zuttorideLoginFragment, "fragment_zuttoride_member_login");
                }
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_M3M) {
            // This path has no gate. It always posts the 'stamp' flag and sends the stamp request,
            // but it does not set flagS.
            if (stampFragment == null) {
                stampFragment = new StampFragment();
                stampFragment.setCallback(this);
            }
            canCommit = true;
            showLoading(true);
            postFlag("stamp");
            this.apiClient.sendRequest("STAMP_REQUEST", this, "users_id=" + userInfo.getUserId(), null);
        } else if (directButton.moveTarget == MoveTarget.MOVE_M4M) {
            if (shouldNavigateToFooter(directButton, url)) {
                arguments.putString("MOVE_URL", this.resources.getString(R.string.zuttoride_column_url));
                this.webFragment = new jp.gartador.copro.fragment.WebFragment();
                this.webFragment.setArguments(arguments);
                this.webFragment.setCallback(this);
                nextFragment = this.webFragment;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_M5M) {
            if (shouldNavigateToFooter(directButton, url)) {
                // A new news fragment is created on each call, replacing any cached one.
                this.newsFragment = new NewsFragment2();
                this.newsFragment.setCallback(this);
                showLoading(true);
                canCommit = true;
                this.apiClient.sendRequest("NEWS_REQUEST", this, "apps_id=" + this.appId + "&users_id=" + userInfo.getUserId(), null);
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_C2M) {
            if (shouldNavigateToFooter(directButton, url)) {
                MenuCategoryFragment menuCategoryFragment2 = new MenuCategoryFragment();
                nextFragment = menuCategoryFragment2;
                menuCategoryFragment2.setCallback(this);
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_MEACA) {
            if (!findVisibleFragmentTag().equals("MOVE_MEMBER") && !findVisibleFragmentTag().equals("fragment_member")) {
                if (shouldNavigateToFooter(directButton, "fragment_member_card")) {
                    if (this.memberCardFragment == null) {
                        this.memberCardFragment = new MemberCardFragment();
                        this.memberCardFragment.setCallback(this);
                    }
                    arguments.putInt("MEMBER_ID", 1);
                    nextFragment = memberCardFragment;
                }
            } else {
                fragmentManager.popBackStack();
                return;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_AD) {
            // Because && binds tighter than ||, the category screen is used when the list is
            // empty, the list is null, or extension1 is absent. Otherwise the value of extension1
            // decides the route.
            if (favoriteResponse.getShops() != null && favoriteResponse.getShops().size() == 0 || favoriteResponse.getShops() == null || findShopSetting("extension1") == null) {
               if (shouldNavigateToFooter(directButton, "fragment_category")) {
                    arguments.putInt("shop_id", arguments.getInt("shop_id"));
                    arguments.putBoolean("memberToShop", false);
                    categoryFragment= new CategoryFragment();
                    nextFragment = categoryFragment;
                    nextFragment.setArguments(arguments);
                    categoryFragment.setCallback(this);
                    useReplace = true;
                }
            } else {
                url = findShopSetting("extension1");
                // 'MULTI' opens the favourite picker with isAD true. Any other value becomes the
                // button target, which the tail opens as a URL with navigation types -1 and ACCESS
                // "1".
                if (url.equals("MULTI")) {
                    if (shouldNavigateToFooter(directButton, "fragment_ctc_favorite")) {
                        this.ctcFavoriteFragment = new jp.gartador.copro.fragment.ctc.CtcFavoriteFragment();
                        this.ctcFavoriteFragment.setCallback(this);
                        arguments.putBoolean("isAD", true);
                        nextFragment = this.ctcFavoriteFragment;
                    }
                } else {
                    directButton.target = url;
                    arguments.putString("ACCESS", "1");
                    arguments.putInt("LEFT_NAVIGATION", -1);
                    arguments.putInt("RIGHT_NAVIGATION", -1);
                }
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_SHOPNEWS) {
            // Same routing as MOVE_AD, driven by extension2; the favourite picker gets isAD false.
            if (favoriteResponse.getShops() != null && favoriteResponse.getShops().size() == 0 || favoriteResponse.getShops() == null || findShopSetting("extension2") == null) {
                if (shouldNavigateToFooter(directButton, "fragment_category")) {
                    arguments.putInt("shop_id", arguments.getInt("shop_id"));
                    arguments.putBoolean("memberToShop", false);
                    categoryFragment= new CategoryFragment();
                    nextFragment = categoryFragment;
                    nextFragment.setArguments(arguments);
                    categoryFragment.setCallback(this);
                    useReplace = true;
                }
            } else {
                url = findShopSetting("extension2");
                if (url.equals("MULTI")) {
                    if (shouldNavigateToFooter(directButton, "fragment_ctc_favorite")) {
                        this.ctcFavoriteFragment = new jp.gartador.copro.fragment.ctc.CtcFavoriteFragment();
                        this.ctcFavoriteFragment.setCallback(this);
                        arguments.putBoolean("isAD", false);
                        nextFragment = this.ctcFavoriteFragment;
                    }
                } else {
                    directButton.target = url;
                    arguments.putString("ACCESS", "1");
                    arguments.putInt("LEFT_NAVIGATION", -1);
                    arguments.putInt("RIGHT_NAVIGATION", -1);
                }
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_MYPAGE) {
            if (shouldNavigateToFooter(directButton, "fragment_ctc_mypage")) {
                this.ctcMypageFragment = new jp.gartador.copro.fragment.ctc.CtcMypageFragment();
                this.ctcMypageFragment.setCallback(this);
                arguments.putBoolean("isRegist", false);
                nextFragment = this.ctcMypageFragment;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_APILINK) {
            // Only marks the bundle; the tail then opens the button target through
            // openUrlOrFragment.
            arguments.putInt("IS_APILINK", 1);
        } else if (directButton.moveTarget == MoveTarget.MOVE_SHOPCODE) {
            // Favourites are sent and the counter is bumped even when neither list flag is set and
            // nothing is shown.
            sendFavorites();
            this.moveCounter++;
            if(hasShopListView) {
                if (shouldNavigateToFooter(directButton, "fragment_my_list_shop")) {
                    if (this.myListShopFragment == null || this.myListShopFragment.isAdded()) {
                        this.myListShopFragment = new jp.gartador.copro.fragment.shop.MyShopListFragment();
                        this.myListShopFragment.setCallback(this);
                    }
                    isScrolled = true;
                    nextFragment = this.myListShopFragment;
                }
            }else if(hasWagamachiView) {
              if (shouldNavigateToFooter(directButton, "fragment_my_list_shop_wagamachi")) {
                    if (this.detailFragment == null || this.detailFragment.isAdded()) {
                        this.detailFragment = new jp.gartador.copro.fragment.mylist.MyListShopFragment();
                        this.detailFragment.setCallback(this);
                    }
                    isScrolled=true;
                    nextFragment = this.detailFragment;
                }
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_OMISEAPP) {
            if (shouldNavigateToFooter(directButton, "fragment_app_search_omise")) {
                if (this.appSearchOmiseFragment == null) {
                    this.appSearchOmiseFragment = new jp.gartador.copro.fragment.shop.AppSearchOmiseFragment();
                    this.appSearchOmiseFragment.setCallback(this);
                }
                isScrolled = true;
                isAutoPlay = true;
                nextFragment = this.appSearchOmiseFragment;
                this.moveCounter++;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_WAGAMACHIAPP) {
            if (shouldNavigateToFooter(directButton, "fragment_app_search_wagamachi")) {
                if (this.appSearchWagamachiFragment == null) {
                    this.appSearchWagamachiFragment = new jp.gartador.copro.fragment.mylist.OmiseSearchFragment();
                    this.appSearchWagamachiFragment.setCallback(this);
                }
                isScrolled=true;
                isAutoPlay = true;
                nextFragment = this.appSearchWagamachiFragment;
                this.moveCounter++;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_C2W) {
            // Opens the fixed C2W URL directly. nextFragment stays null and this target is not in
            // the tail's URL list, so clearPending runs afterwards as well.
            openUrlOrFragment(this.resources.getString(R.string.c2w_url_976), arguments);
        }
        if (nextFragment != null) {
            // Arguments are attached only when the fragment is not currently visible, so a
            // fragment already on screen keeps its existing arguments.
            if (!nextFragment.isVisible()) {
                nextFragment.setArguments(arguments);
            }
            if (useReplace) {
                // Both paths tag the fragment with the move target's enum name, for example
                // MOVE_SETTING, rather than with the tag used by the gate.
                replaceFragment(nextFragment, directButton.moveTarget.name(), false, true);
            } else {
                showFragment(nextFragment, directButton.moveTarget.name());
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_WEB || ((directButton.moveTarget == MoveTarget.MOVE_AD && directButton.target != null && directButton.target.length() > 0) || ((directButton.moveTarget == MoveTarget.MOVE_SHOPNEWS && directButton.target != null && directButton.target.length() > 0) || directButton.moveTarget == MoveTarget.MOVE_APILINK))) {
            openUrlOrFragment(directButton.target, arguments);
        } else if (directButton.moveTarget == MoveTarget.MOVE_OPENWEB) {
            // The button target is handed to an external viewer as a URI.
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(directButton.target)));
        } else {
            // Every other target that ends without a fragment, including those that only sent a
            // request, clears pending state here.
            clearPending();
        }
    }

    /*
     * Hosts fragments in a single container, filters beacon range events through stored beacon records
     * before showing ads, and drives a web view that shows a spinner while pages load. After each page
     * load, the web view raises a JavaScript alert with the text of the page's first code element.
     * Beacon handling reads the static user store and the install tag. It shares callInProgress,
     * checkedA, alertShown and pendingIntent with the ad display helpers. Removing a shop rewrites the
     * stored shop list, refreshes couponList and cachedShopCount, then clears that key's preferences.
     */

    /*
     * ルートアクティビティクラス.
     *
     */
	private boolean checkedA;
	private ProgressDialog loadingDialog;

	/**
	 * アクセスなし通知イベント ビーコン通信から外れた
	 *
	 * @param info
	 */
	@Override
	public void onBeaconLost(Beacon2 info) {
	}

	/**
	 * アクセスあり通知イベント ビーコン通信圏内に入った
	 *
	 * @param info
	 * @param distance
	 */
	@Override
	public void onBeaconRange(Beacon2 info, int distance) {
        // Range events are ignored until the install tag is INSTALL_END, a user id exists and the
        // activity is not backgrounded.
        if (!installTag.equals("INSTALL_END"))
            return;

		if (userInfo.getUserId().equals("")) {
			return;
		}

		if (backgrounded) {
			return;
		}

		try {
			boolean hasRecord = BeaconStore.hasRecord(this, info);
			String uuid = info.getUuid();

			// Beacons without a stored record are dropped, so every later step can rely on
			// BeaconStore data for this beacon.
			if (!hasRecord) {
				return;
			}

			// Distances 2 and 3 drop beacons whose ad type is 2, and any other distance passes
			// through.
			switch (distance) {
			case 2:
			case 3:
				if (BeaconStore.getAdType(this, info) == 2) {
					return;
				}
				break;
			default:
				break;
			}

			if (hasRecord) {
				// Quota, active day and time window are checked in that order, and the first
				// failing check ends handling.
				if (!BeaconStore.hasQuota(this, info)) {
					return;
				}

				if (!BeaconStore.isActiveToday(this, info)) {
					return;
				}

				if (!BeaconStore.isWithinTimeWindow(this, info)) {
					return;
				}

				// MAIN LOGIC
				if (BeaconStore.getAdType(this, info) == 3) {
					// Once the call queue is done, callInProgress lets only one ad start. It is
					// set even when checkedA is false, so later events stay blocked until
					// something clears it.
					if (callQueueDone) {
						if (callInProgress) {
							return;
						} else {
							if (checkedA) {
								callInProgress = true;
								// Parsing and re-stringifying normalizes the numbers, so a major
								// of "007" becomes title "7". Non-numeric values throw and are
								// swallowed by the catch below.
								int MajorId = Integer.parseInt(info.getMajor());
								int MinorId = Integer.parseInt(info.getMinor());
								adTitle = String.valueOf(MajorId);
								adMessage = String.valueOf(MinorId);
								showNewsAd(uuid, adTitle, adMessage);
							} else {
								callInProgress = true;
							}
						}
					} else {
						// Before the queue is done, only the first event is recorded, because
						// pendingIntent stays non-null afterwards. That event stores uuid and
						// major, flags the popup and broadcasts the beacon.
						if (pendingIntent == null) {

							alertDate = info.getUuid();
							alertTime = info.getMajor();

							// Replaces the raw major stored on the previous line with its
							// normalized integer form.
							alertTime = String.valueOf(Integer.parseInt(info.getMajor()));

							AppPreferences.getInstance(appContext).setBeaconUuid(appId, alertDate);
							AppPreferences.getInstance(appContext).setBeaconMajor(appId, alertTime);
							AppPreferences.getInstance(appContext).setOpenPop(appId, true);

                            BeaconStore.broadcastBeacon(this, info);

                            pendingIntent = new Intent(this, iBeaconAlertDialogActivity.class);
						}
					}

                } else if (BeaconStore.getAdType(this, info) == 2) {
					// Ad type 2 shows a notice only when checkedA and alertEnabled are set and
					// alertShown is not.
					if (!checkedA) {
						return;
					}

					if (alertEnabled) {
						if (!alertShown) {

                        	String uuid2 = info.getUuid();
                        	int major = Integer.parseInt(info.getMajor());
                        	int minor = Integer.parseInt(info.getMinor());
                        	showBeaconNotice(uuid2, String.valueOf(major), String.valueOf(minor));
                    	}
					}
				} else {
					return;
				}
			}
		} catch (Exception e) {
			// NOP
		}
	}

	/**
	 * Passing true creates and shows a non-cancelable spinner only when none exists, so repeated
	 * calls never stack dialogs. Passing false dismisses and releases it unless flagS is set.
	 */
	public void onShowLoading(boolean state) {

		if (state) {

			if (loadingDialog == null) {
				String message = getResources().getString(R.string.dialog_load_message);

				loadingDialog = new ProgressDialog(this);
				loadingDialog.setMessage(message);
				loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingDialog.show();
				loadingDialog.setCancelable(false);
			}
		} else {
			if (flagS == false) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}
		}
	}

    /**
     * Name that the fragments and the rest of the activity call; the spinner itself is handled
     * by onShowLoading.
     */
    public void showLoading(boolean b) {
        onShowLoading(b);
    }

	public void clearPending() {
		adShowing = false;
	}

	/**
	 * Looks up the coupon whose getCouponsId equals couponId (the coupons_id a push carries) and
	 * logs its getId under COUPON_ID, the id CouponDetailFragment looks the coupon up by. A matching
	 * coupon must exist in couponData.
	 */
	public void moveToCouponDetail(int couponId) {

		List<CouponData.Coupon> coupons = couponData.getCoupons();

		CouponData.Coupon coupon = null;
		for (CouponData.Coupon coupon1 : coupons) {
			if (coupon1.getCouponsId() == couponId) {
				coupon = coupon1;
				break;
			}
		}

		int id2 = coupon.getId();

		Bundle bundle = new Bundle();
		bundle.putInt("COUPON_ID", id2);

		onLog("RootActivity", "move_coupon_detail", bundle);

	}

	/**
	 * Replaces the container content and records the transaction on the back stack under tag.
	 * Modal screens slide up on enter and slide down on pop. commitAllowingStateLoss lets this run
	 * after state is saved, at the cost of the change being lost on restore.
	 */
	public void replaceFragment2(Fragment fragment, String tag, boolean hidden, boolean modal) {

		FragmentManager fm = fragmentManager;
		FragmentTransaction ft = fm.beginTransaction();
		if (modal)
		ft.setCustomAnimations(R.anim.fragment_slide_up_enter, R.anim.fragment_slide_up_exit,
				R.anim.fragment_slide_down_enter, R.anim.fragment_slide_down_exit);
		ft.replace(R.id.container, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
	}

	public void clearUserData(String shopCode, String pass) {

		Gson gson = new Gson();
		JSONArray shopArray = new JSONArray();
		String jsonShopList = AppPreferences.getInstance(appContext).getArrayShop();
		Type type = new TypeToken<List<ShopAppInfoList>>() {
		}.getType();
		List<ShopAppInfoList> shopList = new Gson().fromJson(jsonShopList, type);

		// Keeps every stored shop whose code differs from shopCode, converting each one through
		// Gson to a JSONObject. For example, stored shops A, B and C with shopCode B leave A and
		// C, so cachedShopCount becomes 2.
		if (jsonShopList.length() != 0) {
			for (int i = 0; i < shopList.size(); i++) {

				if (!shopList.get(i).getShopCode().equals(shopCode)) {
					String itemJson = gson.toJson(shopList.get(i));
					// Items that fail to parse as a JSON object are silently left out of the
					// rewritten list.
					try {
						JSONObject nejo = new JSONObject(itemJson);
						shopArray.put(nejo);
					} catch (JSONException e) {
					}
				}

			}
		}
		AppPreferences.getInstance(this).setArrayShop(shopArray.toString());

		if (shopArray != null) {
			couponList = new Gson().fromJson(shopArray.toString(), new TypeToken<List<ShopAppInfoList>>() {
			}.getType());
		}
		cachedShopCount = couponList.size();
		// After the shop list is rewritten, language and user id for pass are reset to empty.
		// INSTALL_TAG_ and FuturePayRegist_ entries are removed from the preferences file named
		// prefKey plus "_" plus pass.
		AppPreferences.getInstance(this).setLanguage(pass, "");

		SharedPreferences sharedPreferences = getSharedPreferences(
				(AppConfig.getInstance().getPrefKey()) + "_" + pass, Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("INSTALL_TAG_" + pass);
		editor.remove("FuturePayRegist_" + pass);
		editor.apply();

		AppPreferences.getInstance(this).setUserId(pass, "");
	}

    /*
     * Routes navigation requests from the app's fragments to its screens. onLog takes a source class
     * name, an action string and an optional payload, builds or reuses the fragment for that action,
     * gives it arguments and a back-reference to this activity, and hands it to replaceFragment,
     * replaceFragment2 or showFragment. Some actions instead leave the app through a browser, mail or
     * activity intent. A busy flag, adShowing, is set on entry, and any call made while it is still
     * true returns at once, so only one navigation runs at a time. Several branches send a request
     * through apiClient and then wait on a Handler timer before showing a screen, reading shared
     * static state such as pointResponse. Two inner classes serve an authorization WebView: one shows
     * a progress spinner and makes the page alert the text of its first code element, and the other
     * passes that alert text on as a PIN.
     */

    /*
     * Hosts the screen container and is the callback target for fragments, the network client, beacon
     * scanning, the Google API connection and the news dialog. Every screen change requested by a
     * fragment funnels through onLog.
     */
	/**
	 * Provides the recipient address and the leading body text for the contact mail built by
	 * move_contact.
	 */
	public static AccountData appSettingsStore = new AccountData();
	public MyListShopFragment myListShopWagamachiFragment;
	public jp.gartador.copro.fragment.mylist.EditShopFragment editShopWagamachiFragment;
	public ListMemberCardFragment memberCarListFragment;
	public MemberCardMenuFragment memberCarMenuFragment;
	private jp.gartador.copro.fragment.setting2.TransferFragment changeTransFragment;
	private MemberFragment memberOldFragment;
	private MemberCardScanFragment memberBarcodeFragment;
	private MemberFragment memberAttrFragment;
	private GuideFragment firstGuideFragment;
	private TimelineEditFragment timelineFragment;
	private FuturePayRegistFragment futurePayRegistFragment;
	private LoadServiceFragment loadServiceFragment;
	public boolean isRefreshed;
	/**
	 * Compared against exactly 10 in move_web; any other value sends the request down the
	 * new-WebFragment path.
	 */
	public int callAttempts;
	/**
	 * Switches move_member from the member card screen to the per-id login and car list flow.
	 */
	public boolean zuttorideMemberMode;

    /**
     * Dispatches one navigation request. After the guard and the pre-steps for move_back and
     * footer actions, a chain of action checks either finishes the work itself and returns, or
     * sets fragment and name and falls through to the single replaceFragment call at the end.
     * Actions with a Bundle payload cast dataAction directly, so the caller must send a Bundle for
     * them, a numeric String for move_top_image and a tag String for move_back.
     */
    @Override
    public void onLog(String nameClass, String nameAction, Object dataAction) {
		// Once set, the guard makes every later call return here until one of the resetting
		// branches sets it back to false.
		if(adShowing){
			return;
		}
		adShowing = true;

		// Clearing the cached timeline fragment here means move_timeline always finds the field
		// null and builds a fresh TimelineFragment on every call.
		if(timelineFragment != null){
			timelineFragment = null;
		}

		hideKeyboard(this);

		// The move_back payload is a back-stack entry name, and popBackStack(name, 0) pops down to
		// that entry while keeping it. No action below matches move_back, so unless the source is
		// NavigationFragment, the call ends at the final else and returns.
		if(nameAction.equals("move_back")){
			String name = (String ) dataAction;
			getSupportFragmentManager().popBackStack(name, 0);
			clearPending();
		}else if(nameClass.equals("FooterFragment")){
			int count = fragmentManager.getFragments().size();
			Fragment fragment = fragmentManager.getFragments().get(count-1);
			if (fragment!=null){
				if(!fragment.getTag().equals("fragment_top")){
					getSupportFragmentManager().popBackStack("fragment_top", 0);
				}else {
					clearPending();
				}
			}
		}

		AbstractCommonFragment fragment;
		String name;

        // Falls through to the shared replaceFragment call at the end, under the
        // fragment_app_search_omise tag.
        if (nameAction.equals("move_app_omise")) {
			appSearchOmiseFragment = new jp.gartador.copro.fragment.shop.AppSearchOmiseFragment();
			appSearchOmiseFragment.setRootActivity(this);
			fragment = appSearchOmiseFragment;
			name="fragment_app_search_omise";
		} else if (nameAction.equals(("move_list_shop"))) {
            listBinder = new jp.gartador.copro.fragment.shop.ShopListFragment();
            listBinder.setRootActivity(this);
            listBinder.setArguments((Bundle) dataAction);
            jp.gartador.copro.fragment.shop.ShopListFragment fragment4 = listBinder;
            name="fragment_list_shop";
            replaceFragment2(fragment4, name, false, true);
            isListPending = false;
			return;
        } else if (nameAction.equals(("move_my_list_shop"))) {
			// sendFavorites runs before the favorites list screen is built, as it also does for
			// the wagamachi variant and move_home.
			sendFavorites();
            myListShopFragment = new MyShopListFragment();
            myListShopFragment.setRootActivity(this);
            fragment = myListShopFragment;
            name="fragment_my_list_shop";
            replaceFragment2(fragment, name, false, true);
            return;
        } else if (nameAction.equals(("move_edit_shop"))) {
            editShopFragment = new jp.gartador.copro.fragment.shop.EditShopFragment();
            editShopFragment.setRootActivity(this);
            fragment = editShopFragment;
            name="fragment_edit_shop";
            replaceFragment2(fragment, name, false, true);
            return;
        } else if (nameAction.equals("move_app_wagamachi")) {
			appSearchWagamachiFragment = new OmiseSearchFragment();
			appSearchWagamachiFragment.setRootActivity(this);
			fragment = appSearchWagamachiFragment;
			name="fragment_app_search_wagamachi";
		} else if (nameAction.equals(("move_list_shop_wagamachi"))) {
            detailBinder = new jp.gartador.copro.fragment.mylist.AppSearchOmiseFragment();
            detailBinder.setRootActivity(this);
			detailBinder.setArguments((Bundle) dataAction);
			jp.gartador.copro.fragment.mylist.AppSearchOmiseFragment fragment3 = detailBinder;
            name="fragment_list_shop_wagamachi";
            replaceFragment2(fragment3, name, false, true);
            isListPending = false;
			return;
        } else if (nameAction.equals(("move_my_list_shop_wagamachi"))) {
			sendFavorites();
			myListShopWagamachiFragment = new MyListShopFragment();
            myListShopWagamachiFragment.setRootActivity(this);
            detailFragment = myListShopWagamachiFragment;
            fragment = myListShopWagamachiFragment;
            name="fragment_my_list_shop_wagamachi";
            replaceFragment2(fragment, name, false, true);
            return;
        } else if (nameAction.equals(("move_edit_shop_wagamachi"))) {
            editShopWagamachiFragment = new jp.gartador.copro.fragment.mylist.EditShopFragment();
            editShopWagamachiFragment.setRootActivity(this);
            fragment = editShopWagamachiFragment;
            name="fragment_edit_shop_wagamachi";
            replaceFragment2(fragment, name, false, true);
            return;
        } else if (nameAction.equals("move_registration")) {
			if(dialogShown){
				registrationFragment = new RegistrationFragment();
				registrationFragment.setRootActivity(this);
				fragment = registrationFragment;
			}else {
				futurePayFragment = new RegistrationFragment2();
				futurePayFragment.setRootActivity(this);
				fragment = futurePayFragment;
			}
			name="fragment_regist_user";
        } else if (nameAction.equals("move_transfer")) {
			transferDialogFragment = new jp.gartador.copro.fragment.transfer.TransferFragment();
			transferDialogFragment.setRootActivity(this);
			fragment = transferDialogFragment;
			name="fragment_transfer";
	    } else if (nameAction.equals("move_attr")) {
            if (memberAttrFragment == null) {
                memberAttrFragment = new MemberFragment();
            } else {
                memberAttrFragment = new MemberFragment();
            }
            Bundle args = new Bundle();
            args.putInt("MEMBER_ID", 3);
			memberAttrFragment.setArguments(args);
            memberAttrFragment.setRootActivity(this);
			fragment = memberAttrFragment;
            name="fragment_member_attr";
		} else if (nameAction.equals("move_attr_shop")) {

			if (memberAttrFragment == null) {
                memberAttrFragment = new MemberFragment();
            } else {
                memberAttrFragment = new MemberFragment();
            }
			Bundle args2 = new Bundle();
			args2.putInt("MEMBER_ID", 3);
			memberAttrFragment.setArguments(args2);
			memberAttrFragment.setRootActivity(this);
			fragment = memberAttrFragment;
			name="fragment_member_attr";
		} else if (nameAction.equals("move_futurepay_top")) {
			FuturePayTopFragment fragment5 = new FuturePayTopFragment();
			fragment5.setRootActivity(this);
			Bundle args = new Bundle();
			args.putBoolean("INSTALL", footerVisible);
			fragment5.setArguments(args);
			showFragment(fragment5, "fragment_futurepay_top");
			return;
		} else if (nameAction.equals("move_futurepay_carduser")) {
			futurePayRegistFragment = new FuturePayRegistFragment();
			futurePayRegistFragment.setRootActivity(this);
			Bundle args = new Bundle();
			args.putBoolean("REGISTRATION",false);
			args.putBoolean("INSTALL", footerVisible);
			futurePayRegistFragment.setArguments(args);
			showFragment(futurePayRegistFragment, "fragment_futurepay_regist");
			return;
		} else if (nameAction.equals("move_futurepay_regist")) {
			futurePayRegistFragment = new FuturePayRegistFragment();
			futurePayRegistFragment.setRootActivity(this);
			Bundle args = new Bundle();
			args.putBoolean("INSTALL", footerVisible);
			args.putBoolean("REGISTRATION",true);
			futurePayRegistFragment.setArguments(args);
			showFragment(futurePayRegistFragment, "fragment_futurepay_regist");
			return;
		} else if (nameAction.equals("move_futurepay_detail")) {
			FuturepayDetailFragment fragment6 = new FuturepayDetailFragment();
			fragment6.setRootActivity(this);
			showFragment(fragment6, "fragment_futurepay_detail");
			return;
		} else if (nameAction.equals("move_futurepay_history")) {
			FuturePayHistoryFragment fragment7 = new FuturePayHistoryFragment();
			fragment7.setRootActivity(this);
			showFragment(fragment7, "fragment_futurepay_history");
			return;
		} else if (nameAction.equals("move_home")) {
			clearPending();
			footerVisible = true;
            sendFavorites();
            getSupportFragmentManager().popBackStack("fragment_top", 0);
			return;
		} else if (nameAction.equals("move_member")) {
			// The stored user ids are comma separated. For example, "a,b" gives two ids. An empty
			// stored string still gives one empty id, because String.split keeps a lone empty
			// element, so the else branch below is reached only when the text holds nothing but
			// commas.
			if (zuttorideMemberMode) {
				cardList.clear();
				String[] ids = AppPreferences.getInstance(appContext).getArrayUser().split(",");
				Bundle args = new Bundle();
				if (ids.length != 0){
					for (int i = 0; i < ids.length; i++) {
						String id = ids[i];
						String token = AppPreferences.getInstance(appContext).getZuttorideToken(id);
						// Ids are handled in order, and each one overwrites isCollapsed. With ids
						// {a,b} where a has a token and b has none, the login screen is shown and
						// isCollapsed ends false, so no list appears. In the reverse order, the
						// login screen is shown first and the car list one second later.
						if (token.equals("")) {
							isCollapsed = false;
							isEditMode = false;
							args.putBoolean("ICON_MENU", true);
							zuttorideLoginFragment = new MemberLoginFragment();
							zuttorideLoginFragment.setArguments(args);
							zuttorideLoginFragment.setRootActivity(this);
							showFragment(zuttorideLoginFragment, "fragment_zuttoride_member_login");
						} else {
							isCollapsed = true;
							showLoading(true);
							// The parameter string starts with "&" and carries the stored token
							// and the user id as mobile_number. One ZUTTORIDE_MEMBER_INFO request
							// is sent for each id that has a token.
							String securityHeader1 = "&token="+token+
									"&mobile_number=" + userInfo.getUserId();
							apiClient.sendRequest("ZUTTORIDE_MEMBER_INFO", this, securityHeader1, null);
						}
					}
					// Waits a fixed second after the requests are sent rather than for their
					// responses. The list fragment is built only once and then reused, so it keeps
					// the ICON_MENU bundle it was first given.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (isCollapsed){
								if (memberCarListFragment == null) {
									memberCarListFragment = new ListMemberCardFragment();
									memberCarListFragment.setArguments(args);
									memberCarListFragment.setRootActivity(RootActivityImpl.this);
								}
								showFragment(memberCarListFragment, "fragment_list_member_car");
							}
						}
					}, 1000);
					return;
				} else {
					zuttorideLoginFragment = new MemberLoginFragment();
					zuttorideLoginFragment.setArguments(args);
					zuttorideLoginFragment.setRootActivity(this);
					fragment = zuttorideLoginFragment;
					name = "fragment_zuttoride_member_login";
					showFragment(fragment, name);
					return;
				}
			} else {
                // Built once with MEMBER_ID 1 and reused afterward, so its arguments are set only
                // on the first visit.
                if (memberFragment == null) {
                    memberFragment = new MemberCardFragment2();
                    memberFragment.setRootActivity(this);
                    Bundle args = new Bundle();
                    args.putInt("MEMBER_ID", 1);
                    memberFragment.setArguments(args);
                }
                fragment = memberFragment;
				name = "MOVE_MEMBER";
				showFragment(fragment, name);
				return;
			}
        }else if (nameAction.equals("move_member_old")) {
            // Cached like memberFragment, but the older MemberFragment class is shown under the
            // MOVE_MEMBER_OLD tag.
            if (memberOldFragment == null){
				memberOldFragment = new MemberFragment();
				memberOldFragment.setRootActivity(this);
				Bundle args = new Bundle();
				args.putInt("MEMBER_ID", 1);
				memberOldFragment.setArguments(args);
			}
			fragment = memberOldFragment;
			name = "MOVE_MEMBER_OLD";
			showFragment(fragment, name);
			return;
        } else if (nameAction.equals("move_first_guide")) {
			try {
				// Blocks the calling thread for 200 ms before the first guide is built, and an
				// interrupt is ignored.
				Thread.sleep(200);
			} catch (InterruptedException e) {}
			backgrounded = true;
			Bundle bundle5 = new Bundle();
			// GUIDE_ID 0 selects the first-run guide, while move_guide uses 1 for the same
			// GuideFragment class.
			bundle5.putInt("GUIDE_ID", 0);
			firstGuideFragment = new GuideFragment();
			firstGuideFragment.setArguments(bundle5);
			firstGuideFragment.setRootActivity(this);
			fragment = firstGuideFragment;
			name = "fragment_first_guide";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_stamp")) {
			// Without the point flag, stamps are used. STAMP_REQUEST is sent with "users_id=" plus
			// the user id, and the stamp screen is shown after a fixed 2000 ms whether or not a
			// response has come back.
			if(!appConfig.isPointFlag()){
				if (stampFragment == null) {
					stampFragment = new StampFragment();
					stampFragment.setRootActivity(this);
				}
				showLoading(true);
				String qrUserId = "users_id="+userInfo.getUserId();
				apiClient.sendRequest("STAMP_REQUEST", this,qrUserId, null);


				new Handler().postDelayed((new Runnable() {
					@Override
					public void run() {
						showFragment(stampFragment, "fragment_stamp");
					}
				}), 2000);
				return;
			}else{
				// With the point flag, a stored auth token for appId decides the path. An empty
				// token shows PointFragment directly without any request.
				String token = AppPreferences.getInstance(appContext).getAuthToken(appId);
				if(!token.equals("")){
					if (pointDetailFragment == null) {
						pointDetailFragment = new PointDetailFragment();
						pointDetailFragment.setRootActivity(this);
					}
					showLoading(true);
					// Unlike the stamp request, this parameter string starts with "&". For user 34
					// it reads "&users_id=34".
					String qrUserId = "&users_id="+userInfo.getUserId();
					apiClient.sendRequest("GET_POINT", this,qrUserId, null);
					final Handler handler = new Handler();
					// polls until the point response has arrived
					handler.postDelayed((new Runnable() {
						@Override
						public void run() {
							if (pointResponse.resultCode != null){
								handler.removeCallbacks(this);
								// A resultCode of "100" opens the point detail screen, and any
								// other code falls back to the cached PointFragment.
								if(pointResponse.resultCode.equals("100")){
									showFragment(pointDetailFragment, "fragment_point_detail");
								}else{
									if (pointFragment == null) {
										pointFragment = new PointFragment();
										pointFragment.setRootActivity(RootActivityImpl.this);
									}
									showFragment(pointFragment, "fragment_point");
								}
							} else {
								handler.postDelayed(this, 200);
							}
						}
					}), 800);
					return;
				}else{
					if (pointFragment == null) {
						pointFragment = new PointFragment();
						pointFragment.setRootActivity(this);
					}
					fragment = pointFragment;
					name = "fragment point";
					showFragment(fragment, name);
					return;
				}
			}
		} else if (nameAction.equals("move_point_detail")) {
			if (pointDetailFragment == null) {
				pointDetailFragment = new PointDetailFragment();
				pointDetailFragment.setRootActivity(this);
			}
			fragment = pointDetailFragment;
			name = "fragment_point_detail";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_point")) {
			if (pointFragment == null) {
				pointFragment = new PointFragment();
				pointFragment.setRootActivity(this);
			}
			fragment = pointFragment;
			name = "fragment_point";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_member_barcode")) {
			// Built once and reused, and pushed through replaceFragment2 rather than showFragment.
			if (memberBarcodeFragment == null) {
				memberBarcodeFragment = new MemberCardScanFragment();
				memberBarcodeFragment.setRootActivity(this);
			}
			fragment = memberBarcodeFragment;
			name="framment_member_barcode";
			replaceFragment2(fragment, name, false, true);
			return;
		} else if (nameAction.equals("move_qrcode")) {
			// The error dialog path clears adShowing first so that the next navigation is not
			// blocked. The QR camera fragment is otherwise new on every call.
			if(alertShown){
				adShowing = false;
				String errorTitle = this.resources.getString(R.string.dialog_error_title);
				String errorMsg = this.resources.getString(R.string.dialog_stamp_network_error);
				String errorButton = this.resources.getString(R.string.dialog_button_ok);
				this.showAlertDialog(errorTitle, errorMsg, errorButton);
				return;
			}else{
				QRCodeCameraFragment fragment5 = new QRCodeCameraFragment();
				fragment = fragment5;
				fragment5.setRootActivity(this);
				name="fragment_qrcode";
				showFragment(fragment, name);
				return;
			}
		} else if (nameAction.equals("move_barcode")) {
			BarCodeCameraFragment fragment5 = new BarCodeCameraFragment();
			fragment = fragment5;
			fragment5.setRootActivity(this);
			name="fragment_barcode";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_timeline")) {
			// Because timelineFragment was set to null at the top of the method, this check always
			// builds a new fragment. The payload Bundle becomes its arguments.
			if(timelineFragment == null){
				timelineFragment = new TimelineEditFragment();
				timelineFragment.setRootActivity(this);
			}
			timelineFragment.setArguments((Bundle) dataAction);
			fragment = timelineFragment;
			name="fragment_timeline";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_reserve")) {
			ReserveFragment fragment5 = new ReserveFragment();
			fragment = fragment5;
			fragment5.setArguments((Bundle) dataAction);
			fragment5.setRootActivity(this);
			name="fragment_reserve";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_timeline_detail")) {
			TimelineDetailFragment fragment5 = new TimelineDetailFragment();
			fragment = fragment5;
			fragment5.setRootActivity(this);
			name="fragment_timeline_detail";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_timeline_editor")) {
			// Uses replaceFragment with both flags false, while move_timeline uses showFragment
			// for the same class and tag.
			timelineFragment = new TimelineEditFragment();
			timelineFragment.setArguments((Bundle) dataAction);
			timelineFragment.setRootActivity(this);
			fragment = timelineFragment;
			name="fragment_timeline";
			replaceFragment(fragment, name, false, false);
			return;
		} else if (nameAction.equals("move_ticket_detail")) {
			ticketDetailFragment = new TicketDetailFragment();
			ticketDetailFragment.setArguments((Bundle) dataAction);
			ticketDetailFragment.setRootActivity(this);
			fragment = ticketDetailFragment;
			name="fragment_ticket_detail";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_news")) {
			// No screen is shown in this branch. It sets canCommit and sends NEWS_REQUEST, and the
			// cached newsFragment stays ready for later use.
			if(newsFragment == null){
                newsFragment = new NewsFragment2();
                newsFragment.setRootActivity(this);
			}

			canCommit = true;
			// For appId "12" and user 34, the parameter string is "apps_id=12&users_id=34", with
			// no leading "&".
			String params = "apps_id="+appId +
					"&users_id=" + userInfo.getUserId();
			apiClient.sendRequest("NEWS_REQUEST", this, params, null);
			return;

		} else if (nameAction.equals("move_facebook")) {
			if(facebookFragment == null){
				facebookFragment = new FacebookFragment();
				facebookFragment.setRootActivity(this);
			}
			fragment = facebookFragment;
			name="fragment_facebook";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_news_detail")) {
			newsDetailFragment = new NewsDetailFragment2();
			newsDetailFragment.setArguments((Bundle)dataAction);
			newsDetailFragment.setRootActivity(this);
            fragment = newsDetailFragment;
            name="fragment_news_detail";
            showFragment(fragment, name);
            return;
        } else if (nameAction.equals("move_web")) {
            Bundle args = (Bundle)dataAction;
			// The in-app path runs only while appReady is false and the bundle has no OPENWEB key.
			// Otherwise the URL goes through appendMembersParam and may leave the app.
			if(!appReady && !args.containsKey("OPENWEB")){
				if(adDialogFragment != null){
					dismissSplash();
				}
				// Reuse needs changed false, callAttempts exactly 10 and no Drawer key. In that
				// case an existing WebFragment takes the new arguments, or, when there is none,
				// openUrlOrFragment decides from MOVE_URL. With callAttempts 9, a new WebFragment
				// is built.
				if(!changed && callAttempts == 10 && !args.containsKey("Drawer")){
					if(activeFragmentHolder == null){
						String address = args.getString("MOVE_URL");
						openUrlOrFragment(address, args);
						return;
					}else{
						activeFragmentHolder.applyArguments(args);
						return;
					}
				}else{
					activeFragmentHolder = new jp.gartador.copro.fragment.WebFragment();
					activeFragmentHolder.setArguments(args);
					activeFragmentHolder.setRootActivity(this);
					// dialogShown selects which transaction helper commits the new WebFragment
					// under the fragment_web tag.
					if (!dialogShown) {
						replaceFragment2(activeFragmentHolder, "fragment_web", false, true);
					} else {
						replaceFragment(activeFragmentHolder, "fragment_web", false, true);
					}
					fragment = activeFragmentHolder;
					name = "fragment_web";
					return;
				}
			}else {
				String address = args.getString("MOVE_URL");
				String urlResult = appendMembersParam(address);
				// The startsWith("http") test also accepts https addresses. Any other scheme, or
				// an empty result, gets the error dialog.
				if(urlResult.startsWith("http")){
					externalLinkOpened = true;
					Uri uri = Uri.parse(urlResult);
					Intent myWebLink = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(myWebLink);
					return;
				}else{
					adShowing = false;
					String errorTitle = this.resources.getString(R.string.dialog_error_title);
					String errorMsg = this.resources.getString(R.string.dialog_address_enabled);
					String errorButton = this.resources.getString(R.string.dialog_button_close);
					// setCancelable(false) is applied to the dialog already returned by show, so
					// the back key cannot close it and only the close button dismisses it.
					new AlertDialog.Builder(this).setTitle(errorTitle).setMessage(errorMsg)
							.setPositiveButton(errorButton, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show().setCancelable(false);
					return;
				}
			}
		} else if (nameAction.equals("move_web_zuttoride")) {
			Bundle args = (Bundle)dataAction;
			// While appReady is false, a WebFragment2 falls through to the shared push under
			// fragment_web_zuttoride. The browser path here leaves externalLinkOpened unchanged,
			// unlike move_web.
			if(!appReady){
				a2wFragment = new jp.gartador.copro.fragment.roadservice.WebFragment();
				a2wFragment.setArguments(args);
				a2wFragment.setRootActivity(this);
				fragment = a2wFragment;
				name="fragment_web_zuttoride";
			}else{
				String address = args.getString("MOVE_URL");
				String urlResult = appendMembersParam(address);
				if(urlResult.startsWith("http")){
					Uri uri = Uri.parse(urlResult);
					Intent myWebLink = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(myWebLink);
					return;
				}else{
					adShowing = false;
					String errorTitle = this.resources.getString(R.string.dialog_error_title);
					String errorMsg = this.resources.getString(R.string.dialog_address_enabled);
					String errorButton = this.resources.getString(R.string.dialog_button_close);
					new AlertDialog.Builder(this).setTitle(errorTitle).setMessage(errorMsg)
							.setPositiveButton(errorButton, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show().setCancelable(false);
					return;
				}
			}
		} else if (nameAction.equals("move_web_shake")) {
			// The in-app path always builds a new WebFragment through replaceFragment2 and starts
			// the alert sound if it is not already playing. The browser path uses MOVE_URL as
			// given, without appendMembersParam.
			if(!appReady){
				Bundle args = (Bundle)dataAction;
				activeFragmentHolder = new jp.gartador.copro.fragment.WebFragment();
				activeFragmentHolder.setArguments(args);
				activeFragmentHolder.setRootActivity(RootActivityImpl.this);
				replaceFragment2(activeFragmentHolder,"fragment_web",false,true);
				if(!alertSoundPlayer.isPlaying()){
					alertSoundPlayer.start();
				}
				return;
			}else{
				String address = ((Bundle)dataAction).getString("MOVE_URL");
				if(address.startsWith("http")){
					Uri uri = Uri.parse(address);
					Intent myWebLink = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(myWebLink);
					return;
				}else{
					adShowing = false;
					String errorTitle = this.resources.getString(R.string.dialog_error_title);
					String errorMsg = this.resources.getString(R.string.dialog_address_enabled);
					String errorButton = this.resources.getString(R.string.dialog_button_close);
					new AlertDialog.Builder(this).setTitle(errorTitle).setMessage(errorMsg)
							.setPositiveButton(errorButton, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show().setCancelable(false);
					return;
				}
			}
		} else if (nameAction.equals("move_introduce")) {
			// Built once and reused on later visits, and also shared with the top-image path that
			// opens the same screen.
			if(introduceFragment == null){
				introduceFragment = new IntroduceFragment();
                introduceFragment.setRootActivity(this);
			}
			fragment = introduceFragment;
			name="fragment_introduce";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_coupon")) {
			CouponListFragment fragment5 = new CouponListFragment();
			fragment = fragment5;
			fragment5.setRootActivity(this);
			name="fragment_coupon";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_coupon_detail")) {
			// One CouponDetailFragment is reused here, and each call replaces its arguments with
			// the new payload Bundle.
			if(couponDetailFragment == null){
				couponDetailFragment = new CouponDetailFragment();
			}
			couponDetailFragment.setArguments((Bundle)dataAction);
			couponDetailFragment.setRootActivity(this);
			fragment = couponDetailFragment;
			name="fragment_coupon_detail";
			showFragment(fragment, name);
			return;
		}else if (nameAction.equals("move_scratch")) {
			// Posted to the main looper, so the swap runs after the current work finishes. It pops
			// the top back-stack entry, then pushes a new coupon detail built from the same
			// payload in its place.
			final Handler	handler =new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					fragmentManager.popBackStack();
					couponDetailFragment = new CouponDetailFragment();
					couponDetailFragment.setArguments((Bundle) dataAction);
					couponDetailFragment.setRootActivity(RootActivityImpl.this);
					replaceFragment(couponDetailFragment, "fragment_coupon_detail", false, true);
				}
			});
			return;
		} else if (nameAction.equals("move_shop")) {
			Bundle args = (Bundle)dataAction;
            jp.gartador.copro.fragment.ShopListFragment fragment5 = new jp.gartador.copro.fragment.ShopListFragment();
            fragment = fragment5;
            fragment5.setArguments(args);
            fragment5.setRootActivity(this);
			// The CATEGORY_ID read here is not stored. The whole Bundle is already the fragment's
			// arguments, and the branch falls through to the shared push.
			args.getInt("CATEGORY_ID");
			name="fragment_shop";
        } else if (nameAction.equals("move_category")) {
			Bundle args = (Bundle)dataAction;
            CategoryFragment fragment5 = new CategoryFragment();
            fragment = fragment5;
            fragment5.setArguments(args);
            fragment5.setRootActivity(this);
            name="fragment_category";
        } else if (nameAction.equals("move_access")) {
            Bundle args=null;
			// isFirstLaunch is overwritten with the favorite shop category flag. With accessMode
			// and the flag both true and a payload shop_id of 5, the arguments become {shop_id:
			// 5}. In every other case they are {INFO_ID: -1}, and the payload is not read.
			if(accessMode){
				isFirstLaunch = appConfig.isFavoriteShopCategoryFlag();
				int id = 0;
				Bundle data = (Bundle)dataAction;
				if(isFirstLaunch){
					id = data.getInt("shop_id");
				}
				if(isFirstLaunch){
					args = new Bundle();
					args.putInt("shop_id", id);
				}else{
					args = new Bundle();
					args.putInt("INFO_ID", -1);
				}
				AccessFragment fragment5 = new AccessFragment();
				fragment = fragment5;
			}else {
				args = new Bundle();
				args.putInt("INFO_ID", -1);
				AccessFragment fragment5 = new AccessFragment();
				fragment = fragment5;
			}

			fragment.setArguments(args);
			fragment.setRootActivity(this);
			name="fragment_access";
			replaceFragment(fragment, name,false,true);
			return;
		} else if (nameAction.equals("move_access_branch")) {
            // Both this and move_branch pass the payload to a new AccessFragment and fall through
            // to the shared push, differing only in tag.
            AccessFragment fragment5 = new AccessFragment();
            fragment = fragment5;
			fragment5.setArguments((Bundle)dataAction);
            fragment5.setRootActivity(this);
            name="fragment_access_branch";

        } else if (nameAction.equals("move_branch")) {
			AccessFragment fragment5 = new AccessFragment();
			fragment = fragment5;
			fragment5.setArguments((Bundle)dataAction);
			fragment5.setRootActivity(this);
			name="fragment_branch";
        } else if (nameAction.equals("move_menu_category")) {
            MenuCategoryFragment fragment5 = new MenuCategoryFragment();
            fragment5.setRootActivity(this);
            fragment = fragment5;
			// The back-stack tag here is nameClass, the caller's class name, not a fixed fragment
			// tag.
			replaceFragment(fragment, nameClass,false,true);
			return;
		} else if (nameAction.equals("move_menu_detail")) {
            NewsDetailFragment fragment5 = new NewsDetailFragment();
            fragment = fragment5;
            fragment5.setArguments((Bundle)dataAction);
            fragment5.setRootActivity(this);
            name="fragment_menu_detail";
        } else if (nameAction.equals("move_menu")) {
            NewsFragment fragment5 = new NewsFragment();
            fragment = fragment5;
            fragment5.setArguments((Bundle)dataAction);
            fragment5.setRootActivity(this);
            name="fragment_menu";
        } else if (nameAction.equals("move_setting")) {
            // This and the following two settings actions build their fragment and fall through to
            // the shared replaceFragment call at the end.
            settingFragment = new SettingFragment();
            settingFragment.setRootActivity(this);
            fragment = settingFragment;
            name="fragment_setting";
        } else if (nameAction.equals("move_settingtrans")) {
			SettingTransferFragment fragment5 = new SettingTransferFragment();
			fragment = fragment5;
			fragment5.setRootActivity(this);
			name = "fragment_changetrans";
        } else if (nameAction.equals("move_changetrans")) {
            changeTransFragment = new jp.gartador.copro.fragment.setting2.TransferFragment();
			changeTransFragment.setRootActivity(this);
			fragment = changeTransFragment;
			name = "fragment_changetrans";
        } else if (nameAction.equals("move_faq")) {
			// SETTING_ID 0 selects the FAQ table, and move_howto uses 1 for the same class and
			// tag, with different replace flags.
			Bundle args = new Bundle();
			args.putInt("SETTING_ID", 0);
			jp.gartador.copro.fragment.SettingTableFragment fragment5 = new jp.gartador.copro.fragment.SettingTableFragment();
            fragment5.setArguments(args);
            fragment5.setRootActivity(this);
            fragment = fragment5;
			replaceFragment(fragment, "fragment_setting_table",false,true);
			return;
        } else if (nameAction.equals("move_howto")) {
			Bundle args = new Bundle();
			args.putInt("SETTING_ID", 1);
			jp.gartador.copro.fragment.SettingTableFragment fragment5 = new jp.gartador.copro.fragment.SettingTableFragment();
            fragment5.setArguments(args);
            fragment5.setRootActivity(this);
			replaceFragment(fragment5, "fragment_setting_table",false,false);
			return;
		} else if (nameAction.equals("move_guide")) {
			Bundle args = new Bundle();
			args.putInt("GUIDE_ID", 1);
			GuideFragment fragment5 = new GuideFragment();
			fragment5.setArguments(args);
			fragment5.setRootActivity(this);
			replaceFragment(fragment5, "fragment_guide",false,false);
			return;
		} else if (nameAction.equals("move_rule")) {
			// The rule and privacy pages take their URL from string resources and pass ACCESS 1 to
			// openUrlOrFragment, which decides how the page opens.
			Bundle args = new Bundle();
			args.putInt("ACCESS", 1);
			String urlAddress = getString(R.string.setting_rule_address);
			openUrlOrFragment(urlAddress, args);
			return;
        } else if (nameAction.equals("move_privacy")) {
			Bundle args = new Bundle();
			args.putInt("ACCESS", 1);
			String urlAddress = getString(R.string.setting_privacy_address);
			openUrlOrFragment(urlAddress, args);
			return;
		} else if (nameAction.equals("move_license")) {
			Bundle args = new Bundle();
			args.putInt("SETTING_ID", 1);
			jp.gartador.copro.fragment.setting.SettingTableFragment fragment5 = new jp.gartador.copro.fragment.setting.SettingTableFragment();
			fragment5.setArguments(args);
			fragment5.setRootActivity(this);
			replaceFragment(fragment5, "fragment_license",false,false);
			return;
		} else if (nameAction.equals("move_contact")) {
            // ACTION_SENDTO with a mailto URI limits the chooser to mail apps and fills in the
            // recipient from appSettingsStore.
            Intent mailIntent = new Intent(
					Intent.ACTION_SENDTO,
					Uri.fromParts("mailto", appSettingsStore.mailAddress, null));
			mailIntent.putExtra(
					Intent.EXTRA_SUBJECT,
					this.resources
                            .getString(R.string.subject_email));

			// The body is the stored text followed by the user name, a content prompt, a separator
			// line, then the Android release, the manufacturer and model, the user id, the app
			// name and the app version from appVersion.
			String mailBody = appSettingsStore.mailBody +
					"\n \n" + this.resources.getString(R.string.username_email)+userInfo.getUserName() +
					"\n"+this.resources.getString(R.string.content_email) +
					"\n\n_____________________________" +
					"\n"+this.resources.getString(R.string.info_phone) +
					"\n\n"+this.resources.getString(R.string.os_phone) + "Android - "+Build.VERSION.RELEASE +
					"\n"+this.resources.getString(R.string.info_version) + Build.MANUFACTURER + " - " + Build.MODEL +
					"\n"+this.resources.getString(R.string.usernumber_phone) + userInfo.getUserId() +
					"\n"+this.resources.getString(R.string.name_app) + appConfig.getAppName() +
					"\n"+this.resources.getString(R.string.version_app) + appVersion + "\n";
            mailIntent.putExtra(Intent.EXTRA_TEXT, mailBody);

			// A null chooser title makes the system use its default heading.
			Intent chooserIntent = Intent.createChooser(mailIntent, null);
			startActivity(chooserIntent);
			return;
		} else if (nameAction.equals("move_timeline_howto")) {
			Bundle args = new Bundle();
			args.putInt("SETTING_ID", 1);
			SettingDetailFragment fragment5 = new SettingDetailFragment();
			fragment5.setArguments(args);
			fragment5.setRootActivity(this);
			// This is the only setting screen pushed with both replace flags true.
			replaceFragment(fragment5, "fragment_setting_detail",true,true);
			return;
		} else if (nameAction.equals("move_web_a2w")) {
			Bundle args = new Bundle();
			// The a2w and c2w pages take their URL from string resources and hand it to
			// openUrlOrFragment with an empty Bundle.
			String urlAddress = resources.getString(R.string.a2w_url_976);
			openUrlOrFragment(urlAddress, args);
			return;
		} else if (nameAction.equals("move_web_c2w")) {
			Bundle args = new Bundle();
			String urlAddress = resources.getString(R.string.c2w_url_976);
			openUrlOrFragment(urlAddress, args);
			return;
		} else if (nameAction.equals("move_setting_detail")) {
            SettingDetailFragment fragment5 = new SettingDetailFragment();
            fragment = fragment5;
            fragment5.setArguments((Bundle)dataAction);
            fragment5.setRootActivity(this);
            name="fragment_setting_detail";
            replaceFragment(fragment, name, false, false);
            return;
        }else if (nameAction.equals("move_mypage")) {
			CtcTutorialFragment fragment5 = new CtcTutorialFragment();
			fragment5.setRootActivity(this);
			name="fragment_ctc_tutorial";
			replaceFragment(fragment5, name,false,false);
			return;
        } else if (nameAction.equals("move_loadservice")) {
			// The load service and both road service screens are new on every call, take the
			// payload Bundle as arguments, and go through showFragment.
			loadServiceFragment = new LoadServiceFragment();
			loadServiceFragment.setArguments((Bundle)dataAction);
			loadServiceFragment.setRootActivity(this);
			fragment = loadServiceFragment;
			name="fragment_load_service";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_road_service")) {
			addressFragment = new RoadServiceMapFragment();
			addressFragment.setArguments((Bundle)dataAction);
			addressFragment.setRootActivity(this);
			fragment = addressFragment;
			name="fragment_road_service";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_road_service_input")) {
            contactFragment = new RoadServiceInputFragment();
			contactFragment.setArguments((Bundle)dataAction);
            contactFragment.setRootActivity(this);
            fragment = contactFragment;
			name="fragment_road_service_input";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_zuttoride_login")) {
			// Runs the same per-id token loop as move_member in zuttoride mode, but it does not
			// clear cardList. Its delayed task builds the list fragment from the payload instead
			// of an ICON_MENU bundle.
			String[] ids = AppPreferences.getInstance(appContext).getArrayUser().split(",");
			if (ids.length != 0){
				for (int i = 0; i < ids.length; i++) {
					String id = ids[i];
					String token = AppPreferences.getInstance(appContext).getZuttorideToken(id);
					if (token.equals("")) {
						isCollapsed = false;
						isEditMode = false;
						Bundle args = new Bundle();
						args.putBoolean("ICON_MENU", true);
						zuttorideLoginFragment = new MemberLoginFragment();
						zuttorideLoginFragment.setArguments(args);
						zuttorideLoginFragment.setRootActivity(this);
						showFragment(zuttorideLoginFragment, "fragment_zuttoride_member_login");

					} else {
							isCollapsed = true;
							showLoading(true);
							String securityHeader1 = "&token=" + token +
									"&mobile_number=" + userInfo.getUserId();
							apiClient.sendRequest("ZUTTORIDE_MEMBER_INFO", this, securityHeader1, null);
					}
				}
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(isCollapsed){
							if (memberCarListFragment == null) {
								memberCarListFragment = new ListMemberCardFragment();
								memberCarListFragment.setArguments((Bundle) dataAction);
								memberCarListFragment.setRootActivity(RootActivityImpl.this);
							}
							showFragment(memberCarListFragment, "fragment_list_member_car");
						}
					}
				}, 1000);
				return;
			} else {
				// Reached only when the stored text splits into no ids. The payload becomes the
				// login screen's arguments.
				zuttorideLoginFragment = new MemberLoginFragment();
				zuttorideLoginFragment.setArguments((Bundle)dataAction);
				zuttorideLoginFragment.setRootActivity(this);
				fragment = zuttorideLoginFragment;
				name = "fragment_zuttoride_member_login";
				showFragment(fragment, name);
				return;
			}
		} else if (nameAction.equals("move_zuttoride_member_login")) {
			zuttorideLoginFragment = new MemberLoginFragment();
			zuttorideLoginFragment.setArguments((Bundle)dataAction);
			zuttorideLoginFragment.setRootActivity(this);
			fragment = zuttorideLoginFragment;
			name = "fragment_zuttoride_member_login";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_list_car")) {
			memberCarListFragment = new ListMemberCardFragment();
			memberCarListFragment.setArguments((Bundle)dataAction);
			memberCarListFragment.setRootActivity(this);
			fragment = memberCarListFragment;
			name = "fragment_list_member_car";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_member_car_menu")) {
			// The car menu is shown through the fragment's own show method with a fresh
			// transaction under the tag "Tag", not placed in the container.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			memberCarMenuFragment = MemberCardMenuFragment.newInstance();
			memberCarMenuFragment.setArguments((Bundle) dataAction);
			memberCarMenuFragment.show(ft, "Tag");
			return;
		}else if (nameClass.equals("NavigationFragment")) {
			if (nameAction.equals("move_member_card")) {
				// The member card fragment is cached, and MEMBER_ID 1 is applied only while it has
				// no arguments yet.
				if (memberCardFragment == null) {
					memberCardFragment = new MemberCardFragment();
				}
				Bundle args = new Bundle();
				args.putInt("MEMBER_ID", 1);
				if(memberCardFragment.getArguments() == null)
				{
					memberCardFragment.setArguments(args);
				}
				memberCardFragment.setRootActivity(this);
				fragment = memberCardFragment;
				name = "MOVE_MEACA";
				replaceFragment(fragment, name, false, false);
				return;
			}
			else if (nameAction.equals("move_timeline")) {
				// TimelineList タイムライン一覧表
				timelineFragment = new TimelineEditFragment();
				timelineFragment.setArguments((Bundle) dataAction);
				timelineFragment.setRootActivity(this);
				fragment = timelineFragment;
				name="fragment_timeline";
				replaceFragment(fragment, name, false, false);
				return;
			} else
				return;

		} else if (nameAction.equals("move_top_image")) {
			// The payload must be a numeric String, or Integer.valueOf throws
			// NumberFormatException. The loop has no break, so when several images share the id,
			// the last match supplies both the target and the URL.
			final int imageId = Integer.valueOf((String)dataAction);
			String moveTo = "";
			String moveUrlAddress = "";
			for (AppConfig2.TopImage topImage : appConfig.getTopImages()) {
				if(imageId == topImage.getImageId()){
					moveTo = topImage.getTarget();
					boolean restored = fragmentRestored;
					moveUrlAddress = topImage.getTargetUrl();
				}
			}
			// moveTo starts as "", so it is null only when a matched image returns a null target.
			// With no match, "" fails every label test and ends at the empty-URL branch.
			if(moveTo == null){
				adShowing = false;
				return;
			}
			// Each known target label opens its screen with a direct transaction into
			// R.id.container, using the same string as both tag and back-stack name.
			if(moveTo.equals("クーポン一覧表")){
				CouponListFragment couponListFragment = new CouponListFragment();
				couponListFragment.setRootActivity(RootActivityImpl.this);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, couponListFragment, "fragment_coupon");
				name = "fragment_coupon";
				ft.addToBackStack(name).commit();
				return;
			}else if(moveTo.equals("ニュース一覧表")){
				if(newsFragment == null){
					newsFragment = new NewsFragment2();
					newsFragment.setRootActivity(RootActivityImpl.this);
				}
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, newsFragment, "fragment_news");
				name = "fragment_news";
				ft.addToBackStack(name).commit();
				return;
			}else if(moveTo.equals("メニュー一覧表")){
				MenuCategoryFragment menuCategoryFragment = new MenuCategoryFragment();
				menuCategoryFragment.setRootActivity(RootActivityImpl.this);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, menuCategoryFragment, "fragment_menu");
				name = "fragment_menu";
				ft.addToBackStack(name).commit();
				return;
			}else if(moveTo.equals("お友達に紹介の最初の画面")){
				if(introduceFragment == null){
					introduceFragment = new IntroduceFragment();
					introduceFragment.setRootActivity(RootActivityImpl.this);
				}
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, introduceFragment, "fragment_introduce");
				name = "fragment_introduce";
				ft.addToBackStack(name).commit();
				return;
			}else if(moveTo.equals("来店履歴の最初の画面")){
				if(historyFragment == null){
					historyFragment = new HistoryFragment();
					historyFragment.setRootActivity(RootActivityImpl.this);
				}
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, historyFragment, "fragment_history");
				name = "fragment_history";
				ft.addToBackStack(name).commit();
				return;
			}else if(moveTo.equals("GMOCheckIn")){
				// This target starts a separate activity instead of changing fragments.
				Intent intent = new Intent(RootActivityImpl.this, GMOCheckInView.class);
				startActivity(intent);
				return;
			}else if(moveTo.equals("生協")){
					// For this target, the top image's URL field holds JSON array text of {code,
					// url} entries rather than a plain address. It is parsed later inside the
					// history callback.
					final String url2 = new String(moveUrlAddress);
					CtcManager ctcManager = new CtcManager(this, new CtcManager.CtcCallback() {
						@Override
						public void onLoginResult(String responseBody) {}
						@Override
						public void onRegisterResult(String responseBody) {}
						@Override
						public void onCardLookupResult(String responseBody) {}
						@Override
						public void onHistoryResult(String responseBody) {
							try {
								// With entries [{code "0", url A}, {code "7", url B}], a coopCode
								// of "7" gives B and "9" falls back to A. If no entry matches and
								// none has code "0", url stays "" and that empty address goes to
								// openUrlOrFragment.
								JSONArray response2 = new JSONArray(url2);
								JSONObject response3 = new JSONObject(responseBody);
								if(response2 != null && response3 != null){
									if(!response3.isNull("coopCode")) {
										final String code = response3.getString("coopCode");
										String url = "";
										String defaultUrl = "";
										// the entry with code "0" is the fallback URL
										for (int i = 0; i < response2.length(); i++) {
											JSONObject obj = response2.getJSONObject(i);
											String key = obj.getString("code");
											if (key.equals(code)) {
												url = obj.getString("url");
												break;
											} else if (key.equals("0")) {
												defaultUrl = obj.getString("url");
											}
										}
										if (url == null || url.length() == 0) {
											url = defaultUrl;
										}
										final String url3 = new String(url);
										// Posting to the main looper runs the fragment work on the
										// main thread, whatever thread delivers the callback.
										final Handler handler = new Handler(Looper.getMainLooper());
										handler.post(new Runnable() {
											@Override
											public void run() {
												Bundle args3 = new Bundle();
												args3.putString("MOVE_URL", url3);
												args3.putString("ACCESS", "1");
												openUrlOrFragment(url3, args3);
											}
										});
										// This return still runs the finally block, so adShowing
										// is cleared before the posted runnable opens the URL.
										return;
									}
								}
								adShowing = false;
							} catch (JSONException e) {
							} finally {
								adShowing = false;
							}
						}
						@Override
						public void onStatusResult(String responseBody) {}
						@Override
						public void onUserInfoResult(String responseBody) {}
					});
					// Without a CTC login, a link page receives the raw JSON text as TARGET_URL.
					// With one, fetchHistory triggers onHistoryResult above.
					if (!ctcManager.isLoggedIn()) {
						CtcLinkPageFragment ctcTopImageFragment = new CtcLinkPageFragment();
						ctcTopImageFragment.setRootActivity(RootActivityImpl.this);
						Bundle args = new Bundle();
						args.putString("TARGET_URL", moveUrlAddress);
						ctcTopImageFragment.setArguments(args);
						getSupportFragmentManager().beginTransaction()
								.replace(R.id.container, ctcTopImageFragment, "fragment_linkpage")
								.addToBackStack("fragment_linkpage").commit();
						return;
					} else {
						ctcManager.fetchHistory();
					}
					return;
			}else if(moveUrlAddress == null || moveUrlAddress.equals("")){
				adShowing = false;
				return;
			}else{
				// Once appReady is true, the guard is released up front. An http or https address
				// gets appendMembersParam and opens in the browser, and any other address shows
				// the error dialog.
				if(appReady){
					adShowing = false;
					if(moveUrlAddress.startsWith("http")){
						externalLinkOpened = true;
						String url = appendMembersParam(moveUrlAddress);
						Uri uri = Uri.parse(url);
						Intent myWebLink = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(myWebLink);
						return;
					}else{
						String errorTitle = this.resources.getString(R.string.dialog_error_title);
						String errorMsg = this.resources.getString(R.string.dialog_address_enabled);
						String errorButton = this.resources.getString(R.string.dialog_button_close);
						new AlertDialog.Builder(this).setTitle(errorTitle).setMessage(errorMsg)
								.setPositiveButton(errorButton, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show().setCancelable(false);
						return;
					}
				}else if(moveUrlAddress.startsWith("http")||moveUrlAddress.startsWith("https")){
					// Before appReady, a web address opens in a new in-app WebFragment under
					// fragment_web, and any other address is dropped silently.
					Bundle args = new Bundle();
					args.putString("MOVE_URL", moveUrlAddress);
					jp.gartador.copro.fragment.WebFragment fragment5 = new jp.gartador.copro.fragment.WebFragment();
					fragment5.setArguments(args);
					fragment5.setRootActivity(this);
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
							.replace(R.id.container, fragment5, "fragment_web");
					name = "fragment_web";
					ft.addToBackStack(name).commit();
					return;
				}else{
					adShowing = false;
					return;
				}
			}
        } else {
			return;
		}

		// Shared push for branches that set fragment and name and did not return.
		replaceFragment(fragment, name,false, true);
    }

    /*
     * Main activity that hosts the content, footer, drawer and web fragments, and holds app-wide
     * static state (user data, config, ticket list) for them. Search fragments get their busy flags
     * reset through the alert dialog built here. Web pages load through a client that shows a spinner
     * and then runs script to raise the first code element's text as a JavaScript alert. A chrome
     * client catches that alert, hides the web view and passes the text to introduceFragment. JSON
     * requests are built around the stored user id and sent through ConfigLoadTask.
     */
	public int requestCode;
	public String TAG;
	public float mKeisuu;
	/**
	 * When this is 0 and the drawer image type is nonzero, the drawer image is shown; any other
	 * count hides it.
	 */
	public int connectionCount;
	
	/**
	 * The container flag is set before the show transaction and cleared only after the hide
	 * transaction is queued, so the container stays visible while the fragment is still shown.
	 */
	public void setFooterVisible(boolean visible) {
		// ドロワー内の画像はフッター状態に合わせて切り替える
		if(appConfig.drawerImageType != 0){
			ImageView image= (ImageView)drawerLayout.findViewById(jp.gartador.copro.R.id.imageView1);
			// For example, with connectionCount 0 the image becomes VISIBLE and with 3 it becomes
			// INVISIBLE, whatever the visible argument is.
			image.setVisibility((connectionCount == 0) ? View.VISIBLE : View.INVISIBLE);
		}
		if(visible){
			 footerFragment.setContainerVisible(visible);
			 getSupportFragmentManager().beginTransaction()
			 .show(footerFragment).commit();
		}else {
			// footerFragmentを隠す
			 getSupportFragmentManager().beginTransaction()
			 .hide(footerFragment).commit();
			footerFragment.setContainerVisible(visible);
		}
	}
	
	public float getDensity() {
		return mKeisuu;
	}

	/**
	 * Clicking the button clears the stored dialog and resets both search fragments' flags, so a
	 * new search can start; any loading indicator is hidden as soon as the dialog appears.
	 */
	public void showAlertDialog(String messageTitle, String messageDetail, String buttonCaption){		
		dialog = new AlertDialog.Builder(this)
		.setTitle(messageTitle)
		.setMessage(messageDetail)
		.setPositiveButton(buttonCaption, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RootActivityImpl.this.dialog = null;
				if(appSearchOmiseFragment != null){
					appSearchOmiseFragment.searchStarted = false;
				}
				if(appSearchWagamachiFragment != null){
					appSearchWagamachiFragment.searching = false;
				}
			}
		}).show();
		// Set after show: with cancel disabled the button is the only way out, so the reset in
		// onClick always runs.
		dialog.setCancelable(false);
		this.showLoading(false);
	}

	public void showFooterMessage(String messageText,
			NavigationButton button) {
		if(button == null){
			button = new NavigationButton(this);
			button.setNavigation(messageText, NavigationButton.NavigationType.NAVIGATION_FOOTER, false);
		}
		// The footer tab index comes from where the drawer menu places this button among its
		// footer entries.
		int currentItem = connectionHelper.indexOfFooter(button);
		footerFragment.selectTab(currentItem);
	}
	
	public void moveToTicketDetail(int id) {
		TicketList.Ticket ticket = null;
		// Linear scan that keeps the first ticket whose id matches.
		for(TicketList.Ticket data : accountHelper.getTickets()){
			if(data.getTicketsId() == id){
				ticket = data;
				break;
			}
		}
		int ticketId = ticket.getTicketsId();
		Bundle bundle = new Bundle();
		bundle.putInt("TICKET_ID", ticketId);
		onLog("RootActivity", "move_ticket_detail", bundle);
	}
	
	public void openWebFragment(String url){
		Bundle bundle = new Bundle();
		bundle.putString("MOVE_URL", url);
		// A new WebFragment is made on every call; it replaces the container and goes on the back
		// stack, so Back returns to the previous fragment with the reverse slide.
		searchResultFragment = new jp.gartador.copro.fragment.shop.WebFragment();
		searchResultFragment.setArguments(bundle);
		searchResultFragment.setActivity(this);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(
				jp.gartador.copro.R.anim.fragment_slide_left_enter,
				jp.gartador.copro.R.anim.fragment_slide_left_exit,
				jp.gartador.copro.R.anim.fragment_slide_right_enter,
				jp.gartador.copro.R.anim.fragment_slide_right_exit
		);
		transaction.replace(jp.gartador.copro.R.id.container, searchResultFragment, "fragment_web_omise")
		.addToBackStack("fragment_web_omise")
		.commit();	
	}
	
	// Wraps the values in a JSON object keyed by the user id and sends it
	public void sendJsonRequest(String key, String arrays){
		// For example, user id u1, key ids and arrays 1,2 give {"u1":{"ids" : [1,2]}}; arrays is
		// inserted raw, so it must already be valid JSON array elements.
		String data = "{\""+userInfo.getUserId()+"\":{\""+key+"\" : ["+arrays+"]}}";
		JSONObject json = null;
		try {
			json = new JSONObject(data);
		} catch (JSONException e) { }
		ConfigLoadTask task = new ConfigLoadTask();
		// If parsing failed, json is still null and String.valueOf passes the text "null".
		task.execute(String.valueOf(json), "1");
	}

    /*
     * Routes every screen event raised by the app's fragments through onMessage and turns each one
     * into a server request, a back-stack pop, a drawer toggle, an alert dialog or an outside intent.
     * onMessage first handles a few actions that do not depend on the sender, then branches on
     * screenName and only inside a screen branch on action, so one action string can lead to different
     * requests on different screens. State that later requests rely on lives in fields of the
     * activity: coordinates, appId, search word, category and the stamp latches. Query strings are
     * built from these fields when an event arrives. Two nested WebView clients show a page's
     * JavaScript alerts as messages and drive an authorization page whose first code element is
     * reported through such an alert.
     */

    /*
     * アプリのトップ画面
     */

    /**
     * Dispatch order matters: maintenance and page_back return at once; the back_* actions run
     * next; then one long else-if chain tests a few actions, then screenName, and at the end the
     * remaining sender-independent actions. An action tested after the screen branches, such as
     * beacon_notice, is reached only when screenName matches none of them.
     */
    @Override
    public void onMessage(String screenName, String action, Object data) {
        Uri uri_tel = null;

        // Returning here keeps the rest of the method from reacting to this event.
        if (action.equals("maintenance")) {
            logEvent("BASE_THEMA_REQUEST_START", null);
            return;
        }
        if (action.equals("page_back")) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        if (action.equals("back_omise_app")) {
            // popBackStack only queues the pop, so the entry count and names read here do not
            // change during the loop; every matching entry queues its own pop, and this loop does
            // not stop at the first match.
            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("fragment_app_search_omise") || getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_OMISEAPP")) {
                    // With no cached shops the pop is keyed to the search entry, even when the
                    // entry that matched is the MOVE_OMISEAPP one.
                    if (cachedShopCount == 0) {
                        getSupportFragmentManager().popBackStack("fragment_app_search_omise", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_OMISEAPP")) {
                        getSupportFragmentManager().popBackStack("MOVE_OMISEAPP", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else {
                        getSupportFragmentManager().popBackStack("fragment_app_search_omise", 0);
                    }
                }
            }
        } else if (action.equals("back_wagamachi_app")) {
            // Same rules as the omise loop, using the wagamachi entry names.
            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("fragment_app_search_wagamachi") || getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_WAGAMACHIAPP")) {
                    if (cachedShopCount == 0) {
                        getSupportFragmentManager().popBackStack("fragment_app_search_wagamachi", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_WAGAMACHIAPP")) {
                        getSupportFragmentManager().popBackStack("MOVE_WAGAMACHIAPP", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else {
                        getSupportFragmentManager().popBackStack("fragment_app_search_wagamachi", 0);
                    }
                }
            }
        }
        // 検索
        if (action.equals("search_app_omise")) {
            // This if chain is separate from the back_* one above, so after a back_* action the
            // screen branches below still run for the same event; for example
            // MemberCardNewFragment sends its name request for any action other than
            // update_timeline.
            Bundle bundle = (Bundle) data;
            searchWord = bundle.getString("SEARCH_WORD");
            // The stored word is sent unencoded; with coordinates 35.5 and 139.25 and word cafe
            // the parameter is latitude=35.5&longitude=139.25&search_word=cafe&page=1.
            logEvent("GET_LIST_SHOP_SEARCH_WORD",
                    "latitude=" + latitude + "&longitude=" + longitude + "&search_word=" + searchWord + "&page=" + 1);
        } else if (action.equals("search_all_app_omise")) {
            // Both search_all actions send the same request with the same parameters, always
            // starting at page 1.
            logEvent("GET_LIST_SHOP_CODE",
                    "latitude=" + latitude + "&longitude=" + longitude + "&page=" + 1);
        } else if (action.equals("search_all_app_wagamachi")) {
            logEvent("GET_LIST_SHOP_CODE",
                    "latitude=" + latitude + "&longitude=" + longitude + "&page=" + 1);
        } else if (action.equals("search_app_shop")) {
            Bundle bundle = (Bundle) data;
            industryCategory = bundle.getString("INDUSTRY_CATEGORY");
            // The chosen category is stored in industryCategory and sent as industry_type, e.g.
            // industry_type=food&page=1 after the coordinates.
            logEvent("GET_LIST_SHOP_INDUSTRY_CATEGORY",
                    "latitude=" + latitude + "&longitude=" + longitude + "&industry_type=" + industryCategory + "&page=" + 1);
        } else if (action.equals("load_more_app_shop")) {
            Bundle bundle = (Bundle) data;
            String type = bundle.getString("TYPE");
            String type_value = bundle.getString("TYPE_VALUE");
            // The page is read under the key Page with a capital P and sent as the text it holds.
            String page = bundle.getString("Page");
            String parameter = null;
            // TYPE picks the filter: default sends only coordinates, search_word and
            // industry_category add TYPE_VALUE under their query names; any other TYPE leaves
            // parameter null and the request is still sent with null.
            if (type.equals("default")) {
                parameter = "latitude=" + latitude + "&longitude=" + longitude + "&page=" + page;
            } else if (type.equals("search_word")) {
                parameter = "latitude=" + latitude + "&longitude=" + longitude + "&search_word=" + type_value + "&page=" + page;
            } else if (type.equals("industry_category")) {
                parameter = "latitude=" + latitude + "&longitude=" + longitude + "&industry_type=" + type_value + "&page=" + page;
            }
            logEvent("LOAD_MORE_APP_SHOP", parameter);
        } else if (action.equals("load_app_omise")) {
            Bundle bundle = (Bundle) data;
            int shop_id = bundle.getInt("SHOP_ID");
            forceRegistration = true;
            // The shop id is passed as text together with the two setting names as the task's
            // arguments.
            new AppDatDownloadTask().execute(String.valueOf(shop_id), "app_setting", "app_customize");
        }
        else if (action.equals("request_app_data")) {
            Bundle bundle = (Bundle) data;
            String app_id = bundle.getString("APP_ID");
            // Here the parameter is the bare app id, not a name=value pair.
            logEvent("GET_DATA_APP_SETING", app_id);
        }
        // 引き継ぎ
        else if (action.equals("member_transfer")) {
            Bundle bundle = (Bundle) data;
            String transfer = bundle.getString("TRANSFER");
            // A transfer code ABC12 gives name=TRANSFER_CODE&value=ABC12.
            String parameter = "name=" + "TRANSFER_CODE" + "&value=" + transfer;
            logEvent("MOVE_USER_CHECK_REQUEST_START", parameter);
        }
        // 紹介
        else if (action.equals("member_introduce")) {
            Bundle bundle = (Bundle) data;
            String invite = bundle.getString("INVITE");
            // The preference file name joins the config key and appId with an underscore, so each
            // app id keeps its own invite failure count.
            SharedPreferences preferences = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + appId, Context.MODE_PRIVATE);
            int inviteFaile = preferences.getInt("INVITE_FAILE", 0);
            // A stored count of 5 or more blocks the invite and shows a non-cancelable dialog; at
            // 4 or below the invite tag is saved and registration opens.
            if (inviteFaile >= 5) {
                String title = resources.getString(R.string.dialog_confirm_title);
                String message = resources.getString(R.string.dialog_invite_enabled);
                String ok = resources.getString(R.string.dialog_button_close);
                new AlertDialog.Builder(RootActivityImpl.this).setTitle(title).setMessage(message)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RootActivityImpl.this.headerBinder.enableButtons();
                            }
                        })
                        .show().setCancelable(false);
            } else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("INVITE_TAG", invite);
                // commit writes synchronously, so the invite tag is stored before the registration
                // screen is opened.
                editor.commit();
                onLog(screenName, "move_registration", null);
            }
        }
        // 機種変更
        else if (action.equals("change_transcode")) {
            logEvent("CHANGE_TRANSFER_REQUEST_START", null);
        }
        // 会員登録
        else if (action.equals("member_regist")) {
            // A single space marks a key missing from the bundle; only those exact values are
            // treated as absent further down.
            String transfer = " ",invite = " ";
            boolean isAttr_set = false, isAttr_regist = false;
            Bundle bundle = (Bundle) data;
            if (bundle.containsKey("TRANSFER")) {
                transfer = bundle.getString("TRANSFER");
            }
            if (bundle.containsKey("INVITE")) {
                invite = bundle.getString("INVITE");
            }
            if (bundle.containsKey("ATTR_SET")) {
                isAttr_set = bundle.getBoolean("ATTR_SET");
            }
            if (bundle.containsKey("ATTR_REGIST")) {
                isAttr_regist = bundle.getBoolean("ATTR_REGIST");
            }
            // Without a transfer code: an invite of - or blank, or ATTR_REGIST set, goes to the
            // attribute screen when ATTR_SET is true, else to ATTR_REGIST_REQUEST or the plain
            // registration request. Any other invite follows the same limit check as
            // member_introduce. A transfer code skips all of this and sends the transfer check.
            if (transfer.equals(" ")) {
                // ATTR_REGIST true bypasses the invite check even when an invite code was given;
                // e.g. invite X1 with ATTR_REGIST true and ATTR_SET false sends
                // ATTR_REGIST_REQUEST.
                if (invite.equals("-") || invite.equals(" ") || isAttr_regist) {
                    if (isAttr_set) {
                        onLog(screenName, "move_attr", null);
                    } else {
                        if (isAttr_regist) {
                            logEvent("ATTR_REGIST_REQUEST", null);
                        } else {
                            logEvent("USER_REGIST_REQUEST_START", null);
                        }
                    }
                } else {
                    SharedPreferences preferences = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + appId, Context.MODE_PRIVATE);
                    int inviteFaile = preferences.getInt("INVITE_FAILE", 0);
                    if (inviteFaile >= 5) {
                        String title = resources.getString(R.string.dialog_confirm_title);
                        String message = resources.getString(R.string.dialog_invite_enabled);
                        String ok = resources.getString(R.string.dialog_button_close);
                        new AlertDialog.Builder(RootActivityImpl.this).setTitle(title).setMessage(message)
                                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        RootActivityImpl.this.headerBinder.enableButtons();
                                    }
                                })
                                .show().setCancelable(false);
                    } else {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("INVITE_TAG", invite);
                        editor.commit();
                        onLog(screenName, "move_registration", null);
                    }
                }
            } else {
                String parameter = "name=" + "TRANSFER_CODE" + "&value=" + transfer;
                logEvent("MOVE_USER_CHECK_REQUEST_START", parameter);
            }
        }
        // 会員証
        else if (action.equals("member_user")) {
            // The counter is reset before the request so it starts at 0 for this member card flow.
            clickCount = 0;
            logEvent("FUTURE_PAY_USER_REQUEST_START", null);
        }
        // 属性未入力アラート
        else if (action.equals("ATTR_ALERT")) {
            // The dialog cannot be canceled by back or an outside tap; its close button only
            // dismisses it.
            String title = resources.getString(R.string.dialog_error_title);
            String message = resources.getString(R.string.dialog_attribute_notenter);
            String ok = resources.getString(R.string.dialog_button_close);
            new AlertDialog.Builder(RootActivityImpl.this).setTitle(title).setMessage(message).setPositiveButton(ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show().setCancelable(false);
        }
        // 会員証番号更新
        else if (action.equals("update_card_number")) {
            // For this action data is the card number as a String, not a Bundle.
            logEvent("MEMBER_CARD_NUMBER_REQUEST_START", (String) data);
        }
        // 予約機能
        else if (action.equals("CALL_RESERVE")) {
            openMoveTarget();
        }
        // ナビゲーション
        else if (screenName.equals("NavigationFragment")) {
            // ナビゲーション左
            if (action.equals("navigation_left")) {
                // data is an Integer tab position; the keyboard is hidden before the animating
                // check, so it hides even when the tap is ignored.
                int position = (Integer) data;
                hideKeyboard(this);
                if (animating) return;
                switch (position) {
                    // Position 0 toggles the left drawer.
                    case 0:
                        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            drawerLayout.closeDrawer(Gravity.LEFT);
                        } else {
                            drawerLayout.openDrawer(Gravity.LEFT);
                        }
                        break;
                    // 戻る
                    case 1:
                    // Positions 1 and 2 both pop one back stack entry.
                    case 2:
                        getSupportFragmentManager().popBackStack();
                        break;
                    case 6:
                        // Flag 0 pops every entry above the one named fragment_top and keeps that
                        // entry, returning to the top screen.
                        getSupportFragmentManager().popBackStack("fragment_top", 0);
                        break;
                    case 4:
                        // isScrolled and moveCounter change before the view check, so they change
                        // even when no list view exists and the method returns.
                        isScrolled = true;
                        moveCounter++;
                        if (hasShopListView) {
                            onLog(screenName, "move_app_omise", null);
                        } else if (hasWagamachiView) {
                            onLog(screenName, "move_app_wagamachi", null);
                        } else {
                            return;
                        }
                        break;
                    case 5:
                        // Same target choice as position 4 but without touching the counters and
                        // without returning early.
                        if (hasShopListView) {
                            onLog(screenName, "move_app_omise", null);
                        } else if (hasWagamachiView) {
                            onLog(screenName, "move_app_wagamachi", null);
                        }
                        break;
                    default:
                        break;
                }
            }
            // ナビゲーション右
            else if (action.equals("navigation_right")) {
                int position = (Integer) data;
                hideKeyboard(this);
                // The drawer is closed before the animating check, so it closes even when the tap
                // is then ignored.
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
                if (animating) return;
                switch (position) {
                    // マイページ
                    case 0:
                        // Every case in this switch swallows any exception, so a failing step
                        // leaves the screen as it is with no message.
                        try {
                            if (changed) {
                                onLog("Drawer", "move_setting", null);
                            } else if (!isDefaultLayout) {
                                onLog(screenName, "move_member", null);
                            } else {
                                onLog(screenName, "move_member_card", null);
                            }
                            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                                drawerLayout.closeDrawer(Gravity.LEFT);
                            }
                        } catch (Exception e) {
                        }
                        break;
                    // 履歴
                    case 1:
                        try {
                            // Opens the timeline in the history fragment, then closes the drawer
                            // if it is still open.
                            historyFragment.openTimeline();
                            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                                drawerLayout.closeDrawer(Gravity.LEFT);
                            }
                        } catch (Exception e) {
                        }
                        break;
                    // ホーム
                    case 2:
                        try {
                            // Flag 0 keeps the fragment_top entry and pops everything above it.
                            getSupportFragmentManager().popBackStack("fragment_top", 0);
                        } catch (Exception e) {
                        }
                        break;
                    // タイムライン追加
                    case 3:
                        try {
                            // The request carries no parameter; the timeline image comes from
                            // state held elsewhere.
                            logEvent("TIMELINE_ADD_IMAGE_REQUEST_START", null);
                        } catch (Exception e) {
                        }
                        break;
                    case 5:
                        try {
                            getSupportFragmentManager().popBackStack();
                        } catch (Exception e) {
                        }
                        break;
                    case 6:
                        try {
                            // Without a shop list or wagamachi view the method returns at once.
                            if (hasShopListView) {
                                onLog(screenName, "move_app_omise", null);
                            } else if (hasWagamachiView) {
                                onLog(screenName, "move_app_wagamachi", null);
                            } else {
                                return;
                            }
                        } catch (Exception e) {
                        }
                        break;
                    case 7:
                        try {
                            // Unlike the back_* action loops, this loop stops after the first
                            // matching entry, so at most one pop is queued.
                            if (hasShopListView) {
                                for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                                    if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("fragment_app_search_omise") || getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_OMISEAPP")) {
                                        if (cachedShopCount == 0) {
                                            getSupportFragmentManager().popBackStack("fragment_app_search_omise", i + 1);
                                        } else if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_OMISEAPP")) {
                                            getSupportFragmentManager().popBackStack("MOVE_OMISEAPP", i + 1);
                                        } else {
                                            getSupportFragmentManager().popBackStack("fragment_app_search_omise", i);
                                        }
                                        break;
                                    }
                                }
                            } else if (hasWagamachiView) {
                                for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                                    if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("fragment_app_search_wagamachi") || getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_WAGAMACHIAPP")) {
                                        if (cachedShopCount == 0) {
                                            getSupportFragmentManager().popBackStack("fragment_app_search_wagamachi", i + 1);
                                        } else if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_WAGAMACHIAPP")) {
                                            getSupportFragmentManager().popBackStack("MOVE_WAGAMACHIAPP", i + 1);
                                        } else {
                                            getSupportFragmentManager().popBackStack("fragment_app_search_wagamachi", i);
                                        }
                                        break;
                                    }
                                }
                            } else {
                                return;
                            }
                        } catch (Exception e) {
                        }
                        break;

                    // マイID
                    case 10:
                        try {
                            // Builds a drawer-type NavigationButton for MYPAGE with empty extra
                            // fields and hands it to onEvent as if it had been tapped.
                            NavigationButton button = new NavigationButton(RootActivityImpl.this);
                            button.setNavigation("MYPAGE,,", NavigationButton.NavigationType.NAVIGATION_DRAWER, false);
                            onEvent(screenName, button);
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        // Unknown positions leave the method at once.
                        return;
                }
            }
            else if (action.equals("navigation_custom")) {
                // Positions are numbered differently here than in left and right navigation; every
                // position but 1 closes an open drawer before the switch.
                int position = (Integer) data;
                if (animating) return;
                if (position != 1 && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
                switch (position) {
                    case 1:
                        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            drawerLayout.closeDrawer(Gravity.LEFT);
                        } else {
                            drawerLayout.openDrawer(Gravity.LEFT);
                        }
                        break;
                    // 戻る
                    case 3:
                        getSupportFragmentManager().popBackStack();
                        break;
                    case 2:
                        new CategoryFragment();
                        new Bundle();
                        getSupportFragmentManager().popBackStack();
                        break;
                    case 5:
                        getSupportFragmentManager().popBackStack("fragment_top", 0);
                        break;
                    // マイページ
                    case 4:
                        // Same My Page choice as right navigation position 0, but exceptions here
                        // are not caught.
                        if (changed) {
                            onLog("Drawer", "move_setting", null);
                        } else {
                            if (!isDefaultLayout) {
                                onLog(screenName, "move_member", null);
                            } else {
                                onLog(screenName, "move_member_card", null);
                            }
                        }
                        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            drawerLayout.closeDrawer(Gravity.LEFT);
                        }
                        break;
                    // 履歴
                    case 6:
                        // Not wrapped in try/catch, so any exception from openTimeline leaves
                        // onMessage.
                        historyFragment.openTimeline();
                        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            drawerLayout.closeDrawer(Gravity.LEFT);
                        }
                        break;
                    // タイムライン追加
                    case 7:
                            logEvent("TIMELINE_ADD_IMAGE_REQUEST_START", null);
                        break;
                    // 設定
                    case 9:
                        // Position 9 always opens settings, whatever changed or isDefaultLayout
                        // hold.
                        onLog("Drawer", "move_setting", null);
                        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            drawerLayout.closeDrawer(Gravity.LEFT);
                        }
                        break;
                    // マイID
                    case 10:
                        // Same MYPAGE button as right navigation position 10.
                        NavigationButton button = new NavigationButton(RootActivityImpl.this);
                        button.setNavigation("MYPAGE,,", NavigationButton.NavigationType.NAVIGATION_DRAWER, false);
                        onEvent(screenName, button);
                        break;
                    default:
                        return;
                }
            }
        }
        // スタンプ取得
        else if (screenName.equals("StampFragment")) {
            // Only the first complete_stamp is acted on; beaconForce stays true afterwards, so
            // later ones fall through with no effect.
            if (action.equals("complete_stamp") && !beaconForce) {
                beaconForce = true;
                isSoundOn = true;
                logEvent("STAMP_COMPLETE_COUPON_REQUEST", null);
                // When rank-up stamps are off, the normal stamp is shown right after the
                // completion request is sent.
                if (!appConfig.isRankupStampOn()) {
                    if (isSoundOn) {
                        isSoundOn = false;
                        showNormalStamp();
                    }
                }
            } else if (action.equals("unread_stamp_update")) {
                logEvent("UNREAD_STAMP_REQUEST_START", null);
            } else if (action.equals("nec_stamp_add")) {
                Bundle bundle = (Bundle) data;
                // Checks run in order: a failed add shows the add error; otherwise a previous add
                // or a completed card shows the network error; only the first successful add sends
                // the request.
                if (!bundle.getBoolean("RESULT")) {
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_stamp_add_error);
                    String ok = resources.getString(R.string.dialog_button_ok);
                    showAlertDialog(title, message, ok);
                } else if (alertShown) {
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_stamp_network_error);
                    String ok = resources.getString(R.string.dialog_button_ok);
                    showAlertDialog(title, message, ok);
                } else if (beaconForce) {
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_stamp_network_error);
                    String ok = resources.getString(R.string.dialog_button_ok);
                    showAlertDialog(title, message, ok);
                } else {
                    alertShown = true;
                    // Here the parameter is the fixed text StampPlus, not a name=value pair.
                    logEvent("STAMP_NEC_ADD_REQUEST_START", "StampPlus");
                }
            }
        }
        //futurepay登録
        else if (screenName.equals("FuturePayRegistFragment")) {
            // futurepay番号登録
            if (action.equals("futurepay_regist_number")) {
                // The counter is reset before each FuturePay request, as for member_user.
                clickCount = 0;
                logEvent("FUTURE_PAY_REGIST_NUMBER", null);
            }
            // futurepayアクティベート
            else if (action.equals("futurepay_activate")) {
                clickCount = 0;
                logEvent("FUTURE_PAY_ACTIVATE_START", null);
            }
        }
        // QR読取
        else if (screenName.equals("QRCodeCameraFragment")) {
            if (action.equals("qrcode_stamp")) {
                // The camera screen is popped before the result is handled, so any dialog appears
                // over the screen beneath it.
                fragmentManager.popBackStack();
                Bundle bundle = (Bundle) data;
                if (alertShown) {
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_stamp_network_error);
                    String ok = resources.getString(R.string.dialog_button_ok);
                    showAlertDialog(title, message, ok);
                } else if (beaconForce) {
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_stamp_network_error);
                    String ok = resources.getString(R.string.dialog_button_ok);
                    showAlertDialog(title, message, ok);
                } else {
                    alertShown = true;
                    // The same one-request rule as nec_stamp_add applies; e.g. app 12, user 34,
                    // code 56 gives apps_id=12&users_id=34&qr_codes_id=56, and a missing code
                    // gives an empty qr_codes_id.
                    String parameter = "apps_id=" + appId + "&users_id=" + userInfo.getUserId() + "&qr_codes_id=" + bundle.getString("QRCODE_ID", "");
                    logEvent("QRCODE_STAMP_ADD_REQUEST_START", parameter);
                }
            }
        }
        // 予約画面
        else if (screenName.equals("ReserveFragment")) {
            if (action.equals("reserve_add")) {
                Bundle b = (Bundle) data;
                // -1 means no RESERVE_ID was given; the id parameter is then left out, and any
                // other value is sent as id.
                int reserveId = b.getInt("RESERVE_ID", -1);
                String reserve_content = b.getString("RESERVE_CONTENT", "");
                String reserve_date = b.getString("RESERVE_DATE", "");
                String reserve_start = b.getString("RESERVE_START", "");
                String reserve_end = b.getString("RESERVE_END", "");
                String userId = userInfo.getUserId();
                // A reservation needs a user id; without one an error dialog is shown and nothing
                // is sent.
                if (userId != null && userId.length() > 0) {
                    String parameter = "users_id=" + userId;
                    if (reserveId != -1) {
                        parameter += "&id=" + String.valueOf(reserveId);
                    }
                    // RESERVE_DATE must hold at least three slash-separated parts, taken in order
                    // as year, month and date.
                    String[] date = reserve_date.split("/");
                    parameter += "&year=" + date[0] + "&month=" + date[1] + "&date=" + date[2];
                    // start is always sent, empty when missing; end is left out when empty;
                    // content falls back to a single space.
                    if(!reserve_start.isEmpty() && !reserve_start.equals("")) {
                        parameter += "&start=" + reserve_start;
                    }
                    else {
                        parameter += "&start=" + "";
                    }
                    if(!reserve_end.isEmpty() && !reserve_end.equals("")) {
                        parameter += "&end=" + reserve_end;
                    }
                    if(!reserve_content.isEmpty() && !reserve_content.equals("")) {
                        parameter += "&content=" + reserve_content;
                    }
                    else {
                        parameter += "&content=" + " ";
                    }
                    logEvent("RESERVE_ADD_REQUEST_START", parameter);
                } else {
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_regist_error);
                    String close = resources.getString(R.string.dialog_button_close);
                    showAlertDialog(title, message, close);
                }
            }
        }
        //　タイムライン詳細
        else if (screenName.equals("TimelineDetailFragment")) {
            if (action.equals("timeline_detail_magnify")) {
                // data is handed to the dialog as it is, and the dialog is shown under the tag
                // close.
                ImageDialogFragment newFragment = new ImageDialogFragment();
                newFragment.setImage(data);
                newFragment.show(fragmentManager, "close");
            } else if (action.equals("update_unread_timeline")) {
                Bundle bundle = (Bundle) data;
                // UNREAD_TIMELINE_LIST is always sent empty; only the unread count from userInfo
                // is passed on.
                String param = "id=" + userInfo.getUserId() +
                        "&UNREAD_TIMELINE_LIST=" + "" +
                        "&UNREAD_TIMELINE_ADDNUM=" + String.valueOf(userInfo.getUnreadTimelineCount());
                logEvent("UPDATE_UNREAD_TIMELINE_START", param);
            }
        }
        // タイムライン編集
        else if (screenName.equals("TimelineEditFragment")) {
            if (action.equals("timeline_edit_get")) {
                // Request code 1000 tells the activity result that the picked image belongs to
                // timeline editing; settings use 1001 and the web file chooser 1002.
                Intent i = new Intent();
                i.setType("image/*");
                i.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(i, 1000);
            } else if (action.equals("timeline_edit_remove")) {
                logEvent("TIMELINE_REMOVE_REQUEST_START", null);
            }
        }
        // チケット一覧
        else if (screenName.equals("TicketListFragment")) {
            if (action.equals("update_ticket")) {
                // The same update_ticket action sends TICKET_REQUEST here but
                // TICKET_DETAIL_REQUEST from the detail screen.
                logEvent("TICKET_REQUEST", null);
            }
        }
        // チケット詳細
        else if (screenName.equals("TicketDetailFragment")) {
            if (action.equals("update_ticket")) {
                logEvent("TICKET_DETAIL_REQUEST", null);
            } else if (action.equals("update_read_ticket")) {
                Bundle bundle = (Bundle) data;
                String ticketId = bundle.getString("TICKET_ID", "");
                // A missing TICKET_ID gives an empty id, e.g. users_id=34&id=.
                String parameter = "users_id=" + userInfo.getUserId() + "&id=" + ticketId;
                logEvent("TICKET_READ_REQUEST", parameter);
            }
        }
        // お知らせ
        else if (screenName.equals("NewsDetailFragment")) {
            if (action.equals("open_news")) {
                Bundle bundle = (Bundle) data;
                int newsId = bundle.getInt("NEWS_ID");
                // Opening a news item sends a news_id query; marking it read instead goes through
                // sendJsonRequest with the news type and the id as text.
                String parameter = "news_id=" + String.valueOf(newsId);
                logEvent("OPEN_NEWS_REQUEST_START", parameter);
            }
            else if (action.equals("news_unread_update")) {
                Bundle bundle = (Bundle) data;
                int newsId = bundle.getInt("NEWS_ID");
                sendJsonRequest("news", String.valueOf(newsId));
            }
        }
        // WebView
        else if (screenName.equals("WebFragment")) {
            if (action.equals("open_file")) {
                // The chooser wraps the openable image picker under a localized title.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                i = Intent.createChooser(i, this.resources.getString(R.string.file_selection));
                startActivityForResult(i, 1002);
            }
        }
        // クーポン詳細
        else if (screenName.equals("CouponDetailFragment")) {
            if (action.equals("scratch_clear")) {
                Bundle bundle = (Bundle) data;
                // bundle.get accepts any stored type and its text form is sent, e.g.
                // id=7&scratched_flag=1.
                String parameter = "id=" + bundle.get("COUPON_ID") + "&scratched_flag=1";
                logEvent("COUPON_SCRATCH_CLEAR_REQUEST_START", parameter);
            } else if (action.equals("COUPON_USE")) {
                Bundle bundle = (Bundle) data;
                // Unlike scratch_clear, the id here is read with getInt, which returns 0 when the
                // key is missing.
                logEvent("COUPON_USE_REQUEST_START",
                        "id=" + String.valueOf(bundle.getInt("COUPON_ID")));
            } else if (action.equals("OPEN_URL")) {
                // Opens the reservation URL from appConfig in whatever app handles a view intent.
                Uri uri = Uri.parse(appConfig.getReserveUrl());
                Intent mainIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(mainIntent);
            } else if (action.equals("CALLING")) {
                uri_tel = Uri.parse("tel:" + appConfig.getReserveTel());
                // ACTION_CALL places the call directly and needs the CALL_PHONE permission;
                // without it startActivity throws a SecurityException.
                Intent callIntent = new Intent(Intent.ACTION_CALL, uri_tel);
                startActivity(callIntent);
            } else if (action.equals("update_unread_coupon")) {
            } else if (action.equals("coupon_stamp_end")) {
                // 一定時間待ってからトップに戻り、クーポン画面へ遷移する
                try {
                    // Waits 5000 ms on the thread that delivered the event, then posts the
                    // navigation to the main looper so the fragment calls run on the UI thread.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // callAttempts is set before the pop and the move to the coupon screen.
                        callAttempts = 9;
                        fragmentManager.popBackStack("fragment_top", 0);
                        onLog("Drawer", "move_coupon", null);
                    }
                });
            }
        }
        // 店舗詳細
        else if (screenName.equals("ShopFragment")) {
            // FAVORITE_REGIST true selects the register request and false the delete request; both
            // send users_id and shops_id, e.g. users_id=34&shops_id=8.
            if (action.equals("FAVORITE_CHANGE")) {
                Bundle bundle = (Bundle) data;
                int shopsId = bundle.getInt("FAVORITE_ID");
                boolean isRegist = bundle.getBoolean("FAVORITE_REGIST");
                String favoriteEvent = isRegist ? "FAVORITE_CHANGE_REGIST_START" : "FAVORITE_CHANGE_DELETE_START";
                logEvent(favoriteEvent, "users_id=" + userInfo.getUserId() + "&shops_id=" + String.valueOf(shopsId));
            }
        }
        // アクセス
        else if (screenName.equals("AccessFragment")) {
            // Same favorite handling as ShopFragment and SettingFragment.
            if (action.equals("FAVORITE_CHANGE")) {
                Bundle bundle = (Bundle) data;
                int shopsId = bundle.getInt("FAVORITE_ID");
                boolean isRegist = bundle.getBoolean("FAVORITE_REGIST");
                String favoriteEvent = isRegist ? "FAVORITE_CHANGE_REGIST_START" : "FAVORITE_CHANGE_DELETE_START";
                logEvent(favoriteEvent, "users_id=" + userInfo.getUserId() + "&shops_id=" + String.valueOf(shopsId));
            } else if (action.equals("CALLING")) {
                // Here data is the phone number as a plain String.
                String tel = (String) data;
                uri_tel = Uri.parse("tel:" + tel);
                Intent callIntent = new Intent(Intent.ACTION_CALL, uri_tel);
                startActivity(callIntent);
            }
            // open_map
            else if (action.equals("open_map")) {
                // 「z=16」は地図のズームレベル
                try {
                    Bundle bundle = (Bundle) data;
                    String location = bundle.getString("LOCATION");
                    // Uri.encode escapes the comma but keeps the parentheses, so location
                    // 35.5,139.25 and shop Cafe give geo:35.5,139.25?q=35.5%2C139.25(Cafe)&z=16;
                    // any exception, such as no map app, is swallowed.
                    String uri = "geo:" + location+ "?q=" + Uri.encode(location+ "(" + bundle.getString("SHOP_NAME") + ")") + "&z=16";
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(mapIntent);
                } catch (Exception e) {
                }
            }
            else if (action.equals("open_url")) {
            }
            // メーラー起動
            else if (action.equals("open_mail")) {
                Bundle bundle = (Bundle) data;
                String mail = bundle.getString("SHOP_MAIL", null);
                // A missing or empty address returns without starting anything.
                if (mail == null) {
                    return;
                }
                if (mail.length() == 0) {
                    return;
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // The message/rfc822 type limits the choice to mail apps, and the address is
                // passed as a one-element array in EXTRA_EMAIL.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
                startActivity(intent);
            }
        }
        // マイページ
        else if (screenName.equals("MemberCardNewFragment")) {
            // Any action other than update_timeline from this screen sends the name update
            // request.
            if (action.equals("update_timeline")) {
                logEvent("UPDATE_TIMELINE_LIST", null);
            } else {
                logEvent("SETTING_NAME_REQUEST_START", null);
            }
        }
        // 設定
        else if (screenName.equals("SettingFragment")) {
            if (action.equals("setting_img_get")) {
                // Request code 1001 marks the result as the settings profile image.
                Intent i = new Intent();
                i.setType("image/*");
                i.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(i, 1001);
            } else if (action.equals("setting_img_regist")) {
                logEvent("SETTING_IMAGE_REQUEST_START", null);
            } else if (action.equals("update_name")) {
                logEvent("SETTING_NAME_REQUEST_START", null);
            } else if (action.equals("update_gender")) {
                logEvent("SETTING_GENDER_REQUEST_START", null);
            } else if (action.equals("update_age")) {
                logEvent("SETTING_AGE_REQUEST_START", null);
            } else if (action.equals("update_work")) {
                logEvent("SETTING_WORK_REQUEST_START", null);
            } else if (action.equals("update_attr1")) {
                logEvent("SETTING_ATTR1_REQUEST_START", null);
            } else if (action.equals("update_attr2")) {
                logEvent("SETTING_ATTR2_REQUEST_START", null);
            } else if (action.equals("setting_regist_birth")) {
                logEvent("SETTING_BIRTH_REQUEST_START", null);
            }
            // 公開設定の更新
            else if (action.equals("PUBLISH_UPDATE")) {
                // Each settings action maps to one request with no parameter, so the data sent
                // comes from state kept elsewhere.
                logEvent("SETTING_PUBLISH_REQUEST_START", null);
            }
            // お気に入り変更
            else if (action.equals("FAVORITE_CHANGE")) {
                Bundle bundle = (Bundle) data;
                int shopsId = bundle.getInt("FAVORITE_ID");
                boolean isRegist = bundle.getBoolean("FAVORITE_REGIST");
                String favoriteEvent = isRegist ? "FAVORITE_CHANGE_REGIST_START" : "FAVORITE_CHANGE_DELETE_START";
                logEvent(favoriteEvent, "users_id=" + userInfo.getUserId() + "&shops_id=" + String.valueOf(shopsId));
            }
        }
        //　datepicker
        else if (screenName.equals("DatePickerDialog")) {
            // The birthday picker sends the same request as the settings screen's
            // setting_regist_birth.
            if (action.equals("setting_regist_birth")) {
                logEvent("SETTING_BIRTH_REQUEST_START", null);
            }
        }
        // ビーコンお知らせ
        else if (action.equals("beacon_notice")) {
            // Reached only when screenName matched none of the screen branches above.
            int beacon_id = ((Bundle) data).getInt("BEACON_ID");
            String parameter = "users_id=" + userInfo.getUserId() + "&ibeacons_id=" + String.valueOf(beacon_id);
            logEvent("BEACON_NOTICE_REQUEST", parameter);
        }
        // ずっとライド
        else if (action.equals("zuttoride_login")) {
            Bundle bundle = (Bundle) data;
            String memberCd = bundle.getString("USER_MOBILE");
            String memberName = bundle.getString("USER_NAME");
            String mobileNo = userInfo.getUserId();
            // The parameter starts with an ampersand; member_cd comes from USER_MOBILE,
            // member_name from USER_NAME and mobile_number from the stored user id.
            String parameter = "&member_cd=" + memberCd + "&member_name=" + memberName + "&mobile_number=" + mobileNo;
            logEvent("ZUTTORIDE_LOGIN", parameter);
        }
        // default
        else {
            // In this last branch only get_zuttoride_member_info sends a request; any other
            // unmatched event is ignored.
            if (action.equals("get_zuttoride_member_info")) {
                logEvent("GET_ZUTTORIDE_MEMBER_INFO", null);
            }
        }
    }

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
    String commonZipPath;
    private GuideFragment guideFragment;
    private File zipDir;
    /**
     * Only onLanguageReady sets it, after a saved language is found; applyLocale will not retry a
     * finished download until it is true.
     */
    private boolean isLanguageReady;
    private boolean activityResultPending;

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
    public void onBeaconUpdated(Beacon2 beacon) {}

    @Override
    public void onBeaconFound(Beacon2 beacon) {}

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

    public float getImageScale() {
        return getEndX();
    }

    public float getScreenWidth() {
        return density;
    }

    public float getScreenHeight() {
        return lastTouchX;
    }

    public float getContentWidth() {
        return density;
    }

    public float getDisplayDensity() {
        return getResources().getDisplayMetrics().density;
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
        reviewListFragment = new jp.gartador.copro.fragment.mylist.WebFragment();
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
        cacheDir2 = zipDir;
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
            if (AppUtils.isNetworkConnected(this)) {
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
            if (!AppUtils.isNetworkConnected(this)) {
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
                if (!beaconAdResponse.shouldShow(this)) {
                    return;
                }
                // Only the first enabled notice is shown; it sets callInProgress, so later calls
                // show the stored ad instead of a new notice.
                for (Notice notice : beaconAdResponse.getNotices()) {
                    if (notice.isEnabled()) {
                        callInProgress = true;
                        showOpenAd("-1", String.valueOf(notice.getQuantity()));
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

    /*
     * Hosts the app's root screen. onCreate sets up storage paths, configuration and services.
     * Notification intents become dialogs that either restart the settings download or return to the
     * top fragment, and picker results are routed back to the fragment that asked for them. Static
     * fields hold the language list, shop list and account settings, so other code can reach them
     * without this instance. Inner classes drive an embedded WebView, relay text from the loaded page
     * through a JavaScript alert, and unpack the shared zip archive before the template unzip step
     * runs.
     */
    /**
     * Built in onCreate as the package name plus ".broadcastToken", and registered as the only
     * action of broadcastFilter.
     */
    public static String broadcastAction;
    public static boolean globalFlag;

    public boolean busy;
    public boolean cancelled;
    public RoadServiceInputFragment roadServiceInputFragment;
    private IntentFilter broadcastFilter;
    public boolean hidden;
    public String label;
    private String appVersion;
    public boolean loaded;
    public boolean started;
    boolean locked;
    public int primaryValue;
    public int secondaryValue;
    public boolean shown;
    public float scale;
    /**
     * Set to true on every activity result, whatever the request code.
     */
    private boolean navigationBlocked;
    public String statusText;
    private BroadcastReceiver networkReceiver;

    /**
     * Builds a non-cancellable language picker. Only languages listed in languageResponse get a
     * radio button, and pressing the button applies the checked choice.
     */
    public void showLanguageDialog(){
        // A dialog left open from an earlier call is dismissed first, so only one picker shows at
        // a time.
        if (alertDialog!= null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        alertDialog = new  Dialog(RootActivityImpl.this);
        View viewInflated = getLayoutInflater().inflate(R.layout.custom_dialog_language, null);
        // Set the custom layout
        alertDialog.setContentView(viewInflated);
        // Set the title of the dialog
        alertDialog.setTitle("Choose language");
        // Set whether the dialog is cancelable or not
        alertDialog.setCancelable(false);
        final RadioGroup languageRadioGroup = (RadioGroup)viewInflated.findViewById(R.id.radio_group);
        Button languageDialogButton = (Button) viewInflated.findViewById(R.id.btn_dialog_language);
        final RadioButton radioButtonVN = (RadioButton)viewInflated.findViewById(R.id.rd_btn_Vn);
        final RadioButton radioButtonEN = (RadioButton)viewInflated.findViewById(R.id.rd_btn_En);
        final RadioButton radioButtonJP = (RadioButton)viewInflated.findViewById(R.id.rd_btn_Ja);
        final RadioButton radioButtonTH = (RadioButton)viewInflated.findViewById(R.id.rd_btn_Th);
        final RadioButton radioButtonChina = (RadioButton)viewInflated.findViewById(R.id.rd_btn_china);
        final RadioButton radioButtonYoruba = (RadioButton)viewInflated.findViewById(R.id.rd_btn_yo);
        // Each radio button is hidden unless its code appears in languageResponse.getLanguages().
        // For example, a list of only "en" and "ja" leaves two choices.
        if(!languageResponse.getLanguages().contains("vi"))
            radioButtonVN.setVisibility(View.GONE);
        if(!languageResponse.getLanguages().contains("ja"))
            radioButtonJP.setVisibility(View.GONE);
        if(!languageResponse.getLanguages().contains("th"))
            radioButtonTH.setVisibility(View.GONE);
        if(!languageResponse.getLanguages().contains("en"))
            radioButtonEN.setVisibility(View.GONE);
        if(!languageResponse.getLanguages().contains("zh_TW"))
            radioButtonChina.setVisibility(View.GONE);
        if(!languageResponse.getLanguages().contains("yo"))
            radioButtonYoruba.setVisibility(View.GONE);
        alertDialog.show();
        languageDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedId = languageRadioGroup.getCheckedRadioButtonId();
               // With no button checked, getCheckedRadioButtonId returns -1. The handler then
               // shows a toast and keeps the dialog open.
               if(selectedId==-1) {
                    Toast.makeText(RootActivityImpl.this, "Choose language!!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // This local shadows the static language field. It starts as "en", so an id that
                // matches none of the buttons falls back to English.
                String language = "en" ;
                if(selectedId == radioButtonVN.getId())
                    language="vi";
                else if (selectedId == radioButtonJP.getId())
                    language="ja";
                else if (selectedId == radioButtonTH.getId())
                    language="th";
                else if (selectedId == radioButtonEN.getId())
                    language="en";
                else if (selectedId == radioButtonChina.getId())
                    language="zh_TW";
                else if (selectedId == radioButtonYoruba.getId())
                    language="yo";
                RootActivityImpl.language = language;
                alertDialog.dismiss();
                // applyLocale gets the static RootActivityImpl.language field, read after
                // it is set, not the local chosen above.
                applyLocale(RootActivityImpl.language);

            }
        });
    }

    /**
     * Appends the shop with the given code to the shop list stored in AppPreferences, but only if
     * that code is not stored yet and appears in shopCodeResponse. It then reloads couponList from
     * the result.
     */
    public void addThemeItem(String  currentShopCode) {
        Gson gson = new Gson();
        ShopAppInfoList item = null;
        appListJson = new JSONArray();

        AppPreferences pre = AppPreferences.getInstance(appContext);
        // Running counter kept in preferences. Each newly added shop takes the current value as
        // its total count, and the counter moves up by one.
        int id = pre .getId();
        String shopId = AppPreferences.getInstance(appContext).getArrayShop();
        ArrayList<ShopAppInfoList> shops = new Gson().fromJson(shopId, new TypeToken<List<ShopAppInfoList>>() {}.getType());
        // Empty or unparsable-to-null stored data becomes an empty list, so the duplicate search
        // below always has a list to walk.
        if(shops==null || shops.size()==0)
            shops = new ArrayList<>();

        ShopAppInfoList storedShop = null;
        for (ShopAppInfoList shop : shops)
            if (shop.getShopCode().equals(currentShopCode)) {
                storedShop = shop;
                break;
            }

        // Only a shop that is not stored yet is taken from the shop list and appended
        if (storedShop == null) {
            for (ShopAppInfoList sP : shopCodeResponse.getApps()) {
                if (sP.getShopCode().equals(currentShopCode)) {
                    item = sP;
                    // Example: the stored id is 5 and code "A" is new. The shop gets total count 5
                    // and the preference becomes 6. A code that is not found leaves the counter
                    // unchanged.
                    item.setTotalCount(id);
                    pre.setId(id + 1);
                    break;
                }
            }

        }

        if (item != null) {
            String data = gson.toJson(item);
            try {
                // An empty string or the literal "null" means nothing is stored yet, so the empty
                // array created above is kept. Otherwise the stored JSON is parsed so the new shop
                // is appended to it.
                if (shopId.length() == 0 || shopId.equals("null")) {

                } else appListJson = new JSONArray(shopId);

                appListJson.put(new JSONObject(data));

            } catch (JSONException je) {
            }

            // The list is rebuilt from the JSON array, so couponList includes the shop just added.
            // When nothing was added, couponList is left as it was.
            couponList = new Gson().fromJson(appListJson.toString(), new TypeToken<List<ShopAppInfoList>>() {
            }.getType());

        }
    }

    /**
     * Decrypts appDataDir/app_setting_<fileName>.dat with the configured key and IV, and parses
     * the JSON into the shared static appSettingsStore. The same object is returned whether or not
     * this succeeded.
     */
    public AccountData loadAppSettings(String fileName) {
        AccountData appSettings = appSettingsStore;
        byte[] decryptedBytes = null;
        String permLevelCacheKey = appDataDir + "/"+"app_setting_"+fileName+".dat";
        String c = AppConfig.getInstance().getConfigKey();
        String d = AppConfig.getInstance().getConfigIv();
        try {
            decryptedBytes =  AesFileDecryptor.decryptFile(c,d,permLevelCacheKey);
            String permLevelCacheRaw = new String(decryptedBytes, "UTF-8");
            currentScreenName = permLevelCacheRaw;
            JSONObject json = new JSONObject(permLevelCacheRaw);
            appSettings.parse(json);
            // The settings file is removed only after decryption and parsing both succeed. On any
            // caught exception it stays on disk and the store keeps its earlier values.
            deleteFileAtPath(permLevelCacheKey);
        } catch (IOException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (InvalidKeyException e) {
        } catch (JSONException e) {
        }
        return appSettings;
    }

    /**
     * Shows a fixed message with an OK button that has no listener, so pressing it only closes the
     * dialog.
     */
    public void showCommError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RootActivityImpl.this);
        builder.setMessage("通信電波の良い場所で再度お試し下さい");
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    @Override
    public void onAccuracyChanged(int sensor, int accuracy) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Set before the request code is checked, so every returning result, including a cancelled
        // one, sets this flag.
        navigationBlocked = true;

        // Request 1000 returns a picked image for the timeline editor. It is decoded at a reduced
        // sample size.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                try {
                    //再度縮小して返す
                    InputStream resultInput = getContentResolver().openInputStream(data.getData());
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    InputStream boundsInput = getContentResolver().openInputStream(data.getData());
                    BitmapFactory.decodeStream(boundsInput, null, options);
                    boundsInput.close();
                    int scale = 2;
                    // Doubles the sample size, starting from 2, until halving again would bring
                    // either dimension in options below 100 pixels. The last value is then used as
                    // inSampleSize.
                    while (true) {
                        if (options.outWidth / scale / 2 < 100 || options.outHeight / scale / 2 < 100) {break;}
                        scale *= 2;
                    }
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = scale;
                    Bitmap bitmap = BitmapFactory.decodeStream(resultInput, null, options);
                    resultInput.close();

                    if (timelineFragment != null) {
                        // The picked image is passed on only if the timeline editor exists. Any
                        // exception while reading it is swallowed and nothing is delivered.
                        this.timelineFragment.setPickedImage(bitmap, data.getData());
                    }
                } catch (Exception e) {
                }
            }

        } else if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                try {
                    InputStream resultInput = getContentResolver().openInputStream(data.getData());
                    Bitmap bitmap = BitmapFactory.decodeStream(resultInput);
                    resultInput.close();

                    if (settingFragment != null) {
                        this.settingFragment.setPhoto(bitmap, data.getData());
                    }
                } catch (Exception e) {
                }
            }

        } else if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                // Chose file on android
                try
                {
                    if(activeFragmentHolder !=null && activeFragmentHolder.hasPendingLoad)
                    {
                        Uri resultUri = null;
                        if (data != null)
                            resultUri = data.getData();
                        activeFragmentHolder.deliverUploadResult(resultUri);
                    }
                    else if(activeFragmentHolder !=null && data.getData().toString().startsWith("file://"))
                    {
                        String path_decrypt= URLDecoder.decode(data.getData().toString().replace("file://",""),"utf-8");
                        activeFragmentHolder.deliverFilePathResult(path_decrypt,data.getData());
                    }//process with uri
                    else if(activeFragmentHolder !=null)
                    {
                        if (data == null || data.getData() == null) {
                            // With no usable data an error dialog is shown. Its close button
                            // reports a null path and URI, so the fragment still gets an answer.
                            AlertDialog builder = new AlertDialog.Builder(this)
                                    .setTitle(resources.getString(R.string.dialog_error_title))
                                    .setMessage(resources.getString(R.string.dialog_error_get_data))
                                    .setPositiveButton(resources.getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            activeFragmentHolder.deliverFilePathResult(null,null);
                                        }
                                    })
                                    .show();

                            builder.setCancelable(false);
                        }
                        else
                        {
                            ContentResolver content = getContentResolver();
                            // Content URIs are resolved to a file path. When no path comes back,
                            // the same error dialog is used.
                            String file_path= AppUtils.getFilePathFromUri(getApplicationContext(),data.getData(),content);

                            if(file_path!=null && file_path.length() != 0)
                            {
                                String path_decrypt= URLDecoder.decode(file_path,"utf-8");

                                activeFragmentHolder.deliverFilePathResult(path_decrypt,data.getData());
                            }
                            else
                            {
                                AlertDialog builder = new AlertDialog.Builder(this)
                                        .setTitle(resources.getString(R.string.dialog_error_title))
                                        .setMessage(resources.getString(R.string.dialog_error_get_data))
                                        .setPositiveButton(resources.getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                activeFragmentHolder.deliverFilePathResult(null,null);
                                            }
                                        })
                                        .show();

                                builder.setCancelable(false);
                            }
                        }

                    }
                } catch (Exception e)
                {
                    // Any exception in the chooser handling ends the method quietly, and no result
                    // reaches the fragment.
                    return;
                }
            } else {
                // Selection was cancelled: report an empty result
                if (activeFragmentHolder.hasPendingLoad) {
                    activeFragmentHolder.deliverUploadResult((Uri) null);
                } else {
                    activeFragmentHolder.deliverFilePathResult(null, null);
                }
            }
        } else {
            // Any other request code is forwarded to the Facebook callback manager when that
            // fragment exists.
            if (facebookFragment != null) {
                facebookFragment.getCallbackManager().onActivityResult(requestCode, resultCode, data);
            }

            if (!backgrounded) {
                // On API 18 and higher, with checkedA set and the activity in the foreground, the
                // call queue is marked done and beacons are started once.
                if (checkedA && Build.VERSION.SDK_INT >= 18) {
                    callQueueDone = true;
                    if (!beaconInitialized) {
                        initBeacon();
                    }
                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(Bundle arg0) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {

    }

    /**
     * Setup order matters. AppConfig.initialize must come before any getInstance call, and the
     * network check returns early, so the later steps only run when a connection is present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);

        commonHelper = new ImageSaveDialog(this);

        AppConfig.initialize(this);
        this.deviceKey = AppConfig.getInstance().getContainerAppId();

        // Both backupFile and appDataDir come from the external files directory, and the directory
        // is created if it is missing.
        backupFile = new File(this.getExternalFilesDir(null) + "");
        appDataDir = this.getExternalFilesDir(null) + "";
        if (!backupFile.exists()) {
            backupFile.mkdirs();
        }

        broadcastAction = getPackageName() + ".broadcastToken";
        broadcastFilter = new IntentFilter();
        broadcastFilter.addAction(broadcastAction);

        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

        //ネットワーク非接続の場合はエラー画面を表示する
        if(!AppUtils.isNetworkConnected(this)){
            // Without a network, the user sees a dialog that cannot be cancelled, and closing it
            // finishes the activity. Because of the early return, cookies, GCM and the API client
            // are never set up in that case.
            AlertDialog fallbackDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.error_title))
                    .setMessage(getResources().getString(R.string.communication_can_not_performed))
                    .setPositiveButton(getResources().getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            finish();
                        }
                    })
                    .show();

            fallbackDialog.setCancelable(false);
            return;
        }

        // If launched from notification, handle it
        if (getIntent() != null) {
            String type = getIntent().getType();
            // An intent typed "notification" at launch is handled the same way as one arriving
            // later through onNewIntent.
            if (type != null && type.equals("notification")) {
                this.onNewIntent(getIntent());
            }
        }

        Resources res = getResources();
        loadFlags();

        //Initializing
        if (!hasCachedData) {
            migrateUserData();
        }

        appVersion = AppUtils.getAppVersion(this);

        if (res == null) {
            res = getResources();
        }

        try {
            // On re-creation, fragments restored by the framework are released before the screen
            // and services are set up again.
            if (savedInstanceState != null) {
                this.fragmentManager = getSupportFragmentManager();
                if (this.fragmentManager.getFragments() != null && this.fragmentManager.getFragments().size() > 0) {
                    releaseAllComponents();
                }
            }

            initializeScreenAndServices();
            migrateEncryptedTokens();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeExpiredCookie();
        } catch (Exception e) {}
        String shopId = AppPreferences.getInstance(this).getArrayShop();
        // couponList is loaded from the stored shop JSON only when the stored string is not empty.
        if(!shopId.equals("")) {
            couponList = new Gson().fromJson(shopId, new TypeToken<List<ShopAppInfoList>>() {}.getType());
        }
        // The preferences file name joins the configured key and appId with an underscore, and the
        // install tag key adds appId as well.
        SharedPreferences prefs = getSharedPreferences(AppConfig.getInstance().getPrefKey() + '_' + appId, MODE_PRIVATE);
        installTag = prefs.getString("INSTALL_TAG_"+appId,"");
        try {
            // When the install tag reads INSTALL_END, the saved login is overwritten with an empty
            // string.
            if (installTag.equals("INSTALL_END")) {
                AppUtils.saveLogin(this, "");
            }
        } catch (IOException e) {
        }

        //GCMの利用開始
        // Create a new instance for cloud messaging
        this.gcmClient = GoogleCloudMessaging.getInstance(this);

        // Create Google API Client for Deep Linking
        googleApiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.root, menu);
        return true;
    }

    /**
     * Clears the bitmap cache and drops the API client. It then unregisters the network receiver
     * and tears the WebView down in order: stop loading, detach both clients, destroy, and clear
     * the field, all before calling the superclass.
     */
    @Override
    public void onDestroy() {
        MemoryBitmapCache.clear();

        apiClient = null;

        unregisterReceiver(tokenRefreshReceiver);

        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }

        if (fragmentManager != null && fragmentManager.getFragments() != null) {
            fragmentManager.getFragments().size();
        }

        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String type = intent.getType();

        // Show-when-locked is set for every new intent, whether or not it is a notification.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if (type != null && type.equals("notification")) {
            Resources res  = getResources();
            String dialogTitle = res.getString(R.string.dialog_notification_title);
            String closeString = res.getString(R.string.dialog_button_close);

            // These extras come from the notification. The news, coupon and ticket ids are stored
            // under the notification's app id only when present.
            String message = intent.getStringExtra("message");
            String appName = intent.getStringExtra("app_name");
            String notificationAppId = intent.getStringExtra("app_id");
            String newsId = intent.getStringExtra("news_id");
            String couponId = intent.getStringExtra("coupons_id");
            String ticketId = intent.getStringExtra("tickets_id");

            // Example: app name "Shop" and message "Sale" give "[Shop]  Sale". Because of the
            // brackets the text is never empty.
            String formatData = "[" + appName + "]" + "  " +  message;

            if(newsId != null)
            {
                AppPreferences.getInstance(getApplicationContext()).setNewsId(notificationAppId, newsId);
            }
            if(couponId!= null)
            {
                AppPreferences.getInstance(getApplicationContext()).setCouponId(notificationAppId, couponId);
            }
            if(ticketId != null)
            {
                AppPreferences.getInstance(getApplicationContext()).setTicketId(notificationAppId, ticketId);
            }

            if (formatData != null && formatData.length() != 0) {
                if (formatData.equals("")) {
                    return;
                }

                alertDialog2 = new AlertDialog.Builder(this)
                    .setTitle(dialogTitle)
                    .setMessage(formatData)
                    .setPositiveButton(closeString, new DialogInterface.OnClickListener() {
                        // getIntent() returns the intent the activity holds, which this method
                        // does not replace. So app_id is read from that intent, not from the
                        // notification intent.
                        public void onClick(final DialogInterface dialog, final int id) {
                            if(hasCachedData) {
                                if (getIntent().getExtras() != null) {
                                    if (getIntent().getExtras().containsKey("app_id"))
                                    appId = getIntent().getExtras().getString("app_id");
                                }
                                AppPreferences.getInstance(getApplicationContext()).setStartActivitySuccess(true);

                                // When cached data exists, the settings and customize files are
                                // downloaded again for appId, and the top-fragment path below is
                                // skipped.
                                new AppDatDownloadTask().execute(new String[]{String.valueOf(appId), "app_setting", "app_customize"});
                                return;
                              }
                                // Flag 0 pops back to the "fragment_top" entry but keeps that
                                // entry itself.
                                getSupportFragmentManager().popBackStack("fragment_top", 0);
                                acquireWakeLock();
                                logEvent("BASE_THEMA_REQUEST_START", null);
                        }
                    })
                    .show();
                alertDialog2.setCancelable(false);
            }

        }
        else
        {
            // A non-notification intent marks the start as successful and takes the wake lock. The
            // request-start event is logged only when the download for appId has finished.
            AppPreferences.getInstance(appContext).setStartActivitySuccess(true);
            acquireWakeLock();
            if(AppPreferences.getInstance(this).isFinishDownload(appId)){
                logEvent("BASE_THEMA_REQUEST_START", null);
            }

        }


    }

    /*
     * Hosts the app's fragments and coordinates its start-up work across the activity lifecycle.
     * onStart and onStop bracket the API client and app indexing. onResume requests runtime
     * permissions and then loadMainContent, which picks appId and starts the settings download. Other
     * steps decrypt a customization file into the shared DisplayStyle, unpack an encrypted zip with an
     * entry-path check, and send user flags as JSON through ConfigLoadTask. A shake detector and the
     * road-service mail builder draw on the static userInfo, appConfig and cardList, and several
     * boolean flags set in one lifecycle callback are read in another.
     */
    /**
     * True once a permission request has been made since the last onStart, so onResume does not
     * repeat it on every resume unless a rationale should be shown.
     */
    private boolean isRegistering;

    /**
     * Static and shared by every instance; loadCustomize fills this same object in place rather
     * than replacing it.
     */
    public static DisplayStyle customizeData = new DisplayStyle();

    /**
     * Returns the shared customizeData whether or not a file was read, so a missing file or any
     * failure leaves the previous style in place.
     */
    public DisplayStyle loadCustomize(String id) {
        String datFilePath = appDataDir + "/app_customize_" + id + ".dat";
        File f = new File(datFilePath);
        if(f.exists()){
            String key = AppConfig.getInstance().getConfigKey();
            String iv = AppConfig.getInstance().getConfigIv();
            try {
                // The key and IV come from AppConfig, and the file content is decoded as UTF-8
                // before parsing.
                byte[] decryptedBytes = AesFileDecryptor.decryptFile(key, iv, datFilePath);
                currentScreenName = new String(decryptedBytes, "UTF-8");
                JSONObject data = new JSONObject(currentScreenName);

                customizeData.parseStyle(data);
                // Deletion happens only after decrypt, decode and parse all succeed; any exception
                // skips it, so a bad file stays on disk and is tried again on the next call.
                deleteFileAtPath(datFilePath);


            } catch (IOException e) {
            } catch (NoSuchAlgorithmException e1) {
            } catch (NoSuchPaddingException e2) {
            } catch (InvalidKeyException e3) {
            } catch (JSONException e4) {
            }

        }
        return customizeData;

    }
    /**
     * A new LocationService replaces this on every setupLocation call.
     */
    private LocationService locationHelper2;
    boolean downloadStarted;
    public float scaledDensity;

    public boolean checkTokenUpdate;
    public RoadServiceMapFragment mapFragment;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /*************************************/
    @Override
    public void onPause() {
        super.onPause();


        callQueueDone = false;
        debugMode=false;
        // Pairs with startSync in onResume so cookie syncing runs only while the activity is in
        // the foreground.
        CookieSyncManager.getInstance().stopSync();

        // Unregistered here and re-registered in onResume, so shake detection only runs while the
        // activity is resumed.
        sensorManager.unregisterListener(this);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a permission that is denied without a rationale to show reaches the handler after the switch
        switch (requestCode){

            // Codes 1000, 1001 and 1002 check the camera, call and phone-state permissions; any
            // other code, including the one onResume passes, checks external storage in the
            // default branch.
            case 1000:
                if(ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CAMERA)
                        ){
                    break;
                }
                return;

            case 1001:

                if(ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE)!=PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CALL_PHONE)
                        ){
                    break;
                }
                return;

            case 1002:

                if(ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_PHONE_STATE)
                        ){
                    break;
                }
                return;


            default:
                if(ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        ){
                    break;
                }
                return;

        }
        // Reached only through a break; every other path returns from the case without calling the
        // handler.
        showPermissionSettingsDialog();
    }

    /*************************************/
    @Override
    public void onRestart() {
        super.onRestart();

        // Resets per-visit flags so the next resume starts from a fresh state; onResume then sets
        // isLanguageReady back to false.
        checkDeviceRequested = false;
        isLanguageReady = true;
        checkedA = false;
        callInProgress = false;
        clickCount = 0;

       if (externalLinkOpened) {
            externalLinkOpened = false;
            // Posted to the main looper so the back-stack check runs after restart finishes rather
            // than inside it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Looks only at the last entry in the fragment list; if its tag is not
                    // "fragment_top", the stack is popped back to that entry, keeping it because
                    // flags are 0.
                    int lastIndex = fragmentManager.getFragments().size()-1;
                    Fragment local = fragmentManager.getFragments().get(lastIndex);
                    if( local!=null){
                        String txt = local.getTag();
                        if(txt!=null && !txt.equals("fragment_top") ) {
                            fragmentManager.popBackStack("fragment_top", 0);
                        }
                    }

                }
            });


        }


    }
    /*************************************/

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);


        // The preference file name is the config prefix joined to appId, for example "prefix_42",
        // so each app id keeps its own saved value.
        String userPref = AppConfig.getInstance().getPrefKey() + "_" + appId;
        SharedPreferences prefs = getSharedPreferences(userPref, 0);
        SharedPreferences.Editor spe = prefs.edit();

        appReady = prefs.getBoolean("isBrowser", false);
        // The key is removed right after reading, so a saved value is restored once only.
        spe.remove("isBrowser");
        spe.apply();
    }

    /*********************************/
    @Override
    public void onResume() {
        super.onResume();


        // Registered on each resume.
        registerReceiver(tokenRefreshReceiver, broadcastFilter);

        //Shake Motion
        sensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);

        // Runtime permissions exist only from API 23; older devices skip the request and load
        // content straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] list = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION,

            };

            // READ_PHONE_STATE is added to the requested set only when dialogShown is true.
            if(dialogShown ) {
                list = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE
                };


            }


            boolean hasPermission = hasPermissions(this,list);

           // Storage is tested on its own as well as through the list, and a missing permission
           // from either check triggers the request path.
           if(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED

                   || !hasPermission

           ) {
                // Requests are made when the system suggests a rationale or no request has been
                // made since onStart; otherwise nothing loads until permissions change.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) || !this.isRegistering) {
                    this.isRegistering = true;
                    // retryCount2 is used as the request code, so onRequestPermissionsResult
                    // routes it by that value.
                    ActivityCompat.requestPermissions(this, list, retryCount2);
                }
            }else{
               // With every permission held, a pending call dialog takes priority over loading the
               // main content.
               if(callDialogShowing)
                 requestCallPermission();
               else{

                  loadMainContent();
                }
            }

        } else {
            loadMainContent();
        }


        // These resets run on every resume after the permission branch, whichever path it took.
        isLanguageReady = false;
        activityResultPending = false;
        callAttempts = 0;
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        // Nothing is saved when resources is null.
        if (resources == null) {
            return;
        }
        String userPref = AppConfig.getInstance().getPrefKey() + "_" + appId;
        SharedPreferences prefs = getSharedPreferences(userPref, 0);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putBoolean("isBrowser", appReady);
        spe.apply();
    }

    @Override
    public void onSensorChanged(int sensor, float[] values) {

        // Shakes are ignored unless the app config enables them and a non-empty user id exists.
        if (!appConfig.isShakeMotion()) {
            return;
        }
        if(userInfo.getUserId()==null || userInfo.getUserId().equals("")  ){
            return;

        }

        if (sensor != SensorManager.SENSOR_ACCELEROMETER) return;
        long currentTime = System.currentTimeMillis();
        // Take at most one sample every 100 ms
        if ((currentTime - lastClickTime) <= 100) {
            return;
        }
         // Measured from the previous accepted sample, so it is always more than 100 ms here.
         long diffTime = (currentTime - lastClickTime);
        lastClickTime = currentTime;

        float x = values[0];
        float y = values[1];
        float z = values[2];
        // Compares the change in the sum of the three axes per millisecond, scaled by 10000; for
        // example a change of 60 over 150 ms gives 60/150*10000 = 4000.
        float total_speed = Math.abs(x + y + z - accelX - accelY - accelZ) / diffTime * 10000;

        // Above 3500 the shake URL is logged with IS_SHAKE set, unless callAttempts is exactly 8;
        // callAttempts is reset to 0 in onResume.
        if (total_speed > 3500 && callAttempts != 8) {
            Bundle parameters = new Bundle();
            parameters.putString("MOVE_URL", appConfig.getShakeMotionUrl());
            parameters.putBoolean("IS_SHAKE", true);
            onLog("RootActivity", "move_web_shake", parameters);
        }
        // The baseline moves only for samples that pass the throttle, so the next comparison is
        // against this accepted sample.
        accelX = x;
        accelY = y;
        accelZ = z;
    }
    /*********************************/
    @Override
    public void onStart() {
        super.onStart();
        // Connected here and disconnected in onStop, bracketing the indexing action started below;
        // there is no client when onCreate returned early without a network.
        if (googleApiClient != null)
            googleApiClient.connect();

        pendingIntent = null;

        // callQueueDone and debugMode are true from here until onPause clears them.
        callQueueDone=true;
        debugMode = true;

        // Allows onResume to issue a fresh permission request after each start.
        isRegistering = false;
        acquireWakeLock();

        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction",
                "RootActivityImpl Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://" + getPackageName() + "/http/host/path")
        );
        if (googleApiClient != null)
            AppIndex.AppIndexApi.start(googleApiClient, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction",
                "RootActivityImpl Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://" + getPackageName() + "/http/host/path")
        );
        // Ends the view action begun in onStart, then disconnects the client (when there is one).
        if (googleApiClient != null) {
            AppIndex.AppIndexApi.end(googleApiClient, viewAction);
            googleApiClient.disconnect();
        }
    }

    /**
     * Takes appId from accountData and clears loading state before rebuilding, releasing
     * components first and then initializing screen and services.
     */
    public void initState() {
        appId = String.valueOf(accountData.getId());
        downloadStarted = false;
        this.isLoading = false;
        backPressed = true;

        releaseComponentsKeepSettings();
        initializeScreenAndServices();
    }


    public void postFlag(String change){
        // For user "u1" and change "news" this builds {"u1":{"news": true}}; a quote in either
        // value would fail to parse.
        String param ="{\"" + userInfo.getUserId() +"\":" + "{\"" + change + "\": true" + "}}";

        JSONObject json = null;
        // On a parse failure json stays null and String.valueOf sends the text "null".
        try{json = new JSONObject(param);}catch (JSONException e){}

        // The second argument "1" matches the single user key in the payload, as the count
        // sendFavorites passes for its list.
        new ConfigLoadTask().execute(new String[]{String.valueOf(json),"1"});

    }




    /**
     * Picks appId and starts the download of the app_setting and app_customize data for it.
     */
    public void loadMainContent(){
        String containerAppId;
        if(couponList != null && !couponList.equals("")){
            if (couponList.size() == 1) {
                containerAppId = String.valueOf(couponList.get(0).getId());
                appId = containerAppId;
            }
        }else{
            // Used only when couponList is null; a non-null list with a size other than one leaves
            // appId as it was.
            containerAppId = AppConfig.getInstance().getContainerAppId();
            appId = containerAppId;
        }

        // A one-shot flag: an app_id intent extra overrides the choice above, fromAppLink is set,
        // and the flag is cleared so later loads skip this step.
        if( AppPreferences.getInstance(appContext).isOpenAppIdOmise()){
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("app_id"))
                appId = getIntent().getExtras().getString("app_id");
            fromAppLink = true;
            AppPreferences.getInstance(appContext).setOpenAppIdOmise(false);
        }
        new DatDownloadTask().execute(new String[]{appId, "app_setting", "app_customize"});
    }

    public void postJsonPayload(String json){

        String userId =userInfo.getUserId();

        JSONObject j = null;

        try{j = new JSONObject(json);}catch (JSONException e){}

        // Sends the parsed JSON with no count argument.
        new ConfigLoadTask().execute(new String[]{String.valueOf(j)});

    }

    /**
     * With cached data, sends one key per stored shop, each being the user id saved for that shop;
     * without it, sends only the current user id.
     */
    public void sendFavorites(){
        if(hasCachedData) {
            String myData = AppPreferences.getInstance(appContext).getArrayShop(); //get strings data which is saved as Json format

            Type listType = new TypeToken<List<ShopAppInfoList>>() {
            }.getType();
            Gson g = new Gson();
            // A null or empty stored list yields no request at all.
            ArrayList<ShopAppInfoList> coupons = g.fromJson(myData, listType);
            JSONObject p =new JSONObject();
            if (coupons != null && coupons.size() > 0) {


                for (ShopAppInfoList info : coupons) {

                    // Keys are user ids with empty-string values; a repeated id overwrites the
                    // earlier key while the count stays the list size.
                    String shopId = AppPreferences.getInstance(appContext).getUserId(String.valueOf(info.getId()));
                    try {
                        p.put(shopId, "");
                    } catch (JSONException e) {}

                }
                new ConfigLoadTask().execute(new String[]{String.valueOf(p), String.valueOf(coupons.size())});
            }

        }else{
            JSONObject p= new JSONObject();
            String  userId = userInfo.getUserId();

            try{
                p.put(userId, "");
            }catch(JSONException j){}
            new ConfigLoadTask().execute(new String[]{String.valueOf(p), String.valueOf(1)});

        }



    }

    public void sendNewsFlags(){

        // Builds {"<userId>":{"news" : true , "timeline" : true }} and sends it with a count of 1.
        String param ="{\"" + userInfo.getUserId() +"\":" + "{\"news\" : true , \"timeline\" : true "+ "}}";

        JSONObject json = null;
        try{json = new JSONObject(param);}catch (JSONException e){}

        new ConfigLoadTask().execute(new String[]{String.valueOf(json),"1"});

    }




    /**
     * Shows an error dialog only when offline; when connected it does nothing.
     */
    public void checkConnection(){
        boolean isConnected = AppUtils.isNetworkConnected(this);

        if (!isConnected ) {
            showAlertDialog(getResources().getString(R.string.dialog_error_title), getResources().getString(R.string.communication_can_not_performed),
                    getResources().getString(R.string.dialog_button_close));
        }

    }

    public void setupLocation() {

        locationHelper2 = new LocationService(getApplicationContext());
        lastLocation = locationHelper2.getLocation();

        // With no location, latitude and longitude keep their previous values.
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }
    }


    /**
     * Builds the road-service request text, logs it and returns it; mapFragment and
     * roadServiceInputFragment must be set before the call.
     */
    public String buildMailBody() {
        String memberName = "";
      // The contact name is the first member's name, or empty when there are no members.
      if( cardList.members.size() > 0) {
          memberName = cardList.members.get(0).getName();  // retrieve name from the first member
      }

        String message = "アプリから、ロードサービス依頼が届きました。" + "\n\n" +
                "下記の内容をご確認のうえ、ご対応お願いいたします。"+"\n\n" +
                "----------------------------------" +"\n" +
                "■依頼内容： "+AppPreferences.getInstance(appContext).getZuttorideTitle()  + "\n" +
                "■住所：" + " "+ addressFragment.addressInput.getText().toString() + "\n" +
                "Google mapリンク : https://maps.google.com/maps?q=" +
                addressFragment.latitude + ","+
                addressFragment.longitude + "\n" +

                "■お名前：" +" "+ memberName + "\n" +
                "■連絡先：" + contactFragment.telInput.getText().toString() + "\n" ;

         // retrieve array member user list
        String encodedArrayMember = AppPreferences.getInstance(appContext).getArrayUser();
        // Entries are matched to cardList.members by position; for "a,,c" members 0 and 2 are
        // added and 1 is skipped, so the members list must be at least as long as the highest
        // non-empty index plus one.
        String[] array_member = encodedArrayMember.split(",");

        for(int i=0; i<array_member.length;i++) {

            if (!array_member[i].equals("")) {  // skip empty entries

                message += "----------------------------------" +"\n" +
                        "■会員番号  :" + cardList.members.get(i).getMember() +"\n" +
                        "■プラン名  :" + cardList.members.get(i).getPlan() + "\n" +
                        "■氏名  :   " + cardList.members.get(i).getName() + "\n" +
                        "■有効期限  :" + cardList.members.get(i).getYear() + "/" + cardList.members.get(i).getMonth() + "/"+
                        cardList.members.get(i).getDay()+ "\n" +
                        "■車種   :  " + cardList.members.get(i).getType() + "\n" +
                        "■ナンバー  :" + cardList.members.get(i).getNumber() + "\n" ;
            }
        }

        // Ends the body with OS version, device model, user id, app name and app version.
        message +=  "----------------------------------" +"\n" +
                "機種OS： Android "+Build.VERSION.RELEASE +"\n" +
                "機種情報： " +Build.MODEL+"\n" +
                "モバイル会員番号：" +userInfo.getUserId() +"\n" +
                "アプリ名："+appConfig.getAppName() +"\n" +
                "アプリバージョン：" +appVersion  + "\n"
                +"----------------------------------";

        Log.d("mail",message);

        return message;
    }

    /**
     * Pops the top entry, then scans the back stack for the entry named "fragment_load_service"
     * and pops toward it.
     */
    public  void popToLoadService(){
        getSupportFragmentManager().popBackStack();
        // popBackStack is queued rather than immediate, so this loop still sees the stack as it
        // was before the first pop.
        for(int i= 0; i<getSupportFragmentManager().getBackStackEntryCount(); i++){
            if( getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("fragment_load_service")  ) {
                getSupportFragmentManager().popBackStack("fragment_load_service", i + 1);
            }
        }

    }

    /*
     * Runs the app's start-up data flow. AsyncTasks fetch per-app .dat settings and a user config over
     * HTTP Basic auth. A chain of zip tasks extracts common.zip, template.zip and optional theme or
     * template update zips into cacheDir. Each task starts the next from onPostExecute, and the chain
     * ends by writing versions, theme id and colour to AppPreferences. The tasks share activity fields
     * (version numbers, URLs, retry counters, progressDialog) and static config objects, and a WebView
     * with two client classes turns an alert raised by injected script into a PIN for
     * introduceFragment.
     */

	/**
	 * Reset to 0 whenever a zip chain finishes by writing preferences and whenever a download
	 * completes; TemplateApplyTask also increments it on a size shortfall but then zeroes it on
	 * the same pass.
	 */
	private int errorCount;
	/**
	 * Counts re-extractions forced by a short themeDir; once above 3, TemplateUnzipTask and
	 * ZipExtractTask show the communication error instead of extracting again.
	 */
	private int extractRetries;
	public static jp.gartador.copro.config.DisplayStyle appInfo = new jp.gartador.copro.config.DisplayStyle();

	/**
	 * Rejects an archive before extraction if any entry would resolve outside destinationPath,
	 * throwing ZipException so extractAll is never reached; a null destination or header list
	 * skips the check.
	 */
	private static void checkEntryPaths(ZipFile zipFile, String destinationPath) throws ZipException {
		if (destinationPath == null || zipFile.getFileHeaders() == null) {
			return;
		}
		try {
			String base = new File(destinationPath).getCanonicalPath();
			// The trailing separator stops a sibling such as /data/cache2/x from passing as inside
			// /data/cache.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			for (Object header : zipFile.getFileHeaders()) {
				String name = ((FileHeader) header).getFileName();
				String target = new File(base, name).getCanonicalPath();
				// Entry names are resolved against the canonical base, so "../x" under /data/cache
				// becomes /data/x, fails the prefix test and throws.
				if (!target.equals(base) && !target.startsWith(prefix)) {
					throw new ZipException("invalid entry: " + name);
				}
			}
		} catch (IOException e) {
			// Canonicalising can fail with IOException; wrapping it lets callers handle a single
			// exception type.
			throw new ZipException(e);
		}
	}

	/**
	 * Posts a JSON body (params[0]) and rebuilds appConfig2 from the reply; params[1] must be an
	 * integer string passed through to parse.
	 */
	public class ConfigLoadTask extends AsyncTask<String, Void, String> {

		protected String fetchConfig(String... params) {
			try {
				// The Basic credential is base64 of "userId:userPass" without line wrapping, e.g.
				// user "u" and pass "p" give "Basic " plus base64 of "u:p".
				String user = jp.gartador.copro.config.AppConfig.getInstance().getUserId() + ":" + jp.gartador.copro.config.AppConfig.getInstance().getUserPass();
				byte[] base64Key = Base64.encode(user.getBytes(), Base64.NO_WRAP);
				String base64StrKey = "Basic " + new String(base64Key);
				okhttp3.MediaType JSON = okhttp3.MediaType
						.parse("application/json; charset=utf-8");
				okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
				String url = jp.gartador.copro.config.AppConfig.getInstance().getBaseUrl() + jp.gartador.copro.config.AppConfig.getInstance().getUserUnread();
				okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON, params[0]);
				okhttp3.Request request = new okhttp3.Request.Builder().url(
						url).addHeader("authorization", base64StrKey).addHeader("content-type", "application/json").addHeader("language", AppPreferences.getInstance(appContext).getLanguage(appId)).post(body).build();
				okhttp3.Response response = client.newCall(request).execute();
				String res = response.body().string();
				// The reply is read as XML and converted to a JSONObject before parsing.
				JSONObject json = XML.toJSONObject(res);
				appConfig2.clear();
				// If the request, conversion or integer parse throws, the empty catch ends the
				// method with null; a throw at or after clear() leaves appConfig2 empty or partly
				// filled.
				appConfig2.parse(json, Integer.parseInt(params[1]));
			} catch (Exception e) {
			}
			return null;
		}

		/**
		 * Runs on the UI thread after the fetch, even a failed one, so configLoaded becomes true
		 * either way.
		 */
		protected void onConfigLoaded(String result) {
			super.onPostExecute(result);
			configLoaded = true;
			// Posting defers refreshFragments until the current UI message finishes instead of
			// calling it inline.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					refreshFragments();
				}
			});

		}

		@Override
		protected String doInBackground(String... params) {
			return fetchConfig(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onConfigLoaded(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cleared before the fetch starts so configLoaded reads false for the whole time the
			// request is running.
			configLoaded = false;
		}

	}

	/**
	 * params[0] is never read; each later param is a file stem fetched as stem_appId.dat and saved
	 * under appDataDir.
	 */
	public class DatDownloadTask extends AsyncTask<String, Integer, String> {

		protected String downloadDatFiles(String... params) {
			int i = 1;
			try {
				// Download order follows the params, and an IOException on any file stops the loop
				// and skips the settings reload below.
				for (i = 1; i < params.length; i++) {
					String replaceUrl = jp.gartador.copro.config.AppConfig.getInstance().getBaseUrl() + jp.gartador.copro.config.AppConfig.getInstance().getConfigBase() + appId + "/" + params[i] + "_" + appId + ".dat";
					String userId = jp.gartador.copro.config.AppConfig.getInstance().getUserId();
					String userPass = jp.gartador.copro.config.AppConfig.getInstance().getUserPass();

					URL jsonUrl = new URL(replaceUrl);

					HttpURLConnection connection = (HttpURLConnection) jsonUrl.openConnection();
					connection.setRequestMethod("GET");
					connection.setRequestProperty("Authorization",
							"Basic "
									+ Base64.encodeToString((userId+":"+userPass).getBytes(), Base64.NO_WRAP));
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
					connection.setAllowUserInteraction(false);
					connection.setDoInput(true);
					connection.setDoOutput(true);
					int status = connection.getResponseCode();
					// Files whose names don't start with app_customize are read and saved whatever
					// the status; only an app_customize file with a non-200 status skips the save
					// and resets customizeData.
					if (status == HttpURLConnection.HTTP_OK || (!params[i].startsWith("app_customize"))) {
						int contentLength = connection.getContentLength();
						InputStream inputStream = connection.getInputStream();

						OutputStream outputStream = new FileOutputStream(appDataDir + "/" + params[i] + "_" + appId + ".dat");
						byte data[] = new byte[1024];
						long total = 0;
						int count;
						while ((count = inputStream.read(data)) != -1) {
							total += count;
							// Percent of bytes read so far, e.g. 512 of 2048 bytes gives 25.
							publishProgress((int) ((total * 100) / contentLength));
							outputStream.write(data, 0, count);
						}

						outputStream.flush();
						outputStream.close();
						inputStream.close();
					} else {
						customizeData.reset();
					}

				}
				// These reloads run on the worker thread, only after every file in the loop was
				// handled without an IOException.
				accountData = loadAppSettings(appId);
				appInfo = loadCustomize(appId);
				loadSettings();
			} catch (final IOException e) {
			}
			return null;
		}

		/**
		 * checkAppVersion runs on the UI thread whether or not the downloads succeeded.
		 */
		protected void onDatDownloadFinished(String result) {
			super.onPostExecute(result);
			checkAppVersion();
		}

		@Override
		protected String doInBackground(String... params) {
			return downloadDatFiles(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onDatDownloadFinished(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	// 指定アプリIDの設定ファイル取得
	public class AppDatDownloadTask extends AsyncTask<String, Integer, String> {

		protected String downloadAppDatFiles(String... params) {
			int i = 1;
			// Unlike DatDownloadTask, params[0] is the app id used in both the URL and the saved
			// file name, so the files don't have to belong to appId.
			String id = params[0];
			try {
				for (i = 1; i < params.length; i++) {
					String replaceUrl = jp.gartador.copro.config.AppConfig.getInstance().getBaseUrl() + jp.gartador.copro.config.AppConfig.getInstance().getConfigBase() + id + "/" + params[i] + "_" + id + ".dat";
					String userId = jp.gartador.copro.config.AppConfig.getInstance().getUserId();
					String userPass = jp.gartador.copro.config.AppConfig.getInstance().getUserPass();

					URL jsonUrl = new URL(replaceUrl);

					HttpURLConnection connection = (HttpURLConnection) jsonUrl.openConnection();
					connection.setRequestMethod("GET");
					connection.setRequestProperty("Authorization",
							"Basic "
									+ Base64.encodeToString((userId+":"+userPass).getBytes(), Base64.NO_WRAP));
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
					connection.setAllowUserInteraction(false);
					connection.setDoInput(true);
					connection.setDoOutput(true);
					int contentLength = connection.getContentLength();
					int status = connection.getResponseCode();
					// Same status rule as DatDownloadTask: only a failed app_customize file is
					// skipped and resets customizeData.
					if (status == HttpURLConnection.HTTP_OK || (!params[i].startsWith("app_customize"))) {
						InputStream inputStream = connection.getInputStream();
						OutputStream outputStream = new FileOutputStream(appDataDir + "/" + params[i] + "_" + id + ".dat");
						byte data[] = new byte[1024];
						long total = 0;
						int count;
						while ((count = inputStream.read(data)) != -1) {
							total += count;
							publishProgress((int) ((total * 100) / contentLength));
							outputStream.write(data, 0, count);
						}

						outputStream.flush();
						outputStream.close();
						inputStream.close();
					} else {
						customizeData.reset();
					}


				}
				accountData = loadAppSettings(id);
				appInfo = loadCustomize(id);
			} catch (final IOException e) {
			}
			return null;
		}

		/**
		 * Order matters here: initState runs before loadSettings, and onLanguageReady runs last,
		 * after the settings are loaded.
		 */
		protected void onAppDatDownloadFinished(String result) {
			super.onPostExecute(result);
			initState();
			loadSettings();
			onLanguageReady();
		}

		@Override
		protected String doInBackground(String... params) {
			return downloadAppDatFiles(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onAppDatDownloadFinished(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	/**
	 * First template pass: extracts downloadDir/template.zip into cacheDir, then decides from size
	 * and versions whether to retry, update or finish.
	 */
	public class TemplateUnzipTask extends AsyncTask<String, Void, String> {

		protected String unzipTemplate(String... params) {
			String filePath = downloadDir + "/template.zip";
			String destinationPath = cacheDir;
			String password = jp.gartador.copro.config.AppConfig.getInstance().getZipPassword();
			try {
				ZipFile zipFile = new ZipFile(filePath);
				// The password from AppConfig is set only when the archive reports encryption.
				if (zipFile.isEncrypted()) {
					zipFile.setPassword(password);
				}
				checkEntryPaths(zipFile, destinationPath);
				zipFile.extractAll(destinationPath);
				// Returns null on success and on ZipException alike, so success is judged later
				// from themeDir's size.
				return null;
			} catch (ZipException e) {
			}
			return null;
		}

		protected void onTemplateUnzipped(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// The retry limit is checked before the size test so an exhausted chain stops here
			// with the error.
			if (extractRetries > 3) {
				showCommError();
				return;
			}
			// Less data than expected means the extraction failed; start again from common.zip
			if (getDirectorySize(themeDir) < baseSize
					+ extraSize) {
				// Example with baseSize 100 and extraSize 50: a themeDir of 120 bytes wipes
				// themeDir, bumps extractRetries and restarts from common.zip; after the fourth
				// shortfall the count is 4, and ZipExtractTask shows the error instead of chaining
				// back here.
				extractRetries++;
				deleteRecursively(themeDir);
				themeDir.mkdir();
				new ZipExtractTask().execute();
				return;
			}
			// A newer menu version takes priority; ThemeApplyTask later checks whether a template
			// update is still due.
			if (cachedMenuVersionNumber > cachedThemeVersionNumber) {
				new ThemeUpdateDownloadTask().execute(themeUpdateUrl);
				return;
			}
			if (cachedVersionNumber > appsVersionNumber) {
				new TemplateUpdateDownloadTask().execute(apiVersion);
				return;
			}
			// Reached only when no update is pending, so the stored theme version is set to
			// cachedMenuVersion and the download is marked finished.
			logEvent("BASE_THEMA_REQUEST_START", null);
			AppPreferences.getInstance(RootActivityImpl.this).setVersionThemeApp(
					appId, cachedMenuVersion);
			AppPreferences.getInstance(RootActivityImpl.this).setFinishDownload(appId,
					true);
			AppPreferences.getInstance(RootActivityImpl.this).setThemeId(appId, fileDirPath);
			AppPreferences.getInstance(RootActivityImpl.this).setThemeColor(appId, colorText);
			errorCount = 0;
			// cacheDir2 is removed only after the preferences are written.
			deleteRecursively(cacheDir2);

		}

		@Override
		protected String doInBackground(String... params) {
			return unzipTemplate(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onTemplateUnzipped(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(RootActivityImpl.this);
			progressDialog.setMessage(getResources().getString(R.string.dialog_error_unzip));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

	/**
	 * Re-extracts downloadDir/common.zip into cacheDir, then hands over to TemplateUnzipTask so
	 * the template is laid over the common files again.
	 */
	public class ZipExtractTask extends AsyncTask<String, Void, String> {

		protected String extractCommonZip(String... params) {
			String filePath = downloadDir + "/common.zip";
			String destinationPath = cacheDir;
			String password = jp.gartador.copro.config.AppConfig.getInstance().getZipPassword();
			try {
				ZipFile zipFile = new ZipFile(filePath);
				if (zipFile.isEncrypted()) {
					zipFile.setPassword(password);
				}
				checkEntryPaths(zipFile, destinationPath);
				zipFile.extractAll(destinationPath);
				return null;
			} catch (ZipException e) {
			}
			return null;
		}

		protected void onZipExtracted(String result) {
			super.onPostExecute(result);
			// extractRetries was already incremented by the caller, so a count of 4 stops the
			// chain here.
			if (extractRetries > 3) {
				showCommError();
				return;
			}
			new TemplateUnzipTask().execute();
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
	 * Applies cacheDir/theme_update.zip over cacheDir, records the menu version, then continues to
	 * a template update if one is due.
	 */
	public class ThemeApplyTask extends AsyncTask<String, Void, String> {

		protected String unzipThemeUpdate(String... params) {
			String filePath = cacheDir + "/theme_update.zip";
			String destinationPath = cacheDir;
			String password = jp.gartador.copro.config.AppConfig.getInstance().getZipPassword();
			try {
				ZipFile zipFile = new ZipFile(filePath);
				if (zipFile.isEncrypted()) {
					zipFile.setPassword(password);
				}
				checkEntryPaths(zipFile, destinationPath);
				zipFile.extractAll(destinationPath);
				return null;
			} catch (ZipException e) {
			}
			return null;
		}

		protected void onThemeUpdateUnzipped(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// The stored app version read here is built into the template-update URL, so the
			// server gets the version currently applied.
			appVersion3 = AppPreferences.getInstance(appContext)
					.getVersionApp(appId);
			AppPreferences.getInstance(appContext).setVersionThemeApp(
					appId, cachedMenuVersion);
			deleteFileInStorage("theme_update.zip");
			// Rebuilds apiVersion from appId, deviceResolution, appVersion3 and language before
			// downloading the template update.
			if (cachedVersionNumber > appsVersionNumber) {
				apiVersion = jp.gartador.copro.config.AppConfig.getInstance().getBaseUrl()
						+ jp.gartador.copro.config.AppConfig.getInstance().getDownloadTemplateUpdate() + "apps_id/"
						+ appId
						+ "/device_type/android"
						+ "/device_resolution/" + deviceResolution
						+ "/apps_version/" + appVersion3 + "/language/" + language;
				new TemplateUpdateDownloadTask().execute(apiVersion);
				return;
			}
			logEvent("BASE_THEMA_REQUEST_START", null);
			AppPreferences.getInstance(RootActivityImpl.this).setFinishDownload(appId,
					true);
			AppPreferences.getInstance(RootActivityImpl.this).setThemeId(appId, fileDirPath);
			AppPreferences.getInstance(RootActivityImpl.this).setThemeColor(appId, colorText);
			errorCount = 0;
			deleteRecursively(cacheDir2);

		}

		@Override
		protected String doInBackground(String... params) {
			return unzipThemeUpdate(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onThemeUpdateUnzipped(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	/**
	 * Last step of the update chain: applies template_update.zip, records cachedVersion as the app
	 * version and marks the download finished.
	 */
	public class TemplateUpdateApplyTask extends AsyncTask<String, Void, String> {

		protected String unzipTemplateUpdate(String... params) {
			String filePath = cacheDir + "/template_update.zip";
			String destinationPath = cacheDir;
			String password = jp.gartador.copro.config.AppConfig.getInstance().getZipPassword();
			try {
				ZipFile zipFile = new ZipFile(filePath);
				if (zipFile.isEncrypted()) {
					zipFile.setPassword(password);
				}
				checkEntryPaths(zipFile, destinationPath);
				zipFile.extractAll(destinationPath);
				return null;
			} catch (ZipException e) {
			}
			return null;
		}

		protected void onTemplateUpdateUnzipped(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			deleteFileInStorage("template_update.zip");
			logEvent("BASE_THEMA_REQUEST_START", null);
			// Only this step stores cachedVersion; the other finishing paths leave the stored app
			// version unchanged.
			AppPreferences.getInstance(RootActivityImpl.this).setVersionApp(appId,
					cachedVersion);
			AppPreferences.getInstance(RootActivityImpl.this).setFinishDownload(appId,
					true);
			AppPreferences.getInstance(RootActivityImpl.this).setThemeId(appId, fileDirPath);
			AppPreferences.getInstance(RootActivityImpl.this).setThemeColor(appId, colorText);
			errorCount = 0;
			deleteRecursively(cacheDir2);
		}

		@Override
		protected String doInBackground(String... params) {
			return unzipTemplateUpdate(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onTemplateUpdateUnzipped(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	/**
	 * Variant of TemplateUnzipTask with the same size and version checks but without the retry
	 * limit or the preference version writes.
	 */
	public class TemplateApplyTask extends AsyncTask<String, Void, String> {

		protected String unzipTemplateRetry(String... params) {
			String filePath = downloadDir + "/template.zip";
			String destinationPath = cacheDir;
			String password = jp.gartador.copro.config.AppConfig.getInstance().getZipPassword();
			try {
				ZipFile zipFile = new ZipFile(filePath);
				if (zipFile.isEncrypted()) {
					zipFile.setPassword(password);
				}
				checkEntryPaths(zipFile, destinationPath);
				zipFile.extractAll(destinationPath);
				return null;
			} catch (ZipException e) {
			}
			return null;
		}

		protected void onTemplateRetryUnzipped(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Same threshold as TemplateUnzipTask: themeDir must hold at least baseSize plus
			// extraSize.
			if (getDirectorySize(themeDir) >= baseSize
					+ extraSize) {
				if (cachedMenuVersionNumber > cachedThemeVersionNumber) {
					new ThemeUpdateDownloadTask().execute(themeUpdateUrl);
				} else if (cachedVersionNumber > appsVersionNumber) {
					new TemplateUpdateDownloadTask().execute(apiVersion);
				} else {
					logEvent("BASE_THEMA_REQUEST_START", null);
					AppPreferences.getInstance(RootActivityImpl.this).setFinishDownload(appId,
							true);
					AppPreferences.getInstance(RootActivityImpl.this).setThemeId(appId, fileDirPath);
					AppPreferences.getInstance(RootActivityImpl.this).setThemeColor(appId, colorText);
					deleteRecursively(cacheDir2);
				}
			} else {
				// Less data than expected means the extraction failed; start again from common.zip
				errorCount++;
				deleteRecursively(themeDir);
				themeDir.mkdir();
				new ZipExtractTask().execute();
			}
			errorCount = 0;

		}

		@Override
		protected String doInBackground(String... params) {
			return unzipTemplateRetry(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onTemplateRetryUnzipped(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	/**
	 * Extracts common.zip, marks the download successful, then starts the template download from
	 * commonUrl.
	 */
	public class CommonUnzipAndFetchTask extends AsyncTask<String, Void, String> {

		protected String unzipCommonAndFetch(String... params) {
			String filePath = downloadDir + "/common.zip";
			String destinationPath = cacheDir;
			String password = jp.gartador.copro.config.AppConfig.getInstance().getZipPassword();
			try {
				ZipFile zipFile = new ZipFile(filePath);
				if (zipFile.isEncrypted()) {
					zipFile.setPassword(password);
				}
				checkEntryPaths(zipFile, destinationPath);
				zipFile.extractAll(destinationPath);
				return null;
			} catch (ZipException e) {
			}
			return null;
		}

		protected void onCommonFetched(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			AppPreferences.getInstance(RootActivityImpl.this).setDownloadSuccess(appId,
					true);
			// The success flag is set before the template download and regardless of whether
			// extraction threw.
			new TemplateDownloadTask().execute(commonUrl);
		}

		@Override
		protected String doInBackground(String... params) {
			return unzipCommonAndFetch(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onCommonFetched(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	/**
	 * Receives the alert raised by the script that PageWebViewClient injects, and passes its text
	 * to introduceFragment as the PIN.
	 */
	private class JsAlertChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
								 JsResult result) {
			// The WebView is hidden on every alert, including an empty one.
			webView.setVisibility(View.INVISIBLE);
			// Returning true in both branches keeps the WebView from showing its own alert dialog.
			if ((null == message) || (0 == message.length())) {
				return true;
			} else {
				// JSでaleart()などの処理が機能しないため
				// aleart()の中身を判定してHTML取得
				// pin確認
				introduceFragment.submitTwitterPin(message);
			}
			return true;
		}
	}

	/**
	 * Loads every link in the same WebView, swaps the OAuth authorize page for authUrl, and
	 * scrapes the first code element once each page loads.
	 */
	private class PageWebViewClient extends WebViewClient {

		/**
		 * Shadows the activity's progressDialog; this one belongs to the WebView and is built
		 * lazily once, then reused for every page.
		 */
		private ProgressDialog progressDialog;

		public PageWebViewClient() {
		}

		@Override
		public void onPageStarted(WebView webView, String string, Bitmap bitmap) {
			if (progressDialog == null) {
				String dialogText = resources.getString(R.string.dialog_load_message);

				progressDialog = new ProgressDialog(webView.getContext());
				//Setup dialog.
				progressDialog.setMessage(dialogText);
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			//show dialog.
			progressDialog.show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only that exact authorize address is replaced, and only when authUrl is set; any
			// other URL loads unchanged.
			if ((authUrl != null)
					&& (url.equals("https://twitter.com/oauth/authorize"))) {
				view.loadUrl(authUrl);
			} else {
				view.loadUrl(url);
			}
			// True means the WebView does not load the URL itself, so each load happens once,
			// through view.loadUrl above.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The injected script alerts the text of the first code element when one exists, which
			// reaches JsAlertChromeClient.onJsAlert.
			progressDialog.hide();

			// JSでaleart()などの処理が機能しないため
			// aleart()の中身を判定してHTML取得
			view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
		}
	}

	public boolean beaconConnected;
	public boolean ready;

	int requestCodeSecond;

	// テンプレート・テーマ・テンプレートアップデート
	private String templateUrl;
	private String templateUpdateUrl;
	int commonVersion;
	int templateVersion;
	int themeUpdateVersion;
	String baseUrl;
	// Content-Disposition のファイル名（解析後は MD5 部分）
	String contentFileName;

	/**
	 * 共通ダウンロードのバックグラウンド処理
	 *
	 */
	public class CommonDownloadTask extends AsyncTask<String, Integer, String> {
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(RootActivityImpl.this);
			String message = getResources().getString(R.string.download_template_text);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				// AppConfigインスタンスからユーザIDとパスワードを取得
				final String base = AppConfig.getInstance().getUserId();
				final String password = AppConfig.getInstance().getUserPass();
				// Basic認証ログイン認証情報
				final String authString = base + ":" + password;
				URL url = new URL(params[0]);
				// URLへ接続
				HttpURLConnection con = (HttpURLConnection) url.openConnection();

				// GETメソッド・Basic認証のパラメータセット
				con.setRequestMethod("GET");
				con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP));

				// タイムアウト設定
				con.setConnectTimeout(30000);
				// タイムアウトms秒
				con.setReadTimeout(30000);

				// ユーザー操作は許可しない
				con.setAllowUserInteraction(false);
				// 入出力許可
				con.setDoInput(true);
				con.setDoOutput(true);

				// コンテンツの総容量
				int fileSize = con.getContentLength();
				InputStream is = con.getInputStream();

				// ヘッダの Content-Dispositionチェック
				String str = con.getHeaderField("Content-Disposition");

				for (String s : str.split("filename=")) {
					contentFileName = s;
				}
				String[] asd = contentFileName.split("_");
				String data = asd[1];
				contentFileName = data;
				String[] qwe = asd[0].split("\"");
				String data1 = qwe[1];
				commonVersion = Integer.parseInt(data1);
				// OutputStream
				OutputStream out = new FileOutputStream(downloadDir     + "/" + "common.zip");
				// バッファ
				byte buf[] = new byte[1024];
				// 一時保存バイト数
				long savesize = 0;

				for (;;) {
					int size = is.read(buf);
					if (size == -1) {
						break;
					}
					savesize += size;
					// プログレスバー更新
					publishProgress((int) (savesize * 100 / fileSize));
					out.write(buf, 0, size);
				}
				out.flush();
				out.close();
				is.close();
				errorCount = 0;
			} catch (SocketTimeoutException t) {

			} catch (MalformedURLException t) {
			} catch (Exception e) {
				String message = e.getMessage();
				if (message != null && (message.contains("ETIMEDOUT") || message.contains("ENETUNREACH") || message.contains("associated"))) {
					errorCount++;
				}
			}
			return result;

		}

		protected void onProgressUpdate(Integer... progress) {
			progressDialog.setProgress(progress[0]);
			super.onProgressUpdate(progress);
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (errorCount > 0) {
				progressDialog.dismiss();
				if (errorCount > AppPreferences.getInstance(appContext).getNumberRetry(appId)) {
					progressDialog.dismiss();
					showCommError();
				} else {
					Toast.makeText(appContext, errorCount + "", Toast.LENGTH_LONG).show();
					if (!commonDir.exists()) {
						CommonDownloadTask dTask = new CommonDownloadTask();
						dTask.execute(new String[] { commonUrl });
					}
				}
			} else {
				String md5 = fileMd5(downloadDir + "/" + "common.zip");
				// Data が正しく、ファイルが壊れていない
				if (contentFileName.contains(md5)) {
					CommonUnzipAndFetchTask zpTask = new CommonUnzipAndFetchTask();
					zpTask.execute(new String[] { "/registration_id" });
				} else {
					CommonDownloadTask dTask = new CommonDownloadTask();
					dTask.execute(new String[] { commonUrl });
				}
			}
		}
	}

	/**
	 * テーマ更新ファイルのダウンロード処理
	 *
	 */
	public class ThemeUpdateDownloadTask extends AsyncTask<String, Integer, String> {
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(RootActivityImpl.this);
			String message = getResources().getString(R.string.download_template_update_text);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				// AppConfigインスタンスからユーザIDとパスワードを取得
				final String base = AppConfig.getInstance().getUserId();
				final String password = AppConfig.getInstance().getUserPass();
				// Basic認証ログイン認証情報
				final String authString = base + ":" + password;
				URL url = new URL(params[0]);
				// URLへ接続
				HttpURLConnection con = (HttpURLConnection) url.openConnection();

				// GETメソッド・Basic認証のパラメータセット
				con.setRequestMethod("GET");
				con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP));

				// タイムアウト設定
				con.setConnectTimeout(30000);
				// タイムアウトms秒
				con.setReadTimeout(30000);

				// ユーザー操作は許可しない
				con.setAllowUserInteraction(false);
				// 入出力許可
				con.setDoInput(true);
				con.setDoOutput(true);

				// コンテンツの総容量
				int fileSize = con.getContentLength();

				// ヘッダの Content-Dispositionチェック
				String str = con.getHeaderField("Content-Disposition");

				for (String s : str.split("filename=")) {
					contentFileName = s;
				}
				String[] asd = contentFileName.split("_");
				String data = asd[1];
				contentFileName = data;
				String[] qwe = asd[0].split("\"");
				String data1 = qwe[1];
				themeUpdateVersion = Integer.parseInt(data1);

				InputStream is = con.getInputStream();

				// OutputStream
				OutputStream out = new FileOutputStream(cacheDir + "/" + "theme_update.zip");

				byte buf[] = new byte[1024];
				long savesize = 0;

				for (;;) {
					int size = is.read(buf);
					if (size == -1) {
						break;
					}
					savesize += size;
					publishProgress((int) (savesize * 100 / fileSize));
					out.write(buf, 0, size);
				}

				out.flush();
				out.close();
				is.close();
				errorCount = 0;
			} catch (SocketTimeoutException t) {
			} catch (MalformedURLException t) {
			} catch (Exception e) {
				String message = e.getMessage();
				if (message != null && (message.contains("ETIMEDOUT") || message.contains("ENETUNREACH") || message.contains("associated"))) {
					errorCount++;
				}
			}
			return result;
		}

		protected void onProgressUpdate(Integer... progress) {
			progressDialog.setProgress(progress[0]);
			super.onProgressUpdate(progress);
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (errorCount > 0) {
				progressDialog.dismiss();
				if (errorCount > AppPreferences.getInstance(appContext).getNumberRetry(appId)) {
					progressDialog.dismiss();
					showCommError();
				} else {
					Toast.makeText(appContext, errorCount + "", Toast.LENGTH_LONG).show();
					if (commonDir.exists()) {
						ThemeUpdateDownloadTask dTask = new ThemeUpdateDownloadTask();
						dTask.execute(new String[] { themeUpdateUrl });
					}
				}
			} else {
				String md5 = fileMd5(cacheDir + "/" + "theme_update.zip");
				if (contentFileName.contains(md5)) {
					ThemeApplyTask tTask = new ThemeApplyTask();
					tTask.execute(new String[] { baseUrl });
				} else {
					ThemeUpdateDownloadTask dTask = new ThemeUpdateDownloadTask();
					dTask.execute(new String[] { themeUpdateUrl });
				}
			}
		}
	}

	/**
	 * テンプレート更新ファイルのダウンロード処理
	 *
	 */
	public class TemplateUpdateDownloadTask extends AsyncTask<String, Integer, String> {
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(RootActivityImpl.this);
			String message = getResources().getString(R.string.download_template_update_text);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				// AppConfigインスタンスからユーザIDとパスワードを取得
				final String base = AppConfig.getInstance().getUserId();
				final String password = AppConfig.getInstance().getUserPass();
				// Basic認証ログイン認証情報
				final String authString = base + ":" + password;
				URL url = new URL(params[0]);
				// URLへ接続
				HttpURLConnection con = (HttpURLConnection) url.openConnection();

				// GETメソッド・Basic認証のパラメータセット
				con.setRequestMethod("GET");
				con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP));

				// タイムアウト設定
				con.setConnectTimeout(30000);
				// タイムアウトms秒
				con.setReadTimeout(30000);

				// ユーザー操作は許可しない
				con.setAllowUserInteraction(false);
				// 入出力許可
				con.setDoInput(true);
				con.setDoOutput(true);

				// コンテンツの総容量
				int fileSize = con.getContentLength();

				// ヘッダの Content-Dispositionチェック
				String str = con.getHeaderField("Content-Disposition");

				for (String s : str.split("filename=")) {
					contentFileName = s;
				}
				String[] asd = contentFileName.split("_");
				String data = asd[1];
				contentFileName = data;
				String[] qwe = asd[0].split("\"");
				String data1 = qwe[1];
				templateUpdateVersion = Integer.parseInt(data1);

				InputStream is = con.getInputStream();

				// OutputStream
				OutputStream out = new FileOutputStream(cacheDir + "/" + "template_update.zip");

				byte buf[] = new byte[1024];
				long savesize = 0;

				for (;;) {
					int size = is.read(buf);
					if (size == -1) {
						break;
					}
					savesize += size;
					publishProgress((int) (savesize * 100 / fileSize));
					out.write(buf, 0, size);
				}

				out.flush();
				out.close();
				is.close();
				errorCount = 0;
			} catch (SocketTimeoutException t) {
			} catch (MalformedURLException t) {
			} catch (Exception e) {
				String message = e.getMessage();
				if (message != null && (message.contains("ETIMEDOUT") || message.contains("ENETUNREACH") || message.contains("associated"))) {
					errorCount++;
				}
			}
			return result;
		}

		protected void onProgressUpdate(Integer... progress) {
			progressDialog.setProgress(progress[0]);
			super.onProgressUpdate(progress);
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (errorCount > 0) {
				progressDialog.dismiss();
				if (errorCount > AppPreferences.getInstance(appContext).getNumberRetry(appId)) {
					progressDialog.dismiss();
					showCommError();
				} else {
					Toast.makeText(appContext, errorCount + "", Toast.LENGTH_LONG).show();
					if (commonDir.exists()) {
						TemplateUpdateDownloadTask dTask = new TemplateUpdateDownloadTask();
						dTask.execute(new String[] { apiVersion });
					}
				}
			} else {
				String md5 = fileMd5(cacheDir + "/" + "template_update.zip");
				if (contentFileName.contains(md5)) {
					TemplateUpdateApplyTask tTask = new TemplateUpdateApplyTask();
					tTask.execute(new String[] { baseUrl });
				} else {
					TemplateUpdateDownloadTask dTask = new TemplateUpdateDownloadTask();
					dTask.execute(new String[] { apiVersion });
				}
			}
		}
	}

	/**
	 * テンプレートのダウンロード処理
	 */
	public class TemplateDownloadTask extends AsyncTask<String, Integer, String> {
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(RootActivityImpl.this);
			String message = getResources().getString(R.string.download_template_text);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				// AppConfigインスタンスからユーザIDとパスワードを取得
				final String base = AppConfig.getInstance().getUserId();
				final String password = AppConfig.getInstance().getUserPass();
				// Basic認証ログイン認証情報
				final String authString = base + ":" + password;
				URL url = new URL(params[0]);
				// URLへ接続
				HttpURLConnection con = (HttpURLConnection) url.openConnection();

				// GETメソッド・Basic認証のパラメータセット
				con.setRequestMethod("GET");
				con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP));

				// タイムアウト設定
				con.setConnectTimeout(30000);
				// タイムアウトms秒
				con.setReadTimeout(30000);

				// ユーザー操作は許可しない
				con.setAllowUserInteraction(false);
				// 入出力許可
				con.setDoInput(true);
				con.setDoOutput(true);

				// コンテンツの総容量
				int fileSize = con.getContentLength();

				// ヘッダの Content-Dispositionチェック
				String str = con.getHeaderField("Content-Disposition");

				for (String s : str.split("filename=")) {
					contentFileName = s;
				}

				String[] asd = contentFileName.split("_");
				String data = asd[1];
				contentFileName = data;

				String[] qwe = asd[0].split("\"");

				String data1 = qwe[1];
				templateVersion = Integer.parseInt(data1);
				InputStream is = con.getInputStream();

				// OutputStream
				OutputStream out = new FileOutputStream(downloadDir + "/" + "template.zip");

				byte buf[] = new byte[1024];

				long savesize = 0;

				for (;;) {
					int size = is.read(buf);
					if (size == -1) {
						break;
					}
					savesize += size;
					publishProgress((int) (savesize * 100 / fileSize));
					out.write(buf, 0, size);
				}

				out.flush();
				out.close();
				is.close();
				errorCount = 0;
			} catch (SocketTimeoutException t) {
			} catch (MalformedURLException t) {
			} catch (Exception e) {
				String message = e.getMessage();
				if (message != null && (message.contains("ETIMEDOUT") || message.contains("ENETUNREACH") || message.contains("associated"))) {
					errorCount++;
				}
			}
			return result;
		}

		protected void onProgressUpdate(Integer... progress) {
			progressDialog.setProgress(progress[0]);
			super.onProgressUpdate(progress);
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (errorCount > 0) {
				if (errorCount > AppPreferences.getInstance(appContext).getNumberRetry(appId)) {
					showCommError();
				} else {
					Toast.makeText(appContext, errorCount + "", Toast.LENGTH_LONG).show();
					if (!dataDir.exists()) {
						TemplateDownloadTask dTask = new TemplateDownloadTask();
						dTask.execute(new String[] { commonUrl });
					}
				}
			} else {
				String md5 = fileMd5(downloadDir + "/" + "template.zip");
				if (contentFileName.contains(md5)) {
					TemplateApplyTask tTask = new TemplateApplyTask();
					tTask.execute(new String[] { baseUrl });
				} else {
					TemplateDownloadTask dTask = new TemplateDownloadTask();
					dTask.execute(new String[] { commonUrl });
				}
			}
		}
	}
}
