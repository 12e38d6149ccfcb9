/*
 * Shows a web page inside a WebView, with back, forward, open-externally and reload buttons below
 * it; the address comes from the fragment arguments under "MOVE_URL". onCreate reads the address
 * and turns on the activity's loading indicator. onCreateView inflates the layout and starts a
 * thread that only posts work to the main looper, where setupWebView configures and loads the
 * page, setupNavigationButtons wires the buttons, and the indicator is turned off. After each page
 * finishes, the WebViewClient enables or disables the back and forward buttons to match the
 * history, and onDestroy detaches and destroys the WebView.
 */
package jp.gartador.copro.fragment.roadservice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.prefs.AppPreferences;

@SuppressLint("SetJavaScriptEnabled")
public class WebFragment extends AbstractCommonFragment implements Runnable{
	/**
	 * Assigned only when onCreateView runs without a saved state; setupWebView reads it to find
	 * the web frame.
	 */
	RelativeLayout rootView;
	/**
	 * First page to open, or null when the arguments lack "MOVE_URL"; onReceivedHttpAuthRequest
	 * also uses its host to decide which login challenges to answer.
	 */
	String url;
	/**
	 * Holds the WebView and the four image buttons; set once in setupWebView and reused by the
	 * page-finished handler and the click listeners.
	 */
	LinearLayout frameLayout;
	RootActivityImpl rootActivity;
	Resources resources;
	/**
	 * Null until the posted setup task has run; onDestroy checks for that before tearing it down.
	 */
	WebView webView;

