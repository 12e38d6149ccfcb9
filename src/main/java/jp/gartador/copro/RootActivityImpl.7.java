package jp.gartador.copro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.gartador.copro.beacon.BeaconManager;
import jp.gartador.copro.beacon.BeaconStore;
import jp.gartador.copro.common.dialog.DrawerMenuView;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.AppConfig2;
import jp.gartador.copro.config.BeaconAdResponse;
import jp.gartador.copro.config.BeaconDataList;
import jp.gartador.copro.config.CouponData;
import jp.gartador.copro.config.ErrorResponse;
import jp.gartador.copro.config.FavoriteResponse;
import jp.gartador.copro.config.LanguageResponse;
import jp.gartador.copro.config.LoginData;
import jp.gartador.copro.config.MemberInfoList;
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
import jp.gartador.copro.fragment.CouponListFragment;
import jp.gartador.copro.fragment.FooterFragment;
import jp.gartador.copro.fragment.HistoryFragment;
import jp.gartador.copro.fragment.NewsDialogFragment;
import jp.gartador.copro.fragment.NewsFragment2;
import jp.gartador.copro.fragment.StampFragment;
import jp.gartador.copro.fragment.WebFragment;
import jp.gartador.copro.fragment.g.QRCodeResultFragment;
import jp.gartador.copro.fragment.registration.RegistrationFragment;
import jp.gartador.copro.fragment.shop.EditShopFragment;
import jp.gartador.copro.fragment.shop.MyShopListFragment;
import jp.gartador.copro.fragment.ticket.TicketListFragment;
import jp.gartador.copro.network.image.NetworkClient;
import jp.gartador.copro.prefs.AppPreferences;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class RootActivityImpl extends FragmentActivity
        implements
        SensorListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        BeaconManager.BeaconListener,
        AbstractCommonFragment.FragmentCallback,
        NewsDialogFragment.Listener,
        NetworkClient.ResponseCallback {

    public static AppConfig2 appConfig;

    /* Static elements */
    public static PushNotifier apiRequestHelper = new PushNotifier();
    public static UserDataStore userInfo;
    public static UserDataStore inviteUserInfo;
    public static ErrorResponse errorResponse = new ErrorResponse();
    public static ThemeDataParser baseResponse = new ThemeDataParser();
    public static StampCard menuStateHolder = new StampCard();
    public static PurchaseResult dataLoader = new PurchaseResult();
    public static ReserveData beaconScanner = new ReserveData();
    public static ShopInfo2 paymentRegistrar = new ShopInfo2();
    public static ShopCategoryList pushNotifier = new ShopCategoryList();
    public static ShopInfo appsCouponResponse = new ShopInfo();
    public static FavoriteResponse favoriteResponse = new FavoriteResponse();
    public static ShopMenu cookieHelper = new ShopMenu();
    public static ShopNews assetDownloader = new ShopNews();
    public static CouponData couponData = new CouponData();
    public static BeaconAdResponse beaconAdResponse = new BeaconAdResponse();
    public static BeaconDataList beaconResponse = new BeaconDataList();
    public static RankUpData couponInfo = new RankUpData();
    public static LanguageResponse languageResponse = new LanguageResponse();
    public static UserInfo2 pointResponse = new UserInfo2();
    public static TicketList accountHelper = new TicketList();
    public static ShopAppInfoList shopCodeResponse = new ShopAppInfoList();
    public static String language;
    public static LoginData sharedPrefsHelper = new LoginData();
    public static MemberInfoList cardList = new MemberInfoList();

    public static TimeLineList requestParams;
    public static String cacheDir;
    public static String fileDirPath;
    public static String colorText;
    public static String bgColorMenu;
    public static String appFilesPath;
    public static boolean debugMode;

    private static String deviceResolution;

    /* Instance variables. */
    public String appId;
    boolean accessMode;
    private String apiHost;
    private String apiVersion;
    private String themeUpdateUrl;
    private String commonUrl;
    private File commonDir;
    private File dataDir;
    private File themeDir;
    private File cacheDir2;
    private File commonLangDir;

    private File imageDir;
    public String beaconKey;

    NodeList rootNodes;
    Resources resources;

    private StampFragment stampFragment;

    private HistoryFragment historyFragment;
    private NewsFragment2 newsFragment;
    private TicketListFragment ticketListFragment;
    public MyShopListFragment myListShopFragment;
    public EditShopFragment editShopFragment;
    private CouponListFragment couponFragment;

    private String appVersion3;
    private String cachedVersion;
    private String cachedThemeVersion;
    private String cachedMenuVersion;

    private float appsVersionNumber;
    private float cachedVersionNumber;
    private float cachedThemeVersionNumber;
    private float cachedMenuVersionNumber;

    public DrawerLayout drawerLayout;
    public DrawerMenuView connectionHelper;
    CookieManager cookieManager;
    public FooterFragment footerFragment;
    public RegistrationFragment registrationFragment;

    public WebFragment activeFragmentHolder;
    public jp.gartador.copro.fragment.roadservice.WebFragment a2wFragment;

    public NetworkClient apiClient;
    private FragmentManager fragmentManager;
    private Context appContext;

    public String gmoEnv;
    private boolean gmoCheckin;
    private boolean downloadStarted;

    public int currentIndex;
    public final String logTag;

    public boolean authenticated;
    public boolean connected;
    public boolean active;
    boolean isPaused2;
    public boolean changed;

    public final int loginRequestCode;
    public final int requestCodeSecond;
    public final int requestCodeCamera;

    int retryCount2;
    public boolean flagS;
    public boolean canCommit;

    public float density;

    public boolean tapped;

    public final boolean isTablet;
    public boolean drawerOpened;

    public boolean isFirstRun;
    public boolean fragmentRestored;
    public boolean loggedIn;
    boolean resumed;

    public String zuttorideUserId;

    /*-------------------------------------------------------------*/
    private class JsAlertChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            webView.setVisibility(View.INVISIBLE);
            if (message != null && message.length() != 0) {
                introduceFragment.showMessage(message);
            }
            return true;
        }
    }
    /*-------------------------------------------------------------*/

    private class PageWebViewClient extends WebViewClient {

        private ProgressDialog progressDialog;

        public PageWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressDialog.hide();
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            if (progressDialog == null) {
                String loadingMsg = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(loadingMsg);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Twitterの認証URLの場合は保持している認証URLに差し替える
            if (authUrl != null && url.equals("https://twitter.com/oauth/authorize")) {
                url = authUrl;
            }
            // WebViewにロードさせるだけ
            view.loadUrl(url);

            // WebViewの動作をここまでに済ませて処理を終了させる
            return true;
        }
    }

    /**
     * レスポンス受信時に呼ばれるコールバックメソッド
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onResponse(String pValue, String value, String pValue2) {
        QRCodeResultFragment qrcodeFragment = null;
        try {
            new ResponseParser().parse(value);
            if (value == null) {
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
                errorResponse.clear();
                errorResponse.parse(value);
                FrameLayout layout = (FrameLayout) findViewById(R.id.cution_frame);
                if (errorResponse.hasError()) {
                    flagS = false;
                    this.showLoading(false);
                    TextView txtView = (TextView) findViewById(R.id.cution_text);
                    if (errorResponse.getErrorMessage() != null && !errorResponse.getErrorMessage().isEmpty()) {
                        txtView.setText(errorResponse.getErrorMessage());
                    }
                    layout.setVisibility(View.VISIBLE);
                    return;
                } else {
                    if (layout.getVisibility() != View.INVISIBLE) {
                        layout.setVisibility(View.INVISIBLE);
                    }
                    if (pValue.equals("GET_LANGUAGE")) {
                        languageResponse.clear();
                        languageResponse.parse(value);
                        if (languageResponse.getLanguages().size() > 1) {
                            showLanguageDialog();
                        } else {
                            language = (String) languageResponse.getLanguages().get(0);
                            applyLocale(language);
                        }
                    } else if (pValue.equals("RETRY_DOWNLOAD")) {
                        try {
                            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                            StringReader stringReader = new StringReader(value);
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

                    } else if (pValue.equals("GET_VERSION_UPDATE")) {
                        try {
                            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                            StringReader stringReader = new StringReader(value);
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
                    } else if (pValue.equals("GET_TEMPLATE_ID")) {
                        try {
                            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                            StringReader stringReader = new StringReader(value);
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

                                    AppsDownloadTask at = new AppsDownloadTask();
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
                                    logEvent("BASE_THEMA_REQUEST_START", (String) null);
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
                                    ThemeUpdateTask tt = new ThemeUpdateTask();
                                    tt.execute(new String[]{themeUpdateUrl});
                                } else if (cachedVersionNumber > appsVersionNumber) {
                                    AppUpdateTask at = new AppUpdateTask();
                                    at.execute(new String[]{apiVersion});
                                } else {
                                    fragmentManager.getFragments();
                                    logEvent("BASE_THEMA_REQUEST_START", (String) null);
                                }
                            }
                        } catch (Exception e) {
                            // 失敗時は共通の終了処理へ進む
                        }
                    } else if (pValue.equals("BASE_REQUEST")) {
                        baseResponse.clear();
                        baseResponse.parse(value);
                    } else if (pValue.equals("APPS_REQUEST")) {
                        appConfig.clear();
                        appConfig.parse(value);
                        appConfig.prepare();

                        accessMode = appConfig.isAccessMode();

                        AppPreferences.getInstance(appContext).setVersionThemeApp(appId, appConfig.getThemeVersion());
                        AppPreferences.getInstance(appContext).setLanguage(appId, appConfig.getLanguage());
                        AppPreferences.getInstance(appContext).setVersionApp(appId, appConfig.getAppVersion());

                        if (gmoCheckin) {
                            appConfig.setup(this);
                        }

                        String category = baseResponse.getCategoryName(appConfig.getCategoryId());
                        String item = baseResponse.getItemName(appConfig.getItemId());
                        String subItem = baseResponse.getItemName(appConfig.getSubItemId());
                        String label = appConfig.isPayment() ? "Payment" : subItem;
                        apiRequestHelper.sendEvent(this, category, item, label, 0L);

                        menuStateHolder.reset();
                        menuStateHolder.parse(value);
                        pushNotifier.clear();
                        pushNotifier.parse(value);

                        paymentRegistrar.clear();
                        paymentRegistrar.parse(value);
                        paymentRegistrar.buildPaymentList();
                        paymentRegistrar.buildSettingList();

                        if (AppConfig.getInstance().getMainAppId().equals(appId)) {
                            AppPreferences.getInstance(appContext).setImageOmise(paymentRegistrar.getOmiseImage());
                        }

                        appsCouponResponse.clear();
                        appsCouponResponse.parse(value);
                        appConfig.update(appsCouponResponse);
                        couponData.reset();
                        couponData.parse(value);
                        couponData.buildAppCoupons();
                    } else if (pValue.equals("APPS_REQUEST_COUPON")) {
                        couponData.reset();
                        couponData.parse(value);
                        couponData.buildAppCoupons();
                    } else if (pValue.equals("LIST_SHOP_CODE")) {
                        shopCodeResponse.clear();
                        shopCodeResponse.parse(value);
                    } else if (pValue.equals("LOAD_MORE_APP")) {
                        shopCodeResponse.parse(value);
                    } else if (pValue.equals("USER_REGIST")) {
                        userInfo.parse(value);
                    } else if (pValue.equals("USER_REQUEST")) {
                        if ("INVITE_USER_INFO_REQUEST".equals(pValue2)) {
                            inviteUserInfo.parse(value);
                        } else {
                            userInfo.reset();
                            userInfo.parse(value);
                            String regId = FirebaseInstanceId.getInstance().getToken();

                            userInfo.setMemo(regId);
                            String params = "id=" + userInfo.getUserId()
                                    + "&push_device_id_fcm=" + userInfo.getMemo()
                                    + "&device_type=android";

                            this.apiClient.sendRequest("USER_UPDATE_REQUEST", this, params, null);
                        }
                    } else if (pValue.equals("CHECK_DEVICE_REQUEST") || pValue.equals("USER_CHECK_REQUEST") || pValue.equals("USER_UPDATE_REQUEST")
                            || pValue.equals("IMAGE_REGIST") || pValue.equals("IMAGE_REQUEST")) {
                    } else if (pValue.equals("STAMP_REQUEST")) {
                        menuStateHolder.clear();
                        menuStateHolder.parse(value);
                        menuStateHolder.setStampInfo(userInfo.getStampInfo());
                        String params = "users_id=" + userInfo.getUserId();
                        this.apiClient.sendRequest("STAMP_QUANTITY", this, params, null);
                    } else if (pValue.equals("STAMP_QUANTITY")) {
                        dataLoader.parse(value);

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
                    } else if (pValue.equals("STAMP_COUPON_REQUEST")) {
                        couponInfo.clear();
                        couponInfo.parse(value);
                        menuStateHolder.clear();
                        menuStateHolder.parse(value);
                        if (couponInfo.isRankUp()) {
                            userInfo.setRank(couponInfo.getRank());
                            menuStateHolder.setStampInfo(userInfo.getStampInfo());
                        }

                    } else if (pValue.equals("RESERVE_REQUEST")) {
                        beaconScanner.clear();
                        beaconScanner.parse(value);
                        beaconScanner.buildReserveList();
                        beaconScanner.buildDateList();
                        openReceiveActivity();

                    } else if (pValue.equals("RESERVE_ADD_REQUEST")) {
                    } else if (pValue.equals("TIMELINE_REQUEST")) {
                        requestParams.clear();
                        requestParams.parse(value);
                        if (requestParams.getItems().size() > 0) {
                            TimeLineList.TimeLineItem firstItem = (TimeLineList.TimeLineItem) requestParams.getItems().get(0);
                            if (firstItem.getType().equals("user")) {
                                String jsonValue = String.valueOf(firstItem.getId());
                                sendJsonRequest("timeline", jsonValue);
                            }
                        }
                        requestParams.buildSections();
                        requestParams.sortItems();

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
                    } else if (pValue.equals("TIMELINE_ADD_REQUEST")) {
                    } else if (pValue.equals("NEWS_REQUEST")) {
                        String mainText;
                        String[] extraText = new String[4];
                        mainText = getResources().getString(R.string.attribute_not_selected);
                        if (!userInfo.getUserBlock1().isEmpty() && !userInfo.getUserBlock1().equals("")) {
                            extraText[0] = userInfo.getUserBlock1();
                        } else {
                            extraText[0] = mainText;
                        }

                        if (!userInfo.getUserBlock2().isEmpty() && !userInfo.getUserBlock2().equals("")) {
                            extraText[1] = userInfo.getUserBlock2();
                        } else {
                            extraText[1] = mainText;
                        }

                        if (!userInfo.getUserBlock3().isEmpty() && !userInfo.getUserBlock3().equals("")) {
                            extraText[2] = userInfo.getUserBlock3();
                        } else {
                            extraText[2] = mainText;
                        }

                        if (!userInfo.getUserBlock4().isEmpty() && !userInfo.getUserBlock4().equals("")) {
                            extraText[3] = userInfo.getUserBlock4();
                        } else {
                            extraText[3] = mainText;
                        }

                        assetDownloader.clear();
                        assetDownloader.parse(value);
                        assetDownloader.sortByDate();
                        assetDownloader.setAttributes(extraText);
                        assetDownloader.filterByAttributes();
                        assetDownloader.countUnread();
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
                    } else if (pValue.equals("NEWS_READ_REQUEST")) {
                    } else if (pValue.equals("FAVORITE_REQUEST")) {
                        favoriteResponse.clear();
                        favoriteResponse.parse(value);
                    } else if (pValue.equals("BEACON_REQUEST")) {
                        if (Integer.valueOf(Build.VERSION.SDK_INT) >= 18) {
                            beaconResponse.clear();
                            beaconResponse.parse(value);
                            beaconResponse.register(this);
                            BeaconStore.loadData(this);
                            initBeacon();
                        }
                    } else if (pValue.equals("BEACON_AD_REQUEST")) {
                        beaconAdResponse.clear();
                        beaconAdResponse.parse(value);
                    } else if (pValue.equals("MENU_REQUEST")) {
                        cookieHelper.clear();
                        cookieHelper.parse(value);
                        cookieHelper.buildMenuList();
                    } else if (pValue.equals("COUPON_REQUEST")) {

                        couponData.clear();
                        couponData.parse(value);
                        couponData.buildCouponList();
                        couponData.buildAvailableList();
                        couponData.buildUsedList();
                        couponData.buildExpiredList();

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
                    } else if (pValue.equals("COUPON_ADD_REQUEST") ||
                            pValue.equals("COUPON_USE_REQUEST") ||
                            pValue.equals("COUPON_SCRATCH_REQUEST")) {

                    } else if (pValue.equals("GET_POINT")) {
                        pointResponse.clear();
                        pointResponse.parse(value);
                        if (pointResponse.getAuthToken() != null) {
                            AppPreferences.getInstance(appContext).setAuthToken(appId, pointResponse.getAuthToken());
                        }
                    } else if (pValue.equals("QRCODE_STAMP_REQUEST")) {
                        qrcodeFragment = new QRCodeResultFragment(this);
                        qrcodeFragment.parse(value);
                        appConfig.update(qrcodeFragment.getResult());
                    } else if (pValue.equals("TICKET_REQUEST")) {
                        accountHelper.clear();
                        accountHelper.parse(value);
                        accountHelper.buildTicketList();
                        accountHelper.buildAvailableList();
                        accountHelper.buildUsedList();
                        accountHelper.buildExpiredList();

                        accountHelper.buildCategoryList();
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
                    } else if (pValue.equals("FUTUREPAY_REGIST")) {
                        userInfo.parse(value);
                    } else if (pValue.equals("ZUTTORIDE_LOGIN")) {
                        sharedPrefsHelper.parse(value);
                        if (sharedPrefsHelper.getToken() != null && !sharedPrefsHelper.getToken().equals("")
                                && sharedPrefsHelper.getStatus().equals("1")) {
                            AppPreferences.getInstance(appContext).setZuttorideToken(zuttorideUserId, sharedPrefsHelper.getToken());
                            String userArr = AppPreferences.getInstance(appContext).getArrayUser();
                            if (userArr.equals("")) {
                                AppPreferences.getInstance(appContext).setArrayUser(zuttorideUserId);
                            } else {
                                AppPreferences.getInstance(appContext).setArrayUser(userArr + "," + zuttorideUserId);
                            }
                        }
                    } else if (pValue.equals("ZUTTORIDE_MEMBER_INFO")) {
                        cardList.reset();
                        cardList.parse(value);
                        cardList.sortMembers();
                        cardList.saveMembers();
                    } else if (pValue.equals("GET_ZUTTORIDE_MEMBER_INFO")) {
                        cardList.reset();
                        cardList.parse(value);
                        cardList.sortMembers();
                        cardList.saveMembers();
                    }
                }
            }
        } catch (IOException e) {
            flagS = false;
            this.showLoading(false);
            showErrorDialog(resources.getString(R.string.dialog_confirm_title),
                    resources.getString(R.string.dialog_error_mes),
                    resources.getString(R.string.dialog_button_close));
            return;
        } catch (XmlPullParserException e) {
            showErrorDialog(resources.getString(R.string.dialog_confirm_title),
                    resources.getString(R.string.dialog_error_mes),
                    resources.getString(R.string.dialog_button_close));
            return;
        }
        this.showLoading(false);
        if (pValue2 == null) {
            handleRequest("", value, qrcodeFragment);
        } else {
            handleRequest(pValue2, value, qrcodeFragment);
        }
    }
}
