/*
 * Shows the GCI check-in pages in a WebView: on creation it checks connectivity, logs in through
 * GCPLib and loads the GCI top URL, or a bundled error page when offline or when init fails. An
 * inner bridge, exposed to page scripts as GMOCheckin, lets the page request navigation; each
 * request is posted to the view's thread and exceptions are swallowed.
 */
package jp.gartador.copro.fragment.gmocheckin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alvorix.reaf.sdk.gcp.AbstractGCPJavascriptInterface;
import com.alvorix.reaf.sdk.gcp.GCPHandler;
import com.alvorix.reaf.sdk.gcp.GCPLib;
import com.alvorix.reaf.sdk.gcp.GCPWebViewClient;

import jp.gartador.copro.R;

public class GMOCheckInView extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gmocheckin);
		webView = ((WebView) findViewById(R.id.checkinView));

		// カスタムWebViewClientの設定
		webView.setWebViewClient(new GCPWebViewClient(this));
		// WebViewのJavaScript実行を許可
		webView.getSettings().setJavaScriptEnabled(true);
		// JavaScriptからの呼び出しを行うクラスの設定
		CheckInJsInterface checkinInterface = new CheckInJsInterface(this);
		// The bridge is registered before any URL loads, so the first page already sees the
		// GMOCheckin object.
		webView.addJavascriptInterface(checkinInterface, "GMOCheckin");

		// ネットワーク接続状態を取得
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// If the service lookup returns null, nothing is loaded and the WebView stays blank.
		if ( manager != null ) {
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			// Only the CONNECTED state counts; a missing active network or any other state shows
			// the error page.
			if ((networkInfo != null) && (networkInfo.getState() == NetworkInfo.State.CONNECTED)) {

				// ネットワーク接続有
				GCPLib.asyncLogin( this, new GCPHandler() {
					@Override
					public void onInitCompleted(String appkey) {
						webView.loadUrl(GCPLib.getGCITopUrl(GMOCheckInView.this));
					}

					@Override
					public void onInitFailed() {
						// 初期化に失敗した場合はエラー画面を表示
						webView.loadUrl("file:///android_asset/gmocheckin/error.html");
					}
				});
			} else {
				// ネットワーク未接続の場合はエラー画面を表示
				webView.loadUrl("file:///android_asset/gmocheckin/error.html");
			}
		}

	}

	/**
	 * JavascriptInterfaceを実装するクラス
	 */
	public class CheckInJsInterface extends AbstractGCPJavascriptInterface {
		public CheckInJsInterface(Context context) {
			super(context);
		}

		@Override
		@JavascriptInterface
		public void moveToAppTop() {
			try {
				// Bridge methods run off the UI thread, so WebView access is posted to the view's
				// thread.
				webView.post(new Runnable() {
					@Override
					public void run() {
						// GCIの常駐アプリトップページに遷移する
						String appTopUrl = GCPLib.getGCITopUrl(context);
						// Matching by prefix against the parameter-free top URL accepts the top
						// page whatever query it carries; pressing the button there closes the
						// activity instead of reloading.
						if (webView.getUrl().startsWith(GCPLib.getGCITopUrlWithoutParams(context))) {
							// 常駐アプリトップから来た場合はこのViewを終了
							finish();
						} else {
							// それ以外のページの場合は常駐アプリトップに遷移
							webView.loadUrl(appTopUrl);
						}
					}
				});
			} catch (Exception e) {
			}
		}

		@Override
		@JavascriptInterface
		public void moveToCheckinHistory() {
			try {
				//GCPLibから受け取ったチェックイン履歴のURL・パラメタを取得する
				final String checkinHistoryParams = GCPLib.getCheckinHistoryParams(context);
				final String checkinHistoryUrl = GCPLib.getCheckinHistoryUrl(context);
				webView.post(new Runnable() {
					@Override
					public void run() {
						try{
							// The parameter string is sent as the POST body, encoded with the
							// platform default charset by getBytes().
							webView.postUrl(checkinHistoryUrl, checkinHistoryParams.getBytes());	// チェックイン履歴URLに遷移
						}
						catch (Exception e) {
						}
					}
				});
			} catch (Exception e) {
			}
		}

		@Override
		@JavascriptInterface
		public void moveToShopList() {
			try {
				final String shopListUrl = GCPLib.getShopListUrl(context);
				webView.post(new Runnable() {
					@Override
					public void run() {
						try{
							webView.loadUrl(shopListUrl);
						}
						catch (Exception e) {
						}
					}
				});
			} catch (Exception e) {
			}
		}

		@Override
		public void wifiReconnect() {
		}
	}
}
