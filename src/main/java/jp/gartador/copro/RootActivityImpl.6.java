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
package jp.gartador.copro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import java.io.File;
import java.io.IOException;
import java.util.List;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.iid.FirebaseInstanceId;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import jp.gartador.copro.beacon.BeaconManager;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.LoginData;
import jp.gartador.copro.config.RankUpData;
import jp.gartador.copro.config.ResponseParser;
import jp.gartador.copro.config.ShopAppInfoList;
import jp.gartador.copro.config.StampCard;
import jp.gartador.copro.config.UserDataStore;
import jp.gartador.copro.config.UserInfo2;
import jp.gartador.copro.prefs.AppPreferences;
import jp.gartador.copro.fragment.CouponDetailFragment;
import jp.gartador.copro.fragment.NewsDialogFragment;
import jp.gartador.copro.fragment.TimelineEditFragment;
import jp.gartador.copro.fragment.ctc.CtcManager;
import jp.gartador.copro.fragment.g.QRCodeResultFragment;
import jp.gartador.copro.network.image.NetworkClient;
import jp.gartador.copro.network.image.VersionChecker;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;

/**
 * Besides acting as the host activity, it is the callback object passed to every
 * apiClient.sendRequest call below, which is why each request carries this as its second argument.
 */
public class RootActivityImpl extends FragmentActivity
		implements SensorListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		BeaconManager.BeaconListener, AbstractCommonFragment.FragmentCallback, NewsDialogFragment.Listener, NetworkClient.ResponseCallback {

	public static boolean debugMode;
	public static jp.gartador.copro.config.AppConfig2 appConfig;
	/**
	 * Static user record read by almost every branch of handleRequest for the user id and profile
	 * fields, so it must be populated before any request label that uses it is dispatched.
	 */
	public static UserDataStore userInfo;
	public static String language;
	public static boolean launchFlag;

	/**
	 * Only getQuantity is read here, to build the STAMP_COMPLETE_COUPON_REQUEST payload.
	 */
	public static StampCard menuStateHolder = new StampCard();

	/**
	 * Supplies the rank-up flag and stamp rank passed to showStampAnimation after a stamp coupon
	 * request.
	 */
	public static RankUpData couponInfo = new RankUpData();
	/**
	 * Its resultCode decides the GET_POINT_REQUEST_END message and the GET_POINT_RESULT fragment;
	 * "100" is the only code treated as success.
	 */
	public static UserInfo2 pointResponse = new UserInfo2();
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
	 * Source of favorite shop ids during USER_REGIST_REQUEST_START when dialogShown is true;
	 * futurePayFragment is used when it is false.
	 */
	public jp.gartador.copro.fragment.registration.RegistrationFragment registrationFragment;

	public jp.gartador.copro.fragment.mylist.MyListShopFragment detailFragment;
	public jp.gartador.copro.fragment.registration.RegistrationFragment2 futurePayFragment;
	public jp.gartador.copro.fragment.SettingFragment settingFragment;
	public jp.gartador.copro.fragment.PointFragment pointFragment;
	public jp.gartador.copro.fragment.PointDetailFragment pointDetailFragment;
	/**
	 * Every step sends through this client, so it must be set before handleRequest is first
	 * called.
	 */
	public NetworkClient apiClient;
	/**
	 * Read after a FuturePay card number is saved: false continues with moveAfterInstall(false),
	 * true moves to the FuturePay detail screen.
	 */
	public boolean returnToFuturePay;

	/**
	 * Keys the per-app preference file (prefKey + "_" + appId) and AppPreferences entries; the
	 * value "255" also changes the membership payload field name.
	 */
	public String appId;

	/**
	 * These three hold ids read back in PUSH_NOTIFICATION_END; the literal string "null" marks an
	 * id that is absent.
	 */
	String pendingKey;
	String pendingCouponBadge;
	String pendingPayload;

	/**
	 * Passed as TYPE_VALUE when the search-word shop list is opened.
	 */
	public String searchWord;
	/**
	 * When non-empty at the end of registration, its JSON text and length are cached in
	 * preferences and cachedShopCount.
	 */
	public JSONArray appListJson;

	private Context appContext;
	/**
	 * Used by the page client and most error dialogs to look up strings, so it has to be set
	 * before those paths run.
	 */
	Resources resources;
	/**
	 * Several chains end by popping the back stack through this manager on the main looper.
	 */
	private FragmentManager fragmentManager;

	/**
	 * Supplies the code typed by the user for MOVE_USER_CHECK_REQUEST and has its button
	 * re-enabled when that check fails.
	 */
	private jp.gartador.copro.fragment.transfer.TransferDialogFragment transferDialogFragment;
	/**
	 * Its text box holds the new transfer code read in CHANGE_TRANSFER_REQUEST_START.
	 */
	private jp.gartador.copro.fragment.banner.BannerFragment bannerFragment;

	// タイムライン生成
	private TimelineEditFragment cartListFragment;
	// ニュース
	private jp.gartador.copro.fragment.NewsDetailFragment2 newsDetailFragment;
	// クーポン
	private CouponDetailFragment couponDetailFragment;
	/**
	 * List and detail ticket fragments are refreshed after TICKET_REQUEST_END and
	 * TICKET_DETAIL_REQUEST_END respectively.
	 */
	private jp.gartador.copro.fragment.ticket.TicketListFragment ticketListFragment;
	private jp.gartador.copro.fragment.ticket.TicketDetailFragment ticketDetailFragment;

	// Futurepay
	private jp.gartador.copro.fragment.futurepay.FuturePayRegistFragment futurePayFragment2;

	public boolean changed;

	public jp.gartador.copro.common.image.DiskBitmapCache commonManager;
	public jp.gartador.copro.common.dialog.DrawerMenuView connectionHelper;

	CookieManager cookieManager;

	public int currentIndex;
	public boolean isFirstRun;
	public boolean appReady;

	final public String logTag;
	/**
	 * Compared with "INSTALL_END" at the end of registration; any other value triggers
	 * reloadNavigation.
	 */
	private String installTag;
	/**
	 * Guards the registration-error and duplicate-membership dialogs: one is built only while this
	 * is null, and its OK handler resets it to null so the next error can show again.
	 */
	private AlertDialog dialog;
	public boolean authenticated;
	/**
	 * Chooses the membership payload: true sends four card-number parts joined by commas, false
	 * sends a single number.
	 */
	public boolean connected;
	public boolean active;

	boolean isPaused2;
	int retryCount2;

	public final int loginRequestCode;
	/**
	 * Set true when a user-visible chain starts and false when it finishes or fails, usually
	 * together with showLoading.
	 */
	public boolean flagS;
	public float density;
	public float density2;

	/**
	 * When true, registration shows numeric debug toasts.
	 */
	public boolean isDebug;

	final public boolean isTablet;
	public boolean isDefaultLayout;

	/**
	 * Selects which registration fragment supplies favorite ids and whether FuturePay query
	 * parameters are added to the registration payload.
	 */
	public boolean dialogShown;

	public boolean analyticsOptOut;

	public boolean isBackEnabled;

	public String lastUrl2;

	/**
	 * Retry counter shared by the three FuturePay result branches; once above 5 they show the
	 * registration error instead of retrying.
	 */
	private int clickCount;
	private boolean beaconForce;
	/**
	 * One-shot gate for the stamp rank animation: cleared before the animation is shown so later
	 * coupon replies do not replay it.
	 */
	private boolean isSoundOn;
	/**
	 * Reset to false just before the QR-code error dialog is shown.
	 */
	private boolean alertShown;
	public boolean isDataLoaded;
	/**
	 * When false at the end of registration, the user id is stored for appId even without a cached
	 * shop list.
	 */
	public boolean hasCachedData;
	public String industryCategory;
	public int cachedShopCount;
	public boolean isEditMode;
	/**
	 * Used as the key for the stored token sent with ZUTTORIDE_MEMBER_INFO after a successful
	 * login.
	 */
	public String prevScreen;
	/**
	 * These two flags pick which shop-list screen label is logged; when both are false a non-empty
	 * search result opens nothing.
	 */
	public boolean hasShopListView;
	public boolean hasWagamachiView;

	/**
	 * Hides the web view on any JavaScript alert and forwards a non-empty message to
	 * introduceFragment; returning true tells WebView the alert was handled, so no dialog of its
	 * own appears.
	 */
	private class JsAlertChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
								 JsResult result) {
			webView.setVisibility(View.INVISIBLE);
			if (message != null && message.length() != 0) {
				introduceFragment.showMessage(message);
			}
			return true;
		}
	}

	/**
	 * Shows a spinner while a page loads, then injects script that reports the first code
	 * element's text through alert, which reaches onJsAlert above when the same view uses that
	 * chrome client.
	 */
	private class PageWebViewClient extends WebViewClient {
		/**
		 * Created lazily on the first page start and reused for later pages, so one dialog
		 * instance is shown and hidden repeatedly.
		 */
		private ProgressDialog progressDialog;

		public PageWebViewClient() {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressDialog.hide();
			// If the page has no code element the script does nothing; otherwise the first child
			// node's text becomes the alert message.
			view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (progressDialog == null) {
				String message = resources
						.getString(R.string.dialog_load_message);
				progressDialog = new ProgressDialog(view.getContext());
				progressDialog.setMessage(message);
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			progressDialog.show();
		}

		/**
		 * Keeps all navigation inside this view: it loads the URL itself and returns true. When
		 * authUrl is set and the URL exactly matches the fixed authorize address, authUrl is
		 * loaded instead.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String tempUrl = url;
			if (authUrl != null) {
				if (url.equals("https://twitter.com/oauth/authorize"))
					tempUrl = authUrl;
			}
			view.loadUrl(tempUrl);
			return true;
		}
	}

	/**
	 * Unpacks common.zip from downloadDir into cacheDir off the UI thread, then either shows the
	 * communication error or starts TemplateUnzipTask.
	 */
	public class ZipExtractTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// 呼び出し元のUIスレッド
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// 非同期処理 //ZIPファイルを展開する。
			String sourcePath = downloadDir + "/" + "common.zip";
			String targetPath = cacheDir;
			// The password is applied only when the archive reports itself encrypted.
			String zipPassword = AppConfig.getInstance().getZipPassword();
			try {
				ZipFile zipFile = new ZipFile(sourcePath);
				if (zipFile.isEncrypted()) {
					zipFile.setPassword(zipPassword);
				}
				// Canonical paths resolve ".." and links, so each entry is checked against the
				// real base directory before anything is written.
				String basePath = new File(targetPath).getCanonicalPath();
				List fileHeaders = zipFile.getFileHeaders();
				if (fileHeaders != null) {
					for (Object header : fileHeaders) {
						String entryName = ((FileHeader) header).getFileName();
						// An entry name such as "../x" resolves outside basePath; any such entry
						// throws ZipException and extractAll is never reached.
						String entryPath = new File(basePath, entryName).getCanonicalPath();
						if (!entryPath.equals(basePath)
								&& !entryPath.startsWith(basePath + File.separator)) {
							throw new ZipException("invalid entry: " + entryName);
						}
					}
				}
				// Zip and IO exceptions from any step are caught below and the task still returns
				// null, so onPostExecute runs either way.
				zipFile.extractAll(targetPath);
			} catch (ZipException e) {
			} catch (IOException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// 非同期処理完了後
			super.onPostExecute(result);

			// extractRetries is only read here: above 3 the communication error is shown;
			// otherwise TemplateUnzipTask runs with an empty argument array.
			if (extractRetries > 3) {
				showCommError();
			} else {
				TemplateUnzipTask downloadTask = new TemplateUnzipTask();
				downloadTask.execute(new String[] {  });
			}
		}
	}

	/**
	 * Dispatches one step by comparing nextRequest with fixed labels in order; the first match
	 * runs and an unknown label does nothing. response is either the previous reply or, for many
	 * *_START labels, a payload built by the caller and sent on unchanged. bundle carries a Bundle
	 * or QRCodeResultFragment for a few labels. Any exception, including a null nextRequest or a
	 * bad cast, ends in checkConnection.
	 */
	public void handleRequest(String nextRequest1, String response, Object bundle) {
		String nextRequest = nextRequest1;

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
				if ((appVersion == null || VersionChecker.isVersionAtLeast(appVersion, "3.8.5"))
						&& (userInfo.getServerAppVersion() == null || !VersionChecker.isVersionAtLeast(userInfo.getServerAppVersion(), "3.8.5"))) {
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
				parser.parseText(response);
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
							logEvent("APP_INFO_REQUEST", (String) null);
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
					parser.parseText(response);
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
										onLog("RootActivity", "move_back", (Object) null);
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
							handleRequest("USER_REGIST_REQUEST_END","",(Object)null);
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
					String quantity = menuStateHolder.getQuantity();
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
                    parser.parseText(response);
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
                    this.apiClient.sendRequest("IMAGE_REGIST", this, (String) response, "IMAGE_ADD_REQUEST");
                } else if(nextRequest.equals("OPEN_NEWS_REQUEST_START")) {
                    // STEP1
                    this.apiClient.sendRequest("NEWS_READ_REQUEST", this, (String) response, "OPEN_NEWS_REQUEST");
                } else if(nextRequest.equals("OPEN_NEWS_REQUEST")) {
					// Tells the news detail screen that the read request finished.
					newsDetailFragment.notifyNewsRead();
				} else if(nextRequest.equals("UPDATE_UNREAD_NEWS_START")) {
					// STEP1
					this.apiClient.sendRequest("USER_UPDATE_REQUEST", this, (String) response, "UPDATE_UNREAD_NEWS");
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
                    this.apiClient.sendRequest("USER_UPDATE_REQUEST", this, (String) response, "UPDATE_UNREAD_TIMELINE");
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
					payload = cartListFragment.buildSaveUrl();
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
					if(cartListFragment.isAwaitingImage()){
						String str = "";
						Uri uri =  cartListFragment.getPickedUri();
						if(uri != null){
							str = uri.toString();
						}
						apiClient.sendRequest("IMAGE_REGIST", this, str, "IMAGE_ADD_REQUEST");
					}else{
						transitionTo="TIMELINE_ADD_REQUEST_START";
						logEvent(transitionTo, (String) null);
					}
				}else if(nextRequest.equals("IMAGE_ADD_REQUEST")){
					ResponseParser parser = new ResponseParser();
					parser.parseText(response);
                    // The uploaded image id is parsed as an int, so an empty or non-numeric id
                    // throws and ends in checkConnection.
                    cartListFragment.setImageId(Integer.valueOf(parser.getLastId()).intValue());
					// Uploads repeat under IMAGE_ADD_REQUEST as long as isAwaitingImage stays
					// true, so the fragment decides how many images are sent.
					if(cartListFragment.isAwaitingImage()){
						String str = "";
						Uri uri =  cartListFragment.getPickedUri();
						if(uri != null){
							str = uri.toString();
						}
						apiClient.sendRequest("IMAGE_REGIST", this, str, "IMAGE_ADD_REQUEST");
					}else{
						transitionTo="TIMELINE_ADD_REQUEST_START";
						logEvent(transitionTo, (String) null);
					}
				}else if(nextRequest.equals("TIMELINE_ADD_REQUEST_START")) {

					// A true acquireBusy means a save is already in progress, so this call returns
					// without sending.
					if(cartListFragment.acquireBusy()){
                        return;
                    }
					payload = cartListFragment.buildSaveUrl();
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
					if(cartListFragment.acquireBusy()){
                        return;
                    }
					payload = cartListFragment.buildDeleteUrl();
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
					this.apiClient.sendRequest("USER_UPDATE_REQUEST", this, (String) response, "UPDATE_UNREAD_COUPON");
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
					this.apiClient.sendRequest("COUPON_SCRATCH_REQUEST", this, (String) response, "COUPON_SCRATCH_CLEAR_REQUEST");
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
					this.apiClient.sendRequest("COUPON_USE_REQUEST", this, (String) response, "COUPON_USE_REQUEST");
				}else if (nextRequest.equals("COUPON_USE_REQUEST")) {
					// A result other than "ok" reports failure to the detail screen and stops; on
					// "ok" success is reported and coupons are reloaded.
					ResponseParser parser = new ResponseParser();
					parser.parseText(response);
					if (!parser.getResult().equals("ok")) {
						couponDetailFragment.onUseResult(false);
						return;
					}
					couponDetailFragment.onUseResult(true);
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
                    parser.parseText(response);
                    // An empty image id skips the profile update and jumps straight to the
                    // spinner-off step.
                    if (parser.getLastId().equals("")) {
                        logEvent("SETTING_PHOTO_UPDATE_REQUEST",
                                (String) null);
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
										onLog("RootActivity", "move_back", (Object) "framment_member_barcode");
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
								onLog("RootActivity", "move_back", (Object) "MOVE_MEMBER");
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
						logEvent("STAMP_BEACON_REQUEST", (String) null);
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
					String userNumber = AppUtils.readText(bannerFragment.getTextBox().getEditBox());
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
						onLog("RootActivity", "move_point_detail", (Object) null);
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

						onLog("RootActivity", "move_futurepay_top", (Object) null);
					} else {
						// A failed reply re-sends the START label through logEvent, so each retry
						// repeats the whole update.
						clickCount++;
						transitionTo="FUTURE_PAY_USER_REQUEST_START";
						logEvent(transitionTo, (String) null);
					}
				}else if (nextRequest.equals("FUTURE_PAY_REGIST_NUMBER")) {
					showLoading(true);
					// Same retry pattern, sending the card number parameter from the FuturePay
					// registration fragment.
					payload = "&id" + "=" + userInfo.getUserId() + futurePayFragment2.getCardNumberParam();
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

						futurePayFragment2.saveCardNumber();
						if(!returnToFuturePay) {
							moveAfterInstall(false);
						}else{
							onLog("RootActivity", "move_futurepay_detail", (Object) null);
						}
					} else {
						clickCount++;
						transitionTo="FUTURE_PAY_REGIST_NUMBER";
						logEvent(transitionTo, (String) null);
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
					if (!parser.getResult().equals("empty") && !userInfo.getExtension().equals("")) {
						if (userInfo.getExtension().equals("")) {
							clickCount++;
						} else {
							showLoading(false);
							futurePayFragment2.requestActivation();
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
					onLog("RootActivity", "move_timeline_detail", (Object) null);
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
						onLog("RootActivity", "move_list_car", (Object) null);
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
			// Every exception from any branch is handled the same way, by checking the connection.
			checkConnection();
		}
	}

}
