/*
 * Runs the app's start-up data flow. AsyncTasks fetch per-app .dat settings and a user config over
 * HTTP Basic auth. A chain of zip tasks extracts common.zip, template.zip and optional theme or
 * template update zips into cacheDir. Each task starts the next from onPostExecute, and the chain
 * ends by writing versions, theme id and colour to AppPreferences. The tasks share activity fields
 * (version numbers, URLs, retry counters, progressDialog) and static config objects, and a WebView
 * with two client classes turns an alert raised by injected script into a PIN for
 * introduceFragment.
 */
package jp.gartador.copro;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.gartador.copro.beacon.BeaconManager;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.fragment.NewsDialogFragment;
import jp.gartador.copro.fragment.IntroduceFragment;
import jp.gartador.copro.network.image.NetworkClient;
import jp.gartador.copro.prefs.AppPreferences;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import org.json.JSONObject;
import org.json.XML;

public class RootActivityImpl extends FragmentActivity implements
		SensorListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		BeaconManager.BeaconListener,
		AbstractCommonFragment.FragmentCallback,
		NewsDialogFragment.Listener, NetworkClient.ResponseCallback {

	/**
	 * Reset to 0 whenever a zip chain finishes by writing preferences; TemplateApplyTask also
	 * increments it on a size shortfall but then zeroes it on the same pass.
	 */
	private int errorCount;
	/**
	 * Counts re-extractions forced by a short themeDir; once above 3, TemplateUnzipTask and
	 * ZipExtractTask show the communication error instead of extracting again.
	 */
	private int extractRetries;
	Resources resources;
	public jp.gartador.copro.fragment.registration.RegistrationFragment registrationFragment;
	public IntroduceFragment introduceFragment;
	public jp.gartador.copro.fragment.PointDetailFragment pointDetailFragment;
	public jp.gartador.copro.fragment.roadservice.RoadServiceMapFragment addressFragment;
	public DrawerLayout drawerLayout;
	public jp.gartador.copro.common.dialog.DrawerMenuView connectionHelper;
	public String appId;
	public static String language;
	private Context appContext;
	private WebView webView;
	private String authUrl;
	private File themeDir;
	private File cacheDir2;
	private String cachedVersion;
	private String apiVersion;
	private String cachedMenuVersion;
	private String themeUpdateUrl;
	private String commonUrl;
	/**
	 * These four numbers choose the next zip step: menu above theme means a theme update is
	 * fetched first, and app version above apps version means a template update follows.
	 */
	private float appsVersionNumber;
	private float cachedVersionNumber;
	private float cachedMenuVersionNumber;
	private float cachedThemeVersionNumber;
	public static String cacheDir;
	public static String downloadDir;
	public static String appDataDir;
	public static String fileDirPath;
	public static String colorText;
	private String appVersion3;
	private static String deviceResolution;
	public boolean connected;
	public boolean authenticated;
	public boolean active;
	public boolean changed;
	public boolean configLoaded;
	boolean isPaused2;
	public boolean isLoggedIn;
	public static boolean debugMode;
	public final String logTag;
	public jp.gartador.copro.common.image.DiskBitmapCache commonManager;
	/**
	 * Static config holders shared across the app; the download tasks replace accountData and
	 * appInfo wholesale, while ConfigLoadTask clears and refills appConfig2 in place.
	 */
	public static jp.gartador.copro.config.UserResource appConfig2 = new jp.gartador.copro.config.UserResource();
	public static jp.gartador.copro.config.DisplayStyle customizeData = new jp.gartador.copro.config.DisplayStyle();
	public static jp.gartador.copro.config.AccountData accountData = new jp.gartador.copro.config.AccountData();
	public static jp.gartador.copro.config.DisplayStyle appInfo = new jp.gartador.copro.config.DisplayStyle();

	public final int loginRequestCode;
	public final int requestCodeSecond;
	public final int requestCodeCamera;
	
	public final boolean isTablet;
	
	int retryCount2;
	/**
	 * Their sum is the least total size themeDir must reach after extraction before the result is
	 * accepted.
	 */
	int baseSize;
	int extraSize;
	/**
	 * Shared by the zip tasks: TemplateUnzipTask creates and shows it, and the later tasks dismiss
	 * it, so a dialog must already be set before their onPostExecute runs.
	 */
	ProgressDialog progressDialog;
	AlertDialog alertDialog2;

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
			logEvent("BASE_THEMA_REQUEST_START", (String) null);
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
			logEvent("BASE_THEMA_REQUEST_START", (String) null);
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
			logEvent("BASE_THEMA_REQUEST_START", (String) null);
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
					logEvent("BASE_THEMA_REQUEST_START", (String) null);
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

}
