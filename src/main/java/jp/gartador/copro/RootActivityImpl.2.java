/*
 * Sets up and tears down the shared state of the root activity: it measures the screen, picks a
 * density bucket and its scale factors, and creates the static data holders and helpers that
 * fragments read. The static holders are created eagerly at class load and re-created lazily by
 * null checks in initializeScreenAndServices. The release methods clear them and set them to null,
 * so initializeScreenAndServices must run again before they are used. Screen setup reads per-app
 * preferences keyed by appId, and migrateEncryptedTokens rewrites stored tokens once, guarded by a
 * CRYPT_TYPE flag.
 */
package jp.gartador.copro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.SensorListener;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import com.google.android.gms.common.api.GoogleApiClient;

import jp.gartador.copro.beacon.BeaconManager;
import jp.gartador.copro.common.dialog.DrawerMenuView;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.image.DiskBitmapCache;
import jp.gartador.copro.common.method.CryptoHelper;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.AppConfig2;
import jp.gartador.copro.config.BeaconAdResponse;
import jp.gartador.copro.config.CouponData;
import jp.gartador.copro.config.NetworkStateMonitor;
import jp.gartador.copro.config.PushNotifier;
import jp.gartador.copro.config.ReserveData;
import jp.gartador.copro.config.ShopCategoryList;
import jp.gartador.copro.config.ShopInfo;
import jp.gartador.copro.config.ShopInfo2;
import jp.gartador.copro.config.ShopMenu;
import jp.gartador.copro.config.ShopNews;
import jp.gartador.copro.config.StampCard;
import jp.gartador.copro.config.ThemeDataParser;
import jp.gartador.copro.config.TimeLineList;
import jp.gartador.copro.config.UserDataStore;
import jp.gartador.copro.config.UserInfo2;
import jp.gartador.copro.config.ViewportController;
import jp.gartador.copro.fragment.FooterFragment;
import jp.gartador.copro.fragment.MemberFragment;
import jp.gartador.copro.fragment.NewsDialogFragment;
import jp.gartador.copro.fragment.WebFragment;
import jp.gartador.copro.fragment.roadservice.MemberLoginFragment;
import jp.gartador.copro.network.image.NetworkClient;

/**
 * Activity that owns the shared holders and receives sensor, Play services, beacon, fragment, news
 * dialog and network callbacks.
 */
public class RootActivityImpl extends FragmentActivity 
								implements 
								SensorListener,
								GoogleApiClient.ConnectionCallbacks,
								GoogleApiClient.OnConnectionFailedListener,
								BeaconManager.BeaconListener,
								AbstractCommonFragment.FragmentCallback,
								NewsDialogFragment.Listener,
								NetworkClient.ResponseCallback{

	//-----------------------------------------------
	// Shared data holders
	//-----------------------------------------------
	public static AppConfig2 appConfig;
	public static UserDataStore 	userInfo;
	/**
	 * Neither release method resets or nulls this holder, so it keeps its contents across a
	 * release.
	 */
	public static UserDataStore 	inviteUserInfo;
	public static TimeLineList requestParams;
	public static boolean debugMode = false;
	private static String deviceResolution;
	/**
	 * Created at class load; after a release sets a holder to null, the null checks in
	 * initializeScreenAndServices build a fresh one.
	 */
	public static PushNotifier apiRequestHelper = new PushNotifier();
	public static ThemeDataParser baseResponse = new ThemeDataParser();
	public static StampCard menuStateHolder = new StampCard();
	public static ReserveData beaconScanner = new ReserveData();
	public static ShopInfo2 paymentRegistrar = new ShopInfo2();
	public static ShopCategoryList pushNotifier = new ShopCategoryList();
	public static ShopInfo appsCouponResponse = new ShopInfo();
	public static ShopMenu cookieHelper = new ShopMenu();
	public static ShopNews assetDownloader = new ShopNews();
	public static CouponData couponData = new CouponData();
	public static ViewportController locationHelper = new ViewportController();
	public static NetworkStateMonitor navigationHelper = new NetworkStateMonitor();
	public static BeaconAdResponse beaconAdResponse = new BeaconAdResponse();
	public static UserInfo2 pointResponse = new UserInfo2();
	
	public boolean fragmentRestored;
	public boolean isFirstRun;
	public String deviceKey;
	public FooterFragment footerFragment;
	public WebFragment webFragment;
	public 	MemberLoginFragment memberLoginFragment;
	public NetworkClient apiClient;
	public boolean footerVisible;
	public String appId;
	AlertDialog alertDialog;
	private Context appContext;
	Resources resources;
	private FragmentManager 		fragmentManager;
	private MemberFragment 		fragmentFactory;
	private WebView webView;
	public 	DiskBitmapCache 	commonManager;
	public DrawerMenuView 	connectionHelper;
	CookieManager cookieManager;
	public int currentIndex;
	public boolean isLoading;
	public boolean drawerOpened;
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
	private float scaleFactor;
	private float baseScale;
	/**
	 * Ratio of densityDpi to the bucket's reference dpi; the hdpi and unmatched branches leave it
	 * unchanged.
	 */
	public float density2;
	private boolean adShowing;
	public final boolean isTablet;
	public boolean backPressed;
	public MediaPlayer alertSound;
	public MediaPlayer alertSoundPlayer;
	private Vibrator vibrator;
	
	// Hides the web view and forwards a JavaScript alert message instead of showing a dialog
	private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                JsResult result) {
            // Hides the activity's web view on every alert, including empty ones, and returns true
            // so the WebView shows no dialog of its own.
            webView.setVisibility(View.INVISIBLE);
            if ((message != null) && (0 != message.length())) {
            	introduceFragment.showMessage(message);
            }
            return true;
        }
	}
	
	//===================================================
	// Measures the screen, picks the density bucket and creates the shared data holders
	//===================================================
	private void initializeScreenAndServices() {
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
			couponData.clear();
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
			couponData.clear();
		}
		couponData = null;
		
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
				// through CryptoHelper with the current type.
				byte[] bytes = android.util.Base64.decode(oAuthTokenEncoded, android.util.Base64.DEFAULT);
				bytes = new CryptoHelper(getApplicationContext()).decryptBytes(bytes, mCryptType);
				// new String(bytes) uses the platform default charset, and encryptObject below
				// receives that string.
				oAuthToken = new String(bytes);
			}

			String oAuthTokenSecret = null;
			String oAuthTokenSecretEncoded = sharedPreferences.getString("OAUTH_TOKEN_SECRET", null);
			if (oAuthTokenSecretEncoded != null) {
				byte[] bytes = android.util.Base64.decode(oAuthTokenSecretEncoded, android.util.Base64.DEFAULT);
				bytes = new CryptoHelper(getApplicationContext()).decryptBytes(bytes, mCryptType);
				oAuthTokenSecret = new String(bytes);
			} else {
				oAuthToken = "";
			}

			// A null token, which means no stored token but a stored secret, is simply not
			// rewritten; the existing entry stays as is.
			if (oAuthToken != null) {
				String encoded = android.util.Base64.encodeToString(new CryptoHelper(getApplicationContext()).encryptObject(oAuthToken, mCryptType), android.util.Base64.DEFAULT);
				editor.putString("OAUTH_TOKEN", encoded);
			}
			if (oAuthTokenSecret != null) {
				String encoded = android.util.Base64.encodeToString(new CryptoHelper(getApplicationContext()).encryptObject(oAuthTokenSecret, mCryptType), android.util.Base64.DEFAULT);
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
}
