/*
 * Shows the user's check-in history in a full-screen WebView, and can ask the user to confirm a
 * pending check-in. On resume it posts the user id, medium id and a generated token to the history
 * page when a network is connected, and otherwise loads a bundled error page. When the launching
 * intent carries the "dialog" extra, onCreate stores the notice number, request parameters and a
 * value from "mid", and the next finished page load opens a confirmation dialog. Confirming posts
 * the check-in, with the fingerprint that page script passed in through setFpid, to the API and
 * reloads the page on success.
 */
package com.alvorix.reaf.sdk.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alvorix.reaf.sdk.net.CheckinTokenGenerator;
import com.alvorix.reaf.sdk.net.HttpPostTask;
import com.alvorix.reaf.sdk.net.PostCallback;
import com.alvorix.reaf.sdk.util.AppConfig;
import com.alvorix.reaf.sdk.util.BaseParams;
import com.alvorix.reaf.sdk.util.ErrorReporter;
import com.alvorix.reaf.sdk.util.Prefs;
import com.alvorix.reaf.sdk.util.ScanLogStore;
import com.alvorix.reaf.sdk.wifi.WifiCheckinParam;

import java.util.Map;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class CheckinHistoryActivity extends Activity {
	
	protected LinearLayout ll;//全体レイアウト
	
    /**
     * Defaults to -1 when the intent lacks "notice_number"; it is copied into latestNoticeNumber
     * whichever dialog button the user presses.
     */
    protected static int noticeNumber = -1;

    protected static int latestNoticeNumber;
    
	public static String POINT = "ポイント";

	public static String UNIT = "ポイント";

	public static String GAIN_POINT = "獲得ポイント";

	protected String macAddress;

    BaseParams param;
    
    /**
     * Set only by onCreate and cleared after each finished page load, so the dialog appears on the
     * first load after launch and not on later reloads.
     */
    public boolean checkinFlag = false;
    
    /**
     * Set by page script through setFpid and sent as the fpid of the check-in request; it stays
     * null if the page never calls setFpid.
     */
    public String fingerPrint;
    
    public WebView webview;
    
	/**
	 * Returns the "error" member of a JSON body, e.g. {"error":"x"} gives "x"; malformed JSON or a
	 * missing key is reported and the raw text is returned.
	 */
	final String parseError(final String errorJson) {
		try {
			final JSONObject e = new JSONObject(errorJson);
			return e.getString("error");
		} catch (Throwable t) {
			ErrorReporter.reportError(this, t);
		}
		return errorJson;
	}

    /**
     * チェックイン履歴のURLへ送るPOSTパラメータを生成します
     *
     * @param context コンテキスト
     * @return チェックイン履歴のURLに送るPOSTパラメータ（cuid、medium_id、checkin_token）
     */
    public static String getParams(final Context context)  {
    	// Any failure is reported and yields "", so loadWebView would then post only
    	// "&medium_header=1".
    	try {
        final String mediumId = AppConfig.getMediumId(context);
        final String cuid = Prefs.getString(context, "user_id");

        return "cuid=" + cuid + "&medium_id=" + mediumId +"&checkin_token=" +
                CheckinTokenGenerator.generate(mediumId, cuid, "CHECKIN_TOKEN_SECRET_PLACEHOLDER", "CHECKIN_TOKEN_SALT_PLACEHOLDER");
    	} catch (Throwable t) {
			ErrorReporter.reportError(context, t);
		}
		return "";
    }

    /**
     * チェックイン履歴のURLを返します。
     *
     * @param context コンテキスト
     * @return チェックイン履歴のURL
     */
    public static String getUrl(final Context context) {
    	// Returns null when the base URL cannot be read.
    	try {
        return AppConfig.getWebBaseUrl(context) + "/checkins";
    	} catch (Throwable t) {
			ErrorReporter.reportError(context, t);
		}
		return null;
    }
    
    /**
     * Webviewの設定
     */
    public void loadWebView() {
    	// The client and the "GMOCheckin" script object are attached before loading, so
    	// onPageFinished and the page's calls into Java work for this load. If no
    	// ConnectivityManager is available, nothing is loaded.
    	try {
		// WebViewClientのインスタンス化、セットの指定
		CheckinHistoryWebViewClient webViewClient = new CheckinHistoryWebViewClient(this);
		webview.setWebViewClient(webViewClient);
		
		// JavaScript有効化
		webview.getSettings().setJavaScriptEnabled(true);
		// クラスにメソッドを割り当て(コールバック的な扱い)
		webview.addJavascriptInterface(new GMOCheckinJavaScriptInterface(this), "GMOCheckin");
		
		//ネットワーク接続状況にあわせてページを開き分け。
		final ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			final NetworkInfo networkinfo = cm.getActiveNetworkInfo();
			if (networkinfo != null && networkinfo.getState() ==  NetworkInfo.State.CONNECTED) {
				
				// medium_header=1 is appended to the history parameters only for this page
				// request.
				final String params = getParams(this) + "&medium_header=1";
				
				webview.postUrl(getUrl(this), params.getBytes());
				return;
			}
			// Any state other than CONNECTED, or no active network, shows the local asset page
			// instead.
			webview.loadUrl("file:///android_asset/gmocheckin/error.html");
		}
    	} catch (Throwable t) {
			ErrorReporter.reportError(this, t);
		}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	try {
		super.onCreate(savedInstanceState);
		
		ll = new LinearLayout(this);//レイアウト作成
		webview = new WebView(this);//Webviewの作成
		setContentView(ll);
		ll.addView(webview);
		
		//ダイアログ内をチェックしたときのIntentの追加設定
		final Intent intent = getIntent();
		// Extras are read only for a dialog launch; param is needed later by the confirm button in
		// showDialog.
		if (intent.getBooleanExtra("dialog", false)) {
			checkinFlag = true;
			noticeNumber = intent.getIntExtra("notice_number", -1);
			this.param = (BaseParams)intent.getSerializableExtra("api_param");
			this.macAddress = intent.getStringExtra("mid");
		}
    	} catch (Throwable t) {
			ErrorReporter.reportError(this, t);
		}
	}

    @Override
    protected void onRestart() {
    	super.onRestart();
    }
	@Override
    protected void onResume() {
    	try {
    	super.onResume();
		// The page is reloaded on every resume; checkinFlag is already false after the first load,
		// so returning to the screen does not show the dialog again.
		this.loadWebView();
    	} catch (Throwable t) {
    		ErrorReporter.reportError(this, t);
    	}
    }
	
	@Override
    protected void onStart() {
    	try {
    	super.onStart();
		} catch (Throwable t) {
			ErrorReporter.reportError(this, t);
		}
    }
    
    /**
     * ダイアログを表示する処理
     */
    public void showDialog() {
    	try {
    		// Shop name and point value come from stored preferences and are combined with the
    		// unit labels into the dialog message.
    		final String shopName = Prefs.getString(getApplicationContext(), "shop_name");
    		final String point = Prefs.getString(getApplicationContext(), "point");
        	final Context applicationContext = getApplicationContext();

    		new AlertDialog.Builder(this)
    		.setTitle(getApplicationInfo().loadLabel(getPackageManager()))
    		.setMessage(shopName + "\n\n[" + GAIN_POINT + "]\n" + point + UNIT + "\n\nチェックインすると、\n記載の" + POINT + "が獲得できます。")
    		.setPositiveButton("チェックインする", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				// チェックインボタン押下時のイベント
    				try {
    					final String requestUrl = AppConfig.getApiBaseUrl(CheckinHistoryActivity.this) + "/checkin";
    					// start http post
    					param.setFpid(fingerPrint);
    					// This local map shadows the field, so the field is reached through the
    					// qualified CheckinHistoryActivity.this.param.
    					final Map<String, String> param = CheckinHistoryActivity.this.param.toMap();
    					param.toString();
    					// The post runs on the thread pool; success reloads the WebView, a 400
    					// shows the parsed error text, and other failures show the raw body.
    					new HttpPostTask(CheckinHistoryActivity.this, requestUrl, param, new PostCallback() {
    						public void onPostCompleted(String json) {
    							try {
    							//WebViewの再読み込み
    							loadWebView();
    							} catch (Throwable t) {
    								ErrorReporter.reportError(CheckinHistoryActivity.this, t);
    							}
    						}
    						public void onPost400Failed(final String json) {
    							try {
    							Toast.makeText(CheckinHistoryActivity.this, parseError(json), Toast.LENGTH_LONG).show();
    							} catch (Throwable t) {
    								ErrorReporter.reportError(CheckinHistoryActivity.this, t);
    							}
    						}
    						public void onPostOtherFailed(String json) {
    							try {
    							Toast.makeText(CheckinHistoryActivity.this, json, Toast.LENGTH_LONG).show();
    							} catch (Throwable t) {
    								ErrorReporter.reportError(CheckinHistoryActivity.this, t);
    							}
    						}
    					}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    				} catch (Throwable t) {
						ErrorReporter.reportError(CheckinHistoryActivity.this, t);
    				}
    				// Runs right after the post is started, without waiting for its result,
    				// because the request is asynchronous.
    				latestNoticeNumber = CheckinHistoryActivity.noticeNumber;
    		        // Here param means the field again; scan data is saved locally only for Wi-Fi
    		        // check-ins, after the post has been started.
    		        if (param instanceof WifiCheckinParam) {
    		        	final WifiCheckinParam param = (WifiCheckinParam) CheckinHistoryActivity.this.param;
    		            try {
    		                final ScanLogStore scanLogStore = new ScanLogStore(applicationContext);
    		                scanLogStore.open();
    		                scanLogStore.insert("00000000-c892-1001-b000-001c4d224779", param.beacons, param.wifis);
    		                scanLogStore.close();
    		            } catch (Throwable t) {
    						ErrorReporter.reportError(applicationContext, t);
    		            }
    		        }
    			}
    		})
    		.setNegativeButton("しない", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			// しないボタン押下時のイベント
    			latestNoticeNumber = CheckinHistoryActivity.noticeNumber;
    		}
    		})
    		.setCancelable(false)
    		.show();
    	} catch (Throwable t) {
			ErrorReporter.reportError(CheckinHistoryActivity.this, t);
		}
    }

	/**
	 * チェックイン履歴のWebViewClient
	 * 
	 */
	public class CheckinHistoryWebViewClient extends WebViewClientLinkSet {

		public CheckinHistoryWebViewClient(final Context context) {
			super(context);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			try {
			super.onPageFinished(view, url);
			//ページ読み込み完了後を待ってダイアログを出す。
			if (CheckinHistoryActivity.this.checkinFlag) {
				CheckinHistoryActivity.this.showDialog();
			}
			CheckinHistoryActivity.this.checkinFlag = false;
			} catch (Throwable t) {
				ErrorReporter.reportError(CheckinHistoryActivity.this, t);
			}
		 }
	}

	public class GMOCheckinJavaScriptInterface extends AbstractGMOCheckinJavascriptInterface {
		
		public GMOCheckinJavaScriptInterface(Context context) {
			super(context);
		}

		@Override
	    @JavascriptInterface
		public void setFpid(final String fpid) {
			try {
			CheckinHistoryActivity.this.fingerPrint = fpid;
			} catch (Throwable t) {
				ErrorReporter.reportError(CheckinHistoryActivity.this, t);
			}
		}
		
		@Override
		@JavascriptInterface
		public void moveToAppTop(){
			try {
			// アプリトップ画面へのインテントを作成
			final Intent topIntent = new Intent(CheckinHistoryActivity.this, AppConfig.getTopActivityClass(CheckinHistoryActivity.this));
			// アプリトップ画面へのインテントを投げる
			CheckinHistoryActivity.this.startActivity(topIntent);
			} catch (Throwable t) {
				ErrorReporter.reportError(CheckinHistoryActivity.this, t);
			}
		}

		@Override
		public void moveToCheckinHistory() {
			
		}

		@Override
		public void moveToShopList() {
			
		}

		@Override
		public void moveToConfigOfLocation() {
			
		}

		@Override
		public void moveToConfigOfBluetooth() {
			
		}

		@Override
		@JavascriptInterface
		public void wifiReconnect() {
			
		}
		
	}
}