	/**
	 * Empty public constructor so the system can recreate the fragment; the address travels in the
	 * arguments Bundle instead.
	 */
	public WebFragment(){
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.tag = "WebFragment";
		// The host activity must be a RootActivityImpl, or this cast throws.
		rootActivity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();
		// The indicator stays on until the task posted from run() turns it off.
		rootActivity.showLoading(true);
		// getArguments() is used without a null check, so the fragment has to be created with an
		// arguments Bundle.
		Bundle data = getArguments();
		if(data.containsKey("MOVE_URL"))
			url = data.getString("MOVE_URL");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Only a fresh creation inflates the layout and starts setup; with a saved state nothing
		// is built here and rootView is returned as it already stands.
		if(savedInstanceState == null) {
			rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_web_zuttoride, null);
			rootActivity = (RootActivityImpl) this.getActivity();
			resources = getActivity().getResources();
			// The thread's run() only posts the setup back to the main looper, because WebView and
			// view calls have to happen on the UI thread.
			new Thread(this).start();
		}
		return rootView;
	}
	
	@Override
	public void onDestroy(){
		// The clients are cleared before destroy so no late page callback touches the buttons; the
		// null check covers setup never having run.
		if(webView != null){
			webView.stopLoading();
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.destroy();
			webView = null;
		}	
		super.onDestroy();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(rootActivity != null){
			// ステータスをクリアする
			rootActivity.clearPending();
			if(rootActivity.navigationFragment != null) {
				rootActivity.navigationFragment.setLeftIcon(1);
				rootActivity.navigationFragment.setLeftClickListener(1);
				rootActivity.navigationFragment.setRightIcon(2);
				rootActivity.navigationFragment.setRightClickListener(2);
			}
			if(rootActivity.footerFragment != null){
				// 復帰時フッターを非表示にする
				rootActivity.setFooterVisible(false);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
	
	@TargetApi(19)
	@Override
	public void run(){
		try{	
			Handler mHandler = new Handler(Looper.getMainLooper());
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// setupWebView has to come first, because it assigns frameLayout and webView,
					// which setupNavigationButtons reads.
					setupWebView();					
					setupNavigationButtons();
					
					rootActivity.showLoading(false);
					if(rootActivity != null && rootActivity.navigationFragment != null){
						rootActivity.setHeaderVisible(true);
					}
				}
			});
		}catch (Exception ex) {
			
		}
	}

	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void setupWebView(){
		frameLayout = (LinearLayout) rootView.findViewById(R.id.web_frame);
		
		File dir = this.getActivity().getDir("localstorage", 0);
		String databasePath = dir.getPath();
		
		webView = (WebView)frameLayout.findViewById(R.id.webView1);
		WebViewClient webContent = new WebViewClient(){
			
			//WebViewにWebContentを読み込むのが終了したイベント（ボタン活性化のため）
			@Override
			public void onPageFinished(WebView view,final String url){
				if(view.canGoBack()){// 戻れる時
					((ImageButton)frameLayout.findViewById(R.id.imageButton1)).setEnabled(true);
				}else{// 戻れない時
					((ImageButton)frameLayout.findViewById(R.id.imageButton1)).setEnabled(false);
				}
				if(view.canGoForward()){
					((ImageButton)frameLayout.findViewById(R.id.imageButton2)).setEnabled(true);
				}else{
					((ImageButton)frameLayout.findViewById(R.id.imageButton2)).setEnabled(false);
				}

				// On devices below API 19, the WebView is raised above its sibling views after
				// every load.
				Integer currentapiVersion = android.os.Build.VERSION.SDK_INT;
				if(currentapiVersion < 19){
					view.bringToFront();
				}
				// For any finished address containing ".pdf", an injected script removes the first
				// element of one class and zooms the first element of another by 3; the class
				// names are used exactly as written.
				if(url.contains(".pdf")){//PDF表示時は要素を一つ消して拡大する
					view.loadUrl("javascript:(function() { " +
			                "document.getElementsByClassName('ndfHFb-c4YZDc-Wrql6b')[0].remove();" +
			                "document.getElementsByClassName('ndfHFb-c4YZDc-q77wGc')[0].style.zoom='3';" +
			                "})()");
				}
			}

			//最初に開いたURLのホストからの基本認証の要求に設定済みのIDとパスワードで応答する
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				// Credentials go only to the host of the starting address, compared ignoring case;
				// any other host, or a null starting address, gets the default WebViewClient
				// handling.
				String baseHost = (WebFragment.this.url != null) ? Uri.parse(WebFragment.this.url).getHost() : null;
				if(baseHost != null && baseHost.equalsIgnoreCase(host)){
					handler.proceed(AppConfig.getInstance().getZuttorideUserId(),AppConfig.getInstance().getZuttorideUserPass());
				}else{
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
				}
			}

			//ページがロードされる前に処理の続きを行うかどうかを判定
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,String url){
				// This test comes before the scheme checks, so any address containing ".pdf", even
				// a plain https one, is reopened inside an embedded document viewer rather than
				// loaded directly.
				if(url.contains(".pdf")) {
					url = "https://docs.google.com/gview?embedded=true&url=" + url;
					view.loadUrl(url);
				}else if (url.startsWith("http:") || url.startsWith("https:")) {
					//http または httpsで始まる場合はWebViewで表示
					view.loadUrl(url);
				} else if (url.startsWith("tel:")) {
					//URLが「tel:」ではじまる場合はIntent.ACTION_DIALで遷移
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					// ACTION_DIAL opens the dialer with the number filled in and does not place
					// the call.
					startActivity(intent);
				} else {
					//上記以外のケースは何もしない
				}

				// Returning true means this handler owns every navigation, so an address with any
				// scheme other than http, https or tel is silently dropped.
				return true;
			}

		};
		webView.setWebViewClient(webContent);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// JavaScript must stay enabled for the script injected in onPageFinished on PDF pages.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		//ソフトウェアレイヤーで描画する
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

		// Below API 24, the geolocation database path is set to an app-private directory, which is
		// created first if it is missing.
		if(Build.VERSION.SDK_INT < 24){
			File dir2 = this.getActivity().getDir("localstorage", 0);
			String databasePath2 = dir2.getPath();
			if (!dir2.exists()){
				dir2.mkdirs();
			}
			webView.getSettings().setGeolocationDatabasePath(databasePath2);
		}

		webView.getSettings().setGeolocationEnabled(true);
		// Loading starts here, and the back and forward buttons get their enabled state in
		// onPageFinished once the page completes.
		webView.loadUrl(url);
		webView.setScrollContainer(true);

		ImageButton backbutton = (ImageButton) frameLayout.findViewById(R.id.imageButton1);
		// decodeFile returns null when an image file is missing or unreadable, which leaves that
		// button state with a drawable that draws nothing.
		final File files_button1 = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back.png");
		final Bitmap bmp_button1 = BitmapFactory.decodeFile(files_button1.getAbsolutePath());
		final BitmapDrawable button1_enable = new BitmapDrawable(resources, bmp_button1);
		final File files_button1_disabled = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back_disabled.png");
		final Bitmap bmp_button1_disabled = BitmapFactory.decodeFile(files_button1_disabled.getAbsolutePath());
		final BitmapDrawable button1_disable = new BitmapDrawable(resources, bmp_button1_disabled);
		StateListDrawable drawable_button1 = new StateListDrawable();
		drawable_button1.addState(new int[]{android.R.attr.state_enabled},button1_enable);
		// The negated attribute selects the disabled state, which onPageFinished switches on for
		// back and forward when there is no history that way.
		drawable_button1.addState(new int[]{-android.R.attr.state_enabled},button1_disable);
		backbutton.setImageDrawable(drawable_button1);
		ImageButton nextbutton = (ImageButton) frameLayout.findViewById(R.id.imageButton2);
		final File files_button2 = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next.png");
		final Bitmap bmp_button2 = BitmapFactory.decodeFile(files_button2.getAbsolutePath());
		final BitmapDrawable button2_enable = new BitmapDrawable(resources, bmp_button2);
		final File files_button2_disabled = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next_disabled.png");
		final Bitmap bmp_button2_disabled = BitmapFactory.decodeFile(files_button2_disabled.getAbsolutePath());
		final BitmapDrawable button2_disable = new BitmapDrawable(resources, bmp_button2_disabled);
		StateListDrawable drawable_button2 = new StateListDrawable();
		drawable_button2.addState(new int[]{android.R.attr.state_enabled},button2_enable);
		drawable_button2.addState(new int[]{-android.R.attr.state_enabled},button2_disable);
		nextbutton.setImageDrawable(drawable_button2);
		// The open and reload buttons get only an enabled-state image, because their enabled state
		// is never changed in this class.
		ImageButton outbutton = (ImageButton) frameLayout.findViewById(R.id.imageButton3);
		final File files_button3 = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_out.png");
		final Bitmap bmp_button3 = BitmapFactory.decodeFile(files_button3.getAbsolutePath());
		final BitmapDrawable button3_enable = new BitmapDrawable(resources, bmp_button3);
		StateListDrawable drawable_button3 = new StateListDrawable();
		drawable_button3.addState(new int[]{android.R.attr.state_enabled},button3_enable);
		outbutton.setImageDrawable(drawable_button3);
		ImageButton reloadbutton = (ImageButton) frameLayout.findViewById(R.id.imageButton4);
		final File files_button4 = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_reload.png");
		final Bitmap bmp_button4 = BitmapFactory.decodeFile(files_button4.getAbsolutePath());
		final BitmapDrawable button4_enable = new BitmapDrawable(resources, bmp_button4);
		StateListDrawable drawable_button4 = new StateListDrawable();
		drawable_button4.addState(new int[]{android.R.attr.state_enabled},button4_enable);
		reloadbutton.setImageDrawable(drawable_button4);

	}	
	
	/**
	 * Has to run after setupWebView: the lookups use frameLayout, and every listener uses webView
	 * at click time.
	 */
	private void setupNavigationButtons(){
		//backボタン
		ImageButton backbutton = (ImageButton) frameLayout.findViewById(R.id.imageButton1);
		backbutton.setOnClickListener(new View.OnClickListener() {
	           
	           @Override
	           public void onClick(View v) {
	        	   webView.goBack();
	           }
	       });
		//nextbutton
		ImageButton nextbutton = (ImageButton) frameLayout.findViewById(R.id.imageButton2);
		nextbutton.setOnClickListener(new View.OnClickListener() {
	           
	           @Override
	           public void onClick(View v) {
	        	   webView.goForward();
	           }
	       });
		//outbuttonは表示中のページを外部アプリで開く
		ImageButton outbutton = (ImageButton) frameLayout.findViewById(R.id.imageButton3);
		outbutton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {			
						// Hands the page now shown, not the starting address, to the system so
						// another app can open it; when no page has loaded, getUrl is null and the
						// click does nothing.
						String url = webView.getUrl();
						if (url == null) {
							return;
						}
						Uri uri = Uri.parse(url);
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(i);
				}
		});

			//reloadboutton
		ImageButton reloadbutton = (ImageButton) frameLayout.findViewById(R.id.imageButton4);
		reloadbutton.setOnClickListener(new View.OnClickListener() {
	           
	           @Override
	           public void onClick(View v) {
	        	   webView.reload();
	           }
	       });
	}

}
