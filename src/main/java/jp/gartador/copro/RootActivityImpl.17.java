package jp.gartador.copro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import jp.gartador.copro.beacon.BeaconManager;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.image.DiskBitmapCache;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.fragment.NewsDialogFragment;
import jp.gartador.copro.fragment.registration.RegistrationFragment;
import jp.gartador.copro.network.image.NetworkClient;
import jp.gartador.copro.prefs.AppPreferences;

public class RootActivityImpl extends FragmentActivity implements
	// Android
	SensorListener,

	// Google Play Service
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener,

	// Beacon
	BeaconManager.BeaconListener,

	// Other
	AbstractCommonFragment.FragmentCallback,
	NewsDialogFragment.Listener,
	NetworkClient.ResponseCallback {
	public final String logTag;

	// Debug　フラグ
	public static boolean debugMode;

	public boolean beaconConnected;
	public boolean active;
	public boolean ready;

	// activity と android OSとのリクエストコード
	public final int loginRequestCode;

	int requestCodeSecond;
	public final int requestCodeCamera;
	public final int permissionRequestCode;

	// テンプレート・テーマ・テンプレートアップデート
	private String templateUrl;
	private String commonUrl;
	private String templateUpdateUrl;
	private String themeUpdateUrl;
	public String appId;
	public static String cacheDir;
	public static String downloadDir;
	int commonVersion;
	int templateVersion;
	int templateUpdateVersion;
	int themeUpdateVersion;
	String baseUrl;
	ProgressDialog progressDialog;
	private Context appContext;
	private int errorCount;
	AlertDialog alertDialog;
	private File commonDir;
	private File dataDir;
	// Content-Disposition のファイル名（解析後は MD5 部分）
	String contentFileName;
	public RegistrationFragment registrationFragment;

	public boolean changed;

	public DiskBitmapCache commonManager;

	/**
	 * JavaScript の alert で受け取ったメッセージを表示する
	 */
	private class AlertWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			webView.setVisibility(View.INVISIBLE);
			if (message != null && message.length() != 0) {
				messageDisplay.showMessage(message);
			}
			return true;
		}
	}

	/**
	 * 読み込み中ダイアログを表示し、読み込み完了時にページ内の code 要素を alert で通知する
	 */
	private class LoadingWebViewClient extends WebViewClient {
		private ProgressDialog loadingDialog;

		public LoadingWebViewClient() {}

		@Override
		public void onPageFinished(WebView view, String url) {
			loadingDialog.hide();
			view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (loadingDialog == null) {
				String message = resources.getString(R.string.dialog_load_message);
				loadingDialog = new ProgressDialog(view.getContext());
				loadingDialog.setMessage(message);
				loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			loadingDialog.show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(authUrl != null && url.equals("https://twitter.com/oauth/authorize")
					? authUrl : url);
			return true;
		}
	}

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
						dTask.execute(new String[] { templateUpdateUrl });
					}
				}
			} else {
				String md5 = fileMd5(cacheDir + "/" + "template_update.zip");
				if (contentFileName.contains(md5)) {
					TemplateUpdateApplyTask tTask = new TemplateUpdateApplyTask();
					tTask.execute(new String[] { baseUrl });
				} else {
					TemplateUpdateDownloadTask dTask = new TemplateUpdateDownloadTask();
					dTask.execute(new String[] { templateUpdateUrl });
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
						dTask.execute(new String[] { templateUrl });
					}
				}
			} else {
				String md5 = fileMd5(downloadDir + "/" + "template.zip");
				if (contentFileName.contains(md5)) {
					TemplateApplyTask tTask = new TemplateApplyTask();
					tTask.execute(new String[] { baseUrl });
				} else {
					TemplateDownloadTask dTask = new TemplateDownloadTask();
					dTask.execute(new String[] { templateUrl });
				}
			}
		}
	}

}
