/*
 * Shows an in-app web page: reads a target URL and mode flags from the fragment arguments,
 * configures a WebView, may rewrite the URL with a zero-padded member ID or load it with extra
 * request headers, and wires a footer of back, forward, open-externally and reload buttons.
 * onCreate parses the arguments, onCreateView inflates the layout and starts a background thread,
 * and run then posts setupWebView followed by setupButtons to the main thread, so the WebView
 * exists only after that posted task runs. onResume recomputes urlAllowed and sets navigation
 * icons and the footer on the shared activity. Later loads come through applyArguments, and file
 * chooser results come back through the two deliver methods.
 */
package jp.gartador.copro.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.fragment.ctc.CtcManager;
import jp.gartador.copro.prefs.AppPreferences;

import org.json.JSONException;

/**
 * Serves as the Runnable of the setup thread started in onCreateView; most fields below are
 * written in onCreate or onResume and read by setupWebView on the main thread.
 */
public class WebFragment extends AbstractCommonFragment implements Runnable {

	/**
	 * Null until setupWebView runs and again after onDestroy; the deliver methods check for null
	 * before touching it.
	 */
	WebView webView = null;
	/**
	 * Single-shot callback: deliverUploadResult hands it one result and then clears it.
	 */
	private ValueCallback<Uri> uploadMessage;
	/**
	 * Static, so it is shared by every instance of this fragment; deliverFilePathResult invokes it
	 * and then resets it to null.
	 */
	public static ValueCallback<String[]> filePathCallback;

	RelativeLayout rootView;
	LinearLayout webFrame;
	public boolean hasPendingLoad;
	/**
	 * Current target; normalized in onCreate and possibly rewritten with a members query parameter
	 * by appendMembers, setupWebView or applyArguments.
	 */
	String url;
	/**
	 * Snapshot of url right after the https prefix step in onCreate, before any members parameter
	 * is appended.
	 */
	String originalUrl;
	RootActivityImpl activity;
	Resources resources;
	/**
	 * These three are filled only by appendMembers from the activity's account data; until it runs
	 * they stay null, which applyArguments checks for.
	 */
	String shopUrlPattern;
	String appUrlPattern;
	String mobileUrlPattern;
	boolean accessMode = false;
	boolean settingMode = false;
	boolean registMode = false;
	boolean membersRequired = false;
	boolean apiLink = false;
	private final int requestCode = 1002;
	/**
	 * Set in onResume from isInternalUrl and read in setupWebView to decide whether the token
	 * header is sent.
	 */
	boolean urlAllowed = false;
	boolean shake = false;
	boolean fullScreenMode = false;
	boolean showFooterButtons = false;
	boolean moveShop = false;
	boolean isMemberSite = false;

	/**
	 * Configures the WebView and starts its first load on the main thread. Must run before
	 * setupButtons, because it assigns webFrame, which setupButtons and the page-finished handler
	 * read.
	 */
	private void setupWebView() {

		webFrame = (LinearLayout) rootView.findViewById(R.id.web_frame);

		// getDir creates the app-private directory when it is missing; the returned path is not
		// kept, and the same directory is fetched again below for the geolocation database.
		getActivity().getDir("localstorage", Context.MODE_PRIVATE).getPath();

		webView = (WebView) webFrame.findViewById(R.id.webView1);
		// The shared webViewClient routes non-web schemes and updates button state; it may be
		// replaced below by a wrapper when membersRequired is set.
		webView.setWebViewClient(webViewClient);

		webView.setWebChromeClient(new WebChromeClient() {
			// Asks the user whether the page may use location; Yes grants and No denies, and the
			// third argument false means the choice is not retained, so the prompt can return for
			// the same origin.
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
				String m_error = getActivity().getResources().getString(R.string.dialog_error_title);
				String m_geo_enable = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
				String b_yes = getActivity().getResources().getString(R.string.dialog_button_yes);
				String b_no = getActivity().getResources().getString(R.string.dialog_button_no);
				// Cancelable is set false on the shown dialog, so back press or an outside tap
				// cannot close it and the user has to pick a button.
				new AlertDialog.Builder(getActivity())
						.setTitle(m_error)
						.setMessage(m_geo_enable)
						.setPositiveButton(b_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin,true,false);
							}
						})
						.setNegativeButton(b_no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, false, false);
								dialog.dismiss();
							}
						})
						.show()
						.setCancelable(false);
			}
			// Called when a pending prompt is withdrawn; here it shows an error dialog with a
			// close button.
			@Override
			public void onGeolocationPermissionsHidePrompt() {
				String m_error = getActivity().getResources().getString(R.string.dialog_error_title);
				String m_geo_error = getActivity().getResources().getString(R.string.dialog_geolocation_error);
				String b_close = getActivity().getResources().getString(R.string.dialog_button_close);
				AppUtils.showDialog(getActivity(), m_error, m_geo_error, b_close);
			}

		});

		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Forces software rendering for this view instead of hardware acceleration.
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		String agent = webView.getSettings().getUserAgentString();
		// Each request carries the default agent string with a fixed token appended after a space.
		webView.getSettings().setUserAgentString(agent + " PalletApp");

		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);

		// Built-in zoom stays enabled so pinch zoom works; only the on-screen zoom buttons are
		// hidden.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Hide the zoom controls for HONEYCOMB+
			webView.getSettings().setDisplayZoomControls(false);
		} else {
			// Hide the zoom controls for pre-honeycomb
			try {
				// Before Honeycomb there is no public setter, so reflection flips a private field;
				// if that fails, the fallback disables built-in zoom altogether.
				Field field = webView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
				field.setAccessible(true);
				field.set(webView.getSettings(), false);
			} catch (Exception e) {
				// Ignore this breaks the ability to zoom for pre-honeycomb
				webView.getSettings().setBuiltInZoomControls(false);
			}
		}

		// Only below Android N is a geolocation database path set, in the same private directory,
		// created if it does not exist.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
			File dir = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			webView.getSettings().setGeolocationDatabasePath(dir.getPath());
		}

		webView.getSettings().setGeolocationEnabled(true);

		// API-link mode with the activity's dialog flag set: nothing loads yet; the URL comes from
		// an asynchronous user-info request, and only onUserInfoResult acts, passing the returned
		// string to applyArguments as MOVE_URL with the ACCESS flag, which then loads it.
		if(apiLink && activity.dialogShown){
			final CtcManager ctcmanager = new CtcManager(getActivity(), new CtcManager.CtcCallback() {
				@Override
				public void onRegisterResult(final String data) {
				}

				@Override
				public void onLoginResult(final String data) {
				}

				@Override
				public void onStatusResult(final String data) {
				}

				@Override
				public void onHistoryResult(final String data) {
				}

				@Override
				public void onCardLookupResult(final String data) {
				}

				@Override
				public void onUserInfoResult(final String data) {
					String newUrl = new String(data);
					//load deeplink
					Bundle bundle = new Bundle();
					bundle.putString( "MOVE_URL", newUrl );
					bundle.putString("ACCESS", "1");
					applyArguments( bundle );
				}
			});
			ctcmanager.fetchUserInfo();
		} else if (url!=null && !url.equals("")) {
			// if HomeApi
			String urlHomeApi = RootActivityImpl.appConfig.getPaymentUrl();
			// Exact match with the configured payment URL: loaded with client ID and secret
			// headers and no members parameter.
			if (url.equals(urlHomeApi)) {
				String clientId = RootActivityImpl.appConfig.getPaymentClientId();
				String clientSecret = RootActivityImpl.appConfig.getPaymentClientSecret();
				Map extraHeaders = new HashMap();
				extraHeaders.put("X-Pallet-Client-Id", clientId);
				extraHeaders.put("X-Pallet-Client-Secret", clientSecret);
				webView.loadUrl(url, extraHeaders);
			} else {


				// Store feature on and url judged internal: the saved auth token goes in a header;
				// when the saved token is empty, appendMembers may first add the member ID to url
				// and set membersRequired.
				if (activity.appConfig.isBizPaletteStoreOn() && urlAllowed) {
					String mTokenSaved = AppPreferences.getInstance(getContext()).getAuthToken(activity.appId);

					Map extraHeaders = new HashMap();
					extraHeaders.put("X-BizPalletStore-Token", mTokenSaved);
					if ("".equals(mTokenSaved)) {
						appendMembers();
					}
					webView.loadUrl(url, extraHeaders);
				} else {


					// Authenticated users get the member ID appended unless either members form is
					// already present. Example: user ID 42 formats as 0000042, so a URL with no
					// query gets ?members=0000042 and one with a query gets &members=0000042.
					if (activity.authenticated == true) {
						String footerUserInfo = String.format("%1$07d", Integer.valueOf(RootActivityImpl.userInfo.getUserId()));
						// ma9りんく値 = "&members" + "= 会員ID(7桁)
						String ma9Link = (url.contains("?") ? "&" : "?") + "members" + "=" + footerUserInfo;
						if (!url.contains("&members") && !url.contains("?members")) {
							url = url + ma9Link;
						}
					} else {
						appendMembers();
					}
					webView.loadUrl(url);
					// membersRequired is assigned only by appendMembers; when set, the wrapper
					// below keeps adding the ID on followed links.
					if (membersRequired) {
						//Set Client
						webView.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								// The shared client runs first; when it returns true the link used
								// a non-web scheme and was already handed off, so no parameter is
								// added.
								if (webViewClient.shouldOverrideUrlLoading(view, url)) return true;
								String footerUserInfo = String.format("%1$07d", Integer.valueOf(RootActivityImpl.userInfo.getUserId()));
								String ma9Link = (url.contains("?") ? "&" : "?") + "members" + "=" + footerUserInfo;
								if (!url.contains("&members") && !url.contains("?members")) {
									// Loading the rewritten URL and returning true replaces the
									// original navigation with one that carries the member ID.
									view.loadUrl(url + ma9Link);
									return true;
								}
								return false;
							}

							// Only page-finished and error callbacks are forwarded to the shared
							// client; the wrapper's other callbacks use the base WebViewClient
							// behavior.
							@Override
							public void onPageFinished(WebView view, String url) {
								webViewClient.onPageFinished(view, url);
							}

							@Override
							public void onReceivedError(WebView wv, int errorCode, String description, String failingUrl) {
								webViewClient.onReceivedError(wv, errorCode, description, failingUrl);
							}
						});
					}
				}
			}
		}
		webView.setScrollContainer(true);

		// Footer layout: setting mode hides it, full-screen mode hides it and stretches the
		// WebView, and otherwise the button images are built. The last condition is always true
		// when reached, since settingMode was already tested.
		if (settingMode) {
			((LinearLayout) rootView.findViewById(R.id.web_footer)).setVisibility(View.GONE);
		} else if(fullScreenMode) {
			LinearLayout footerView = (LinearLayout) rootView.findViewById(R.id.web_footer);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// The margin scales 220 by the activity's getEndX value; a result of 0.5, for example,
			// gives 110 pixels.
			int bottomMargin = (int)(220*activity.getEndX());
			param.bottomMargin = bottomMargin;
			footerView.setVisibility(View.GONE);
			webView.setLayoutParams(param);
		} else if (! settingMode) {
			// 戻るボタンの設置 オン・オフの画像切替設定
			ImageButton imageButton1 = (ImageButton) webFrame.findViewById(R.id.imageButton1);
			// Button images are decoded from files under the common URL directory prefix; back and
			// forward each get an enabled and a disabled image, so setEnabled in onPageFinished
			// switches what is drawn.
			Bitmap image1 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back.png").getAbsolutePath());
			BitmapDrawable btnDraw = new BitmapDrawable(resources, image1);

			Bitmap image1d = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back_disabled.png").getAbsolutePath());
			BitmapDrawable btnDrawd = new BitmapDrawable(resources, image1d);

			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(new int[] {android.R.attr.state_enabled}, btnDraw);
			stateListDrawable.addState(new int[] {-android.R.attr.state_enabled}, btnDrawd);

			imageButton1.setImageDrawable(stateListDrawable);

			// 進むボタンの設置 オン・オフの画像切替設定
			ImageButton imageButton2 = (ImageButton) webFrame.findViewById(R.id.imageButton2);
			Bitmap image2 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next.png").getAbsolutePath());
			BitmapDrawable btnDraw2 = new BitmapDrawable(resources, image2);

			Bitmap image2d = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next_disabled.png").getAbsolutePath());
			BitmapDrawable btnDraw2d = new BitmapDrawable(resources, image2d);

			StateListDrawable stateListDrawable2 = new StateListDrawable();
			stateListDrawable2.addState(new int[] {android.R.attr.state_enabled}, btnDraw2);
			stateListDrawable2.addState(new int[] {-android.R.attr.state_enabled}, btnDraw2d);

			imageButton2.setImageDrawable(stateListDrawable2);

			// 外部ブラウザボタンの設置
			ImageButton imageButton3 = (ImageButton) webFrame.findViewById(R.id.imageButton3);
			Bitmap image3 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_out.png").getAbsolutePath());
			BitmapDrawable btnDraw3 = new BitmapDrawable(resources, image3);

			// The external and reload buttons have only an enabled-state image.
			StateListDrawable stateListDrawable3 = new StateListDrawable();
			stateListDrawable3.addState(new int[] {android.R.attr.state_enabled}, btnDraw3);

			imageButton3.setImageDrawable(stateListDrawable3);

			// 再読み込みボタンの設置
			ImageButton imageButton4 = (ImageButton) webFrame.findViewById(R.id.imageButton4);
			Bitmap image4 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_reload.png").getAbsolutePath());
			BitmapDrawable btnDraw4 = new BitmapDrawable(resources, image4);

			StateListDrawable stateListDrawable4 = new StateListDrawable();
			stateListDrawable4.addState(new int[] {android.R.attr.state_enabled}, btnDraw4);

			imageButton4.setImageDrawable(stateListDrawable4);

			if(showFooterButtons) {
				LinearLayout footerView = (LinearLayout) rootView.findViewById(R.id.web_footer);
				// At density 2.0, 15dp is 30 px and 50dp is 100 px, so with a 150 px activity
				// footer the web footer is 100 px tall with a 120 px bottom margin.
				int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
				int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
				param.bottomMargin = (int) activity.footerFragment.getFooterHeight() - margin;
				footerView.setLayoutParams(param);
			}
		}
	}

	/**
	 * Shared client used directly or through the members wrapper. Its URL handler lets the WebView
	 * load http and https itself and hands every other scheme to other apps, returning true so the
	 * WebView does not try to load them.
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onReceivedError(WebView wv, int errorCode, String description, String failingUrl) {
			// Any load error shows a long toast; the page is left as the WebView renders it.
			Toast.makeText(getActivity(), "通信エラー" , Toast.LENGTH_LONG).show();

		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler error, SslError sslError) {
			// The base implementation cancels the load on a certificate error.
			super.onReceivedSslError(view, error, sslError);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("http:") || url.startsWith("https:")) {
				return false;
			}

			// intent: links are launched only when the fixed package is installed; otherwise that
			// package's store listing is opened, whatever the intent targeted.
			if (url.startsWith("intent:")) {
				if (isPackageInstalled("jp.naver.line.android")) {
					try {
						// The parsed intent gets the browsable category and loses its explicit
						// component and selector, so it is resolved through intent filters; it is
						// started with single-top and new-task flags.
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							intent.setSelector(null);
						}
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							getActivity().startActivity(intent);
							return true;
						} catch (ActivityNotFoundException ex) {
							// When no activity matches or the URI fails to parse, a toast is shown
							// and the method falls through to return true, so the WebView stays on
							// the current page.
							Toast.makeText(getActivity(), "アプリを起動できませんでした", Toast.LENGTH_LONG).show();
						}
					} catch (URISyntaxException e) {
						Toast.makeText(getActivity(), "アプリを起動できませんでした", Toast.LENGTH_LONG).show();
					}
				} else {
					// If no app handles the market scheme, the same listing is opened as a web
					// page.
					String marketUrl = "market://details?id=" + "jp.naver.line.android";
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
						return true;
					} catch (android.content.ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "jp.naver.line.android")));
						return true;
					}
				}
			} else {
				// Other schemes go to whatever app handles ACTION_VIEW; failures are swallowed and
				// the link is still consumed.
				try {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					view.getContext().startActivity(intent);
				} catch (Exception ex) {
				}
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap bitmap) {}

		// After each load, syncs the back and forward buttons' enabled state with the WebView
		// history, which swaps their images through the state lists set in setupWebView.
		@Override
		public void onPageFinished(WebView view, String url) {
			if (view.canGoBack()) {
				ImageButton imageButton1 = (ImageButton) webFrame.findViewById(R.id.imageButton1);
				imageButton1.setEnabled(true);
			} else {
				ImageButton imageButton1 = (ImageButton) webFrame.findViewById(R.id.imageButton1);
				imageButton1.setEnabled(false);
			}
			if (view.canGoForward()) {
				ImageButton imageButton2 = (ImageButton) webFrame.findViewById(R.id.imageButton2);
				imageButton2.setEnabled(true);
			} else {
				ImageButton imageButton2 = (ImageButton) webFrame.findViewById(R.id.imageButton2);
				imageButton2.setEnabled(false);
			}

			// On API levels below 19 the view is raised above its siblings after every load.
			if (android.os.Build.VERSION.SDK_INT < 19) {
				view.bringToFront();
			}
		}
	};

	/**
	 * Wires the footer buttons to the WebView; webFrame and webView must already be set by
	 * setupWebView. The external button does nothing while the WebView has no URL.
	 */
	private void setupButtons() {

		((ImageButton) webFrame.findViewById(R.id.imageButton1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.goBack();
			}
		});

		((ImageButton) webFrame.findViewById(R.id.imageButton2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.goForward();
			}
		});

		((ImageButton) webFrame.findViewById(R.id.imageButton3)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (webView.getUrl() == null) {
					return;
				}
				Uri uri = Uri.parse(webView.getUrl());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		((ImageButton) webFrame.findViewById(R.id.imageButton4)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.reload();
			}
		});
	}
	// 対象URLに会員IDを付与する
	public void appendMembers(){

		// Reads the shop, mobile and app patterns plus any extra member URL substrings from
		// settings; if url contains none of them it returns untouched. Otherwise it sets
		// membersRequired and appends the zero-padded user ID, choosing & or ? by whether url
		// already has a query.
		String ma9Link = "";
	    try {
			shopUrlPattern = activity.accountData.getShopUrl();
			mobileUrlPattern = activity.accountData.getMobileUrl();
			appUrlPattern = activity.accountData.getAppUrl();
			boolean isContain = false;
			// memberUrls is a JSON array; getString can throw JSONException, which the empty catch
			// at the end absorbs, leaving url unchanged.
			if (activity.appSettingsStore.memberUrls != null) {
				int count = activity.appSettingsStore.memberUrls.length();
				for (int i = 0; i < count; i++) {
					String s = activity.appSettingsStore.memberUrls.getString(i);
					if (url.contains(s)) {
						isContain = true;
						break;
					}
				}
			}
			if (url.contains(shopUrlPattern) || url.contains(mobileUrlPattern) || url.contains(appUrlPattern) || isContain) {
				// Example: user ID 315 formats as 0000315; a URL that already has a query gets
				// &members=0000315, one without gets ?members=0000315.
				String footerUserInfo = String.format("%1$07d", Integer.valueOf(activity.userInfo.getUserId()));
				// ma9りんく値 = "&members" + "= 会員ID(7桁)
				ma9Link = footerUserInfo;
			} else {

				return;
	    	}

			membersRequired = true;

			// Only a URL that has a query and already contains &members reaches the final return
			// unchanged.
			if(url.contains("?") && !url.contains("&members")){
				url = url + "&members=" +  ma9Link;
			} else if(!url.contains("?") && !url.contains("?members")) {
				url = url + "?members=" +  ma9Link;
			} else {
				return;
			}
		} catch (JSONException e) { }
	}

	/**
	 * Receives an upload result from the host activity: focus returns to the WebView, the pending
	 * callback gets the Uri once and is cleared, so a second call delivers nothing.
	 */
	public void deliverUploadResult(Uri result) {
		if (null != webView) {
			webView.requestFocus();
		}
		if (null != uploadMessage) {
			uploadMessage.onReceiveValue(result);
		}
		uploadMessage = null;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Loads a new target after creation, as from the user-info callback. It uses webView directly,
	 * so it must only be called after setupWebView. Unlike setupWebView, it adds the member ID
	 * only for shop URLs.
	 */
	public void applyArguments(Bundle args) {
		if (args.containsKey("MOVE_URL")) {
			this.url = args.getString("MOVE_URL");
		}
		if (args.containsKey("ACCESS")) {
			this.accessMode = true;
		}
		if (url!=null && !url.equals("")) {
			//認証処理
			String urlHomeApi = RootActivityImpl.appConfig.getPaymentUrl();
			if (url.equals(urlHomeApi)) {
				String clientId = RootActivityImpl.appConfig.getPaymentClientId();
				String clientSecret = RootActivityImpl.appConfig.getPaymentClientSecret();
				Map extraHeaders = new HashMap();
				extraHeaders.put("X-Pallet-Client-Id", clientId);
				extraHeaders.put("X-Pallet-Client-Secret", clientSecret);
				webView.loadUrl(url, extraHeaders);
			} else {
				//Shop用会員ID
				if ( shopUrlPattern!= null && url.contains( shopUrlPattern ) ) {

					// Reached only after appendMembers has filled shopUrlPattern. Example: user ID
					// 42 adds &members=0000042 to the end of the URL whatever its query.
					String footerUserInfo = String.format("%1$07d", Integer.valueOf(RootActivityImpl.userInfo.getUserId()));
					// ma9りんく値 = "&members" + "= 会員ID(7桁)
					String ma9Link = "&members" + "=" + footerUserInfo;

					url = url + ma9Link;
				}
				webView.loadUrl( url );
			}
		}
		webView.setScrollContainer( true );
	}

	/**
	 * Passes a chooser result to the static callback: a non-null value becomes a one-element
	 * array, null becomes an empty array. If onReceiveValue throws, the exception is ignored and
	 * the callback is not cleared.
	 */
	public void deliverFilePathResult(String value, Uri uri) {
		if (null != webView) {
			webView.requestFocus();
		}
		try {
			if (null != filePathCallback) {
				if (value != null) {
					String[] result = {value};
					filePathCallback.onReceiveValue(result);
				} else {
					String[] result = {};
					filePathCallback.onReceiveValue(result);
				}
			}
			filePathCallback = null;
		} catch (Exception e) {
		}
	}

	/**
	 * True when url starts with any prefix from the configured append list, or equals the
	 * configured shop link exactly while the store feature is on; otherwise false. The list is
	 * reloaded on each loop pass.
	 */
	public boolean isInternalUrl() {
		for (int i = 0; i < activity.appConfig.loadAppendUrls( (Context) getActivity() ).size(); i++) {
			String baseUrl = (String) activity.appConfig.loadAppendUrls( (Context) getActivity() ).get( i );
			if ( url.startsWith( baseUrl ) ) {
				return true;
			}
		}
		String urlHomeApi = url;
		if ( urlHomeApi.equals( activity.appConfig.getShopLink() ) && activity.appConfig.isBizPaletteStoreOn() ) {
			return true;
		}
		return false;
	}

	/**
	 * Checks installation only through PackageManager; NameNotFoundException maps to false.
	 */
	public boolean isPackageInstalled(String packageName) {
		PackageManager packageManager = activity.getPackageManager();
		ApplicationInfo info;
		try {
			info = packageManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e){
			info = null;
		}
		return info != null;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Reads arguments into mode flags and shows the loading indicator; expects getArguments to be
	 * non-null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "WebFragment";
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
        activity.showLoading(true);

        Bundle args = getArguments();
		if (args.containsKey("MOVE_URL")) {
			this.url = args.getString("MOVE_URL");
		}
		if (this.url == null) this.url = "";

		if (args.containsKey("IS_SHAKE")) {
			this.shake = true;
		}
		if (args.containsKey("IS_APILINK")) {
			this.apiLink = true;
		}
		this.url = this.url.contains("http") ? this.url : "https://" + this.url;
		this.originalUrl = url;

		// Marks a fixed member-site host; onResume then chooses the alternate left icon.
		if(originalUrl.contains("members.client.example")) {
			isMemberSite = true;
		}

		if (args.containsKey("ACCESS")) {
			this.accessMode = true;
		}
		if (args.containsKey("SETTING")) {
			this.settingMode = true;
		}
		if (args.containsKey("REGIST")) {
			this.registMode = true;
		}
		// Setting mode suppresses both full screen and the footer buttons.
		if (activity.accountData.webFullScreen && !settingMode) {
            this.fullScreenMode = true;
        }
		if ((activity.accountData.webFooterVisible || activity.dialogShown) && !settingMode) {
            this.showFooterButtons = true;
        }
		if (args.containsKey("MOVE_SHOP")) {
			this.moveShop = true;
		}
	}

	/**
	 * Only a fresh creation inflates the layout and starts the setup thread; with a non-null
	 * savedInstanceState it returns whatever rootView already holds and no setup runs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState == null) {

			rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web, null);
			activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();

			Thread thread = new Thread(this);
			thread.start();

		}
		return rootView;
	}

	/**
	 * Clients are detached before destroy so no callback reaches this fragment through them;
	 * nulling webView makes the deliver methods skip it.
	 */
	@Override
	public void onDestroy() {
		if (null != webView) {
			webView.stopLoading();
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Runs on every resume, recomputing urlAllowed from the current url. leftNavigation and
	 * rightNavigation at zero or more select explicit icons; otherwise left is 1 for access,
	 * internal, registration or member-site pages and 0 else, and right is 4 in registration mode
	 * and 2 else.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (activity != null) {
			activity.clearPending();

			urlAllowed = isInternalUrl();

			if (activity.navigationFragment != null) {
				if ( leftNavigation >= 0 ) {
					activity.navigationFragment.setNavIcon( leftNavigation, 0 );
					activity.navigationFragment.setNavClickListener( leftNavigation, 0 );
				} else {
					if (accessMode || urlAllowed || registMode || isMemberSite) {
						activity.navigationFragment.setLeftIcon( 1 );
						activity.navigationFragment.setLeftClickListener( 1 );
					} else {
						activity.navigationFragment.setLeftIcon( 0 );
						activity.navigationFragment.setLeftClickListener( 0 );
					}
				}
				if ( rightNavigation >= 0 ) {
					activity.navigationFragment.setNavIcon( rightNavigation, 1 );
					activity.navigationFragment.setNavClickListener( rightNavigation, 1 );
				} else {
					int i = registMode ? 4 : 2;
					activity.navigationFragment.setRightIcon( i );
					activity.navigationFragment.setRightClickListener( i );
				}
			}

			// Shop mode overrides the icons chosen above.
			if(moveShop) {
				activity.navigationFragment.setLeftIcon(3);
				activity.navigationFragment.setRightIcon(5);
				activity.navigationFragment.setRightClickListener(6);
			}

			if (activity.footerFragment != null) {
				activity.showFooterMessage("WEB," + url, (NavigationButton) null );
				// The activity footer shows when either footer buttons or full screen is on.
				activity.setFooterVisible(showFooterButtons ? true : fullScreenMode);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs on the setup thread: shake mode sets the activity's call attempts to 8 and skips the
	 * 400 ms delay. View work is posted to the main looper because views must be touched on the UI
	 * thread. If the fragment has lost its activity by then, only the loading indicator is hidden,
	 * through the cached activity field. An exception before posting, such as an interrupted
	 * sleep, is swallowed and no setup is posted.
	 */
	@Override
	public void run() {
		try {
			if (shake) {
				activity.callAttempts = 8;
			} else {
				Thread.sleep(400);
			}
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null) {
						activity.showLoading(false);
						return;
					}

					setupWebView();
					setupButtons();
					activity.showLoading(false);
					if (activity != null && activity.navigationFragment != null) {
						activity.setHeaderVisible(true);
					}
				}
			});
		} catch (Exception e) {
		}
	}
}
