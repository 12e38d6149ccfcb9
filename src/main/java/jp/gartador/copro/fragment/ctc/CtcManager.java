/*
 * Runs the HTTPS requests behind the CTC screens through the activity's support LoaderManager. The
 * public request methods put a URL, an HTTP method and a parameter string into a Bundle and start
 * a loader under a fixed id. onCreateLoader turns that Bundle into a CtcLoader, which does the GET
 * or POST on a background thread. Before each request it sends a separate probe and answers any
 * Digest challenge. Results come back through onLoadFinished to handleLoadResult, which stores
 * credentials, shows error dialogs and forwards the string to the matching CtcCallback method by
 * loader id. Errors travel as strings starting with "STATUS_CODE:", and credentials and the nonce
 * count share one SharedPreferences file.
 */
package jp.gartador.copro.fragment.ctc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.CryptoHelper;
import jp.gartador.copro.config.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CTC連携マネージャー
 *
 * MyPage表示中に利用する。
 */
public class CtcManager implements LoaderManager.LoaderCallbacks {
    /**
     * Static so the static nested loader's digest code can reach it as CtcManager.activity. Each
     * construction overwrites it, so all instances use the activity passed most recently. Most
     * methods cast it to RootActivityImpl, so it must be one.
     */
    private static FragmentActivity activity;
    private String serviceTag = "CTCService";

    // 各種ローダーID
    private final int registerLoaderId = 300000; // 端末登録用
    /**
     * These ids are constant variables, so showError can use them as switch case labels. Each id
     * also names the loader in the LoaderManager. handleLoadResult destroys the loader when it
     * finishes, so a later call with the same id starts a new request.
     */
    private final int loginLoaderId = 300001; // ログイン用
    private final int statusLoaderId = 300002; // 残高状況用
    private final int historyLoaderId = 300003; // 購入履歴(申請コード)用
    private final int userInfoLoaderId = 300004; // 会員情報用
    private final int cardLoaderId = 300005; // カード関連検索用

    /**
     * Receives every result string on the thread that delivers loader results, either a response
     * body or a "STATUS_CODE:" error string.
     */
    private CtcCallback callback; // 結果通知用
    private int timeoutMillis = 20000; // タイムアウト時間（ミリ秒）

    private HashMap<Integer, String> codeMessages = new HashMap<Integer, String>();
    private HashMap<Integer, String> statusMessages = new HashMap<Integer, String>();

    /**
     * CTC用コールバックインターフェース
     */
    public interface CtcCallback {
        /**
         * Called with the response body on success. On failure it is called only after the error
         * dialog is closed, with the "STATUS_CODE:" string, after stored credentials have been
         * cleared.
         */
        void onRegisterResult(String result);
        /**
         * Receives every non-null login result, error strings included. It receives
         * "STATUS_CODE:-1" when the success body cannot be parsed as JSON.
         */
        void onLoginResult(String result);
        /**
         * Like onHistoryResult, onCardLookupResult and onUserInfoResult, this gets the raw string
         * whether it is a body or an error. An error dialog has usually been shown before it is
         * called.
         */
        void onStatusResult(String result);
        void onHistoryResult(String result);
        void onCardLookupResult(String result);
        void onUserInfoResult(String result);
    }

    /**
     * コンストラクタ
     *
     * @param activity アクティビティインスタンス
     * @param callback コールバックインスタンス
     */
    public CtcManager(FragmentActivity activity, CtcCallback callback) {
        // Replaces the shared static activity, so every CtcManager and every CtcLoader digest
        // computation from now on uses this activity.
        CtcManager.activity = activity;
        this.callback = callback;
    }

    /**
     * Picks the dialog text from the error string. "STATUS_CODE:400" and "STATUS_CODE:CARDNO_NONE"
     * get specific texts; any other string gets the generic one. Only a registration failure does
     * anything when the dialog closes.
     */
    private void showError(final long code, final String message) {
        String msg = activity.getResources().getString(R.string.ctc_mypage_dialog_error_others);
        // message must not be null. Every caller in this class passes a "STATUS_CODE:" string.
        if (message.equals("STATUS_CODE:400")) {
            msg = activity.getResources().getString(R.string.ctc_mypage_dialog_error404);
        }
        else if (message.equals("STATUS_CODE:CARDNO_NONE")) {
            msg = activity.getResources().getString(R.string.ctc_mypage_dialog_cardno_error);
        }
        // The dialog is made non-cancelable after show, so the only way to dismiss it is the close
        // button. For registration that button is the only path by which a failure reaches the
        // callback.
        new AlertDialog.Builder(activity)
                .setTitle("")
                .setMessage(msg)
                .setPositiveButton(
                activity.getResources().getString(R.string.dialog_button_close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // handleLoadResult passes the loader id as a long, so it is cast back to
                        // int to match the case labels. For example, 300000 selects the
                        // registration branch.
                        switch ((int) code) {
                            case registerLoaderId:
                                // Credentials are cleared before the callback runs, so a
                                // hasCredentials or isLoggedIn check inside onRegisterResult
                                // already sees the logged-out state.
                                clearCredentials();
                                callback.onRegisterResult(message);
                                break;
                            case loginLoaderId:
                                break;
                            case statusLoaderId:
                                break;
                            case userInfoLoaderId:
                                break;
                            case cardLoaderId:
                                break;
                            default:
                                return;
                        }
                    }
                }
        ).show().setCancelable(false);
    }

    /**
     * ログイン結果をSharedPreferenceに記録する
     * userの値は文字列としてパースできるよう引用符で囲む
     *
     * @param serializedJson ログイン結果文字列
     * @return
     *      true : 成功
     *      false : 失敗
     */
    private boolean saveCredentials(final String serializedJson) throws JSONException {
        JSONObject jsonObject = null;
        // The text is rewritten so that the user value is wrapped in quotes and read as a string.
        // This works only when the user value is followed directly by "lastMemberLogin". Example:
        // {"api":"k","user":0012,"lastMemberLogin":1} becomes
        // {"api":"k","user":"0012","lastMemberLogin":1}, and getString("user") then returns
        // "0012".
        final String weakformedString = serializedJson.replace("user\":", "user\":\"").replace(",\"lastMemberLogin", "\",\"lastMemberLogin");
        // Malformed input throws JSONException. handleLoadResult catches it and reports
        // "STATUS_CODE:-1".
        jsonObject = new JSONObject(weakformedString.toString());

        // Both user and api must be present and not null. Otherwise nothing is written and false
        // is returned; handleLoadResult does not look at the return value.
        if (jsonObject.isNull("user") == false && jsonObject.isNull("api") == false) {
            String loginId =  jsonObject.getString("user");
            String password = jsonObject.getString("api");

            // Every read or write of CTC_ID, CTC_PASS or CTC_NC builds this same file name from
            // prefKey, "_" and containerAppId. Changing it in one place only would split the
            // stored state.
            final String sharedPrefKey = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getContainerAppId();
            SharedPreferences sharedPref = activity.getSharedPreferences(sharedPrefKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Both values are stored encrypted through CryptoHelper. Every reader decrypts them
            // with the same helper before use.
            loginId = CryptoHelper.encrypt(activity, loginId);
            password = CryptoHelper.encrypt(activity, password);
            editor.putString("CTC_ID", loginId);
            editor.putString("CTC_PASS", password);
            // apply writes to disk later, but the in-memory preferences change at once. So
            // callbacks that run right after this see the new credentials.
            editor.apply();
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * ログイン結果をSharedPreferenceから消去する
     */
    private void clearCredentials() {
        // After these removals, hasCredentials and isLoggedIn return false, and buildDigestAuth
        // falls back to the default credentials read from the asset.
        final String sharedPrefKey = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getContainerAppId();
        SharedPreferences sharedPref = activity.getSharedPreferences(sharedPrefKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("CTC_ID");
        editor.remove("CTC_PASS");
        editor.apply();
    }

    /**
     * CTCローダーインターフェース
     * 通信完了後処理。
     *
     * @param loader ローダーインスタンス
     * @param data 抽出データ
     */
    public void handleLoadResult(final Loader loader, String data) {
        try {
            // The id is read before the loader is destroyed and is kept as a long for showError.
            long id = loader.getId();

            // The loader is destroyed first so the next initLoader with this id creates a new
            // loader. Without this, initLoader would reuse the finished loader and deliver its old
            // result again.
            activity.getSupportLoaderManager().destroyLoader(loader.getId());

            // A null result produces no dialog and no callback, but the finally block still hides
            // the loading indicator.
            if (data == null) {
                return;
            }

            // 登録・ログインの正常レスポンスの場合、クレデンシャルを保存する
            if (id == registerLoaderId || id == loginLoaderId) {
                // A successful register or login body is stored before any callback runs, so
                // callbacks already see the logged-in state. A parse failure jumps to the
                // JSONException handler below.
                if (data.startsWith("STATUS_CODE:") == false) {
                    saveCredentials(data);
                }
            }

            // エラーの場合
            if (data.startsWith("STATUS_CODE:")) {
                // The dialog does not stop the flow. Login, status, history, card and user-info
                // results still go to their callbacks after an error. Only registration holds back
                // its error until the dialog's close handler runs.
                showError(id, data);
            }

            // 各種結果を返却する
            if (id == registerLoaderId) {
                // Only a successful registration is forwarded here. A failed one is forwarded by
                // showError's close handler.
                if (data.startsWith("STATUS_CODE:") == false) {
                    callback.onRegisterResult(data);
                }
            } else if (id == loginLoaderId) {
                callback.onLoginResult(data);
            } else if (id == statusLoaderId) {
                callback.onStatusResult(data);
            } else if (id == historyLoaderId) {
                callback.onHistoryResult(data);
            } else if (id == cardLoaderId) {
                callback.onCardLookupResult(data);
            } else if (id == userInfoLoaderId) {
                callback.onUserInfoResult(data);
            }
        } catch (org.json.JSONException e) {
            // Only register and login can reach this handler, because only they call
            // saveCredentials. Login gets "STATUS_CODE:-1" at once. Registration gets it through
            // the dialog's close handler, after its credentials are cleared.
            showError(loader.getId(), "STATUS_CODE:-1");
            if (loader.getId() == loginLoaderId) {
                callback.onLoginResult("STATUS_CODE:-1");
            }
        } finally {
            ((RootActivityImpl) activity).showLoading(false);
        }
    }

    /**
     * ローダー呼び出し
     *
     * @param cardNo カードNo
     */
    public void searchByCardNo(final String cardNo) {
        // A null or empty card number shows the card-number dialog and returns without a request
        // and without showing the spinner. Closing that dialog does nothing, because the card
        // branch in showError only breaks.
        if (cardNo == null || cardNo.length() == 0) {
            showError(cardLoaderId, "STATUS_CODE:CARDNO_NONE");
            return;
        }

        ((RootActivityImpl) activity).showLoading(true);
        String userId = "";
        final String sharedPrefKey = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getContainerAppId();
        SharedPreferences sharedPref = activity.getSharedPreferences(sharedPrefKey, Context.MODE_PRIVATE);
        // The stored id is decrypted when present. When no one is logged in it stays "", so the
        // query starts with "userId=&cardNo=".
        userId = sharedPref.getString("CTC_ID", "");
        if (userId != null && userId.length() > 0) {
            userId = CryptoHelper.decrypt(activity, userId);
        }

        String url = (AppConfig.getInstance()).getCtcLinksCard();
        // Only cardNo is form-encoded here. For example, "AB 12/3" becomes "AB+12%2F3". doGet
        // appends the whole string after "?".
        final String params = "userId=" + userId + "&cardNo=" + encodeQueryValue(cardNo);
        final Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("method", "GET");
        bundle.putString("params", params);
        // onCreateLoader reads these three Bundle keys. "params" must be present or no loader is
        // created.
        activity.getSupportLoaderManager().initLoader(cardLoaderId, bundle, this);
    }

    /**
     * ローダー呼び出し
     *
     * @param loginId ログインID
     * @param password パスワード
     */
    public void login(final String loginId, final String password) {
        ((RootActivityImpl) activity).showLoading(true);
        // Old credentials are wiped first, so the digest for the login request itself uses the
        // asset defaults. New credentials exist only after a successful response is saved.
        clearCredentials();

        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String url = (AppConfig.getInstance()).getCtcMembersAuth();
        RootActivityImpl rootActivity = (RootActivityImpl) activity;
        String appUserId = rootActivity.userInfo.getUserId();
        rootActivity = (RootActivityImpl) activity;
        String notificationId = rootActivity.userInfo.getPushDeviceId();
        String deviceId = "", version = "";
        String params = "";

        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Without READ_PHONE_STATE the method asks for it with request code 1 and stops. The
            // answer goes to the activity, so login must be called again after the grant.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            ((RootActivityImpl) activity).showLoading(false);
            return;
        }

        // On API 26 and above getImei is used; on older versions getDeviceId is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // IMEI取得
            deviceId = telephonyManager.getImei();
        }
        else {
            deviceId = telephonyManager.getDeviceId();
        }
        rootActivity = (RootActivityImpl) activity;
        version = rootActivity.userInfo.getAppVersion();

        // appUserId is parsed as an int and zero-padded to seven digits, so "123" becomes
        // "0000123". Integer.valueOf throws NumberFormatException for a null or non-numeric id,
        // and nothing here catches it. Only loginId and password go through escapeJson, and "os"
        // is sent as the number 2.
        params = "{ \"appUserId\":\"" + String.format("%07d", Integer.valueOf(appUserId)) +
                "\",\"notificationId\":\"" + notificationId +
                "\",\"loginId\":\"" + escapeJson(loginId) +
                "\",\"password\":\"" + escapeJson(password) +
                "\",\"deviceId\":\"" + deviceId +
                "\", \"version\":\"" + version +
                 "\", \"os\":2 }";
        // With no push id the body is rebuilt without the notificationId key. Otherwise a null id
        // would be sent as the text "null".
        if (notificationId == null || notificationId.length() == 0) {
            params = "{ \"appUserId\":\"" + String.format("%07d", Integer.valueOf(appUserId)) +
                    "\",\"loginId\":\"" + escapeJson(loginId) +
                    "\",\"password\":\"" + escapeJson(password) +
                    "\",\"deviceId\":\"" + deviceId +
                    "\", \"version\":\"" + version +
                    "\", \"os\":2 }";
        }
        final Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("method", "POST");
        bundle.putString("params", params);
        activity.getSupportLoaderManager().initLoader(loginLoaderId, bundle, this);
    }

    /**
     * クエリ文字列の値としてURLエンコードする
     *
     * @param value 対象文字列
     * @return エンコード後の文字列
     */
    public static String encodeQueryValue(final String value) {
        try {
            // Form encoding turns spaces into "+" and reserved characters into %XX. UTF-8 is
            // always available, so the empty-string fallback is not reached in practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * JSON文字列の値として埋め込めるようエスケープする（前後の引用符は付けない）
     *
     * @param value 対象文字列
     * @return エスケープ後の文字列
     */
    private static String escapeJson(final String value) {
        if (value == null) {
            // A null value stays null, and string concatenation in the callers then writes the
            // text null between the quotes.
            return null;
        }
        final String quoted = JSONObject.quote(value);
        // JSONObject.quote adds surrounding quotes and escapes the contents, and substring removes
        // the two outer quotes. Example: a"b becomes "a\"b" and is returned as a\"b.
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * ログイン成否を判断する。
     *
     * @return
     *      true : ログイン済み
     *      false : ログインしていない
     */
    public boolean isLoggedIn() {
        // This checks only that both encrypted values are stored locally. The server is not
        // contacted.
        if (hasCredentials() == false) {
            return false;
        }

        return true;
    }

    /**
     * ローダー呼び出し
     */
    public void registerDevice() {
        ((RootActivityImpl) activity).showLoading(true);

        // The body is built like login's but without loginId, password and os. Unlike login, a
        // missing READ_PHONE_STATE grant only hides the spinner and returns, so no request is made
        // and no callback fires.
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String url = (AppConfig.getInstance()).getCtcDeviceAuth();
        RootActivityImpl rootActivity = (RootActivityImpl) activity;
        String appUserId = rootActivity.userInfo.getUserId();
        rootActivity = (RootActivityImpl) activity;
        String notificationId = rootActivity.userInfo.getPushDeviceId();
        String deviceId = "", version = "";

        String params = "";
        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ((RootActivityImpl) activity).showLoading(false);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // IMEI取得
            deviceId = telephonyManager.getImei();
        }
        else {
            deviceId = telephonyManager.getDeviceId();
        }
        rootActivity = (RootActivityImpl) activity;
        version = rootActivity.userInfo.getAppVersion();

        // For appUserId "42" the body starts with { "appUserId":"0000042". The next branch drops
        // notificationId when it is null or empty.
        params = "{ \"appUserId\":\"" + String.format("%07d", Integer.valueOf(appUserId)) + "\",\"notificationId\":\"" + notificationId + "\",\"deviceId\":\"" + deviceId + "\", \"version\":\"" + version + "\" }";
        if (notificationId == null || notificationId.length() == 0) {
            params = "{ \"appUserId\":\"" + String.format("%07d", Integer.valueOf(appUserId)) + "\",\"deviceId\":\"" + deviceId + "\", \"version\":\"" + version + "\" }";
        }
        final Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("method", "POST");
        bundle.putString("params", params);
        activity.getSupportLoaderManager().initLoader(registerLoaderId, bundle, this);
    }

    /**
     * ローダー呼び出し
     */
    public void fetchStatus() {
        ((RootActivityImpl) activity).showLoading(true);
        // The POST has an empty parameter string, so doPost sends no body.
        String url = (AppConfig.getInstance()).getCtcAmount();
        final Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("method", "POST");
        String params = "";
        bundle.putString("params", params);
        activity.getSupportLoaderManager().initLoader(statusLoaderId, bundle, this);
    }

    /**
     * ローダー呼び出し
     */
    public void fetchUserInfo() {
        ((RootActivityImpl) activity).showLoading(true);

        String userId = "";
        final String sharedPrefKey = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getContainerAppId();
        SharedPreferences sharedPref = activity.getSharedPreferences(sharedPrefKey, Context.MODE_PRIVATE);
        // The id is read and decrypted the same way as in searchByCardNo. An empty id gives the
        // query "userId=".
        userId = sharedPref.getString("CTC_ID", "");
        if (userId != null && userId.length() > 0) {
            userId = CryptoHelper.decrypt(activity, userId);
        }

        String url = (AppConfig.getInstance()).getCtcLinksNews();
        final Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("method", "GET");
        String params = "userId=" + userId;
        bundle.putString("params", params);
        activity.getSupportLoaderManager().initLoader(userInfoLoaderId, bundle, this);
    }

    /**
     * ローダー呼び出し
     */
    public void fetchHistory() {
        ((RootActivityImpl) activity).showLoading(true);
        // Empty params means doGet adds no "?" to the URL.
        String url = (AppConfig.getInstance()).getCtcRequestCode();
        final Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("method", "GET");
        String params = "";
        bundle.putString("params", params);
        activity.getSupportLoaderManager().initLoader(historyLoaderId, bundle, this);
    }

    /**
     * クレデンシャル存在チェック
     *
     * @return
     *      true : 存在する
     *      false : 存在しない
     */
    public boolean hasCredentials() {
        // Only checks that the stored encrypted strings are non-empty. It does not decrypt them.
        final String sharedPrefKey = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getContainerAppId();
        SharedPreferences sharedPref = activity.getSharedPreferences(sharedPrefKey, Context.MODE_PRIVATE);

        String id = sharedPref.getString("CTC_ID", "");
        String password = sharedPref.getString("CTC_PASS", "");

        return id != null && id.length() > 0 && password != null && password.length() > 0;
    }

    /**
     * ローダーマネージャー：ローダー生成
     *
     * @param id ローダーID
     * @param args 引数群
     * @return ローダーインスタンス
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Returns null when args is null, when "params" is missing, or when any exception occurs
        // while building. "url" and "method" are read as they are and can be null.
        try {
            String path = "";
            String method = "";
            String params = "";

            if (args != null) {
                path = args.getString("url");
                if (args.containsKey("params")) {
                    method = args.getString("method");
                    params = args.getString("params");

                } else {
                    return null;
                }
            } else {
                return null;
            }

            // Passes the static activity, not a copy of this manager's state. Loader ids are not
            // checked here.
            return new CtcLoader(activity, path, method, params);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * ローダーマネージャー：読み込み完了
     *
     * @param loader ローダーインスタンス
     * @param data 返却文字列
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // CtcLoader only delivers String results, so the cast holds for loaders created by this
        // class.
        String resultJson = (String) data;
        handleLoadResult((Loader) loader, resultJson);
    }

    /**
     * ローダーマネージャー：リセット処理
     *
     * @param loader ローダーインスタンス
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * CTC用カスタムローダー。
     * メソッドにより動作は分岐する。
     * GET、POSTともにサーバーがDigest認証を要求する場合はリクエストダイジェストを計算して送信する。
     *
     */
    private static class CtcLoader extends AsyncTaskLoader {
        /**
         * Holds one request. The URL is baseUrl plus path, params goes in the query for GET or the
         * body for POST, and the result is the response text or a "STATUS_CODE:" string.
         */
        private final String logTag = "CTCLoader";

        private final FragmentActivity activity;
        private final String httpMethod;
        private final String path;
        private final String baseUrl;
        private String params = "";
        private final Resources resources;

        /**
         * baseUrl is read from AppConfig once, when the loader is built. The user agent is built
         * again for each request in doGet and doPost.
         */
        public CtcLoader(FragmentActivity activity, String path, String httpMethod, String params) {
            super(activity);
            this.activity = activity;
            this.path = path;
            resources = activity.getResources();
            baseUrl = (AppConfig.getInstance()).getCtcBase();
            this.httpMethod = httpMethod;
            this.params = params;

            buildUserAgent();
        }

        /**
         * ランダム文字列生成
         * クライアントノンス用のランダム文字列を生成する。
         * アルファベット、数字を混合して生成する。
         *
         * @param length 長さ
         * @return ランダム文字列
         */
        private String randomString(int length) {
            // Each of the length characters is drawn independently from 36 lowercase letters and
            // digits with SecureRandom. buildDigestAuth uses 16 characters as the cnonce.
            StringBuffer randStr = new StringBuffer();
            String dst = new String("abcdefghijklmnopqrstuvwxyz0123456789");

            SecureRandom rnd = new SecureRandom();
            for (int i = 0; i < length; i++) {
                final int rndCharAt = rnd.nextInt(dst.length());
                final char rndChar = dst.charAt(rndCharAt);
                randStr.append(rndChar);
            }
            return randStr.toString();
        }

        /**
         * GET対応処理
         *
         * @return 取得結果文字列
         */
        private String doGet() {
            HttpsURLConnection conn = null;
            String resultJson = "";
            InputStream stream = null;
            StringBuilder sb = null;

            int status = -1;

            try {
                // Example: baseUrl "B", path "/p" and params "a=1" give "B/p?a=1". With empty
                // params the URL is just "B/p".
                URL gturl = new URL(baseUrl + path + (params != null && params.length() > 0 ? ("?" + params) : ""));
                conn = (HttpsURLConnection) gturl.openConnection();
                conn.setRequestMethod(httpMethod);
                conn.setRequestProperty("Accept-Language", "jp");
                conn.setRequestProperty("Accept-Type", "application/json");

                final String userAgent = buildUserAgent();
                conn.setRequestProperty("User-Agent", userAgent);
                // Redirects are not followed, so a 301, 303 or 307 reaches the branch below and
                // its Location value becomes the result.
                conn.setInstanceFollowRedirects(false);
                conn.setDoOutput(false);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(true);

                // ダイジェストを計算する
                final String digest = buildDigestAuth();
                if (digest.length() > 0) {
                    conn.setRequestProperty("Authorization", digest);
                }
                conn.connect();
                final int respCode = conn.getResponseCode();

                // For a redirect, all values of the "Location" header are joined into the result.
                // The key must match "Location" exactly. If the header is missing the text is
                // empty and turns into "STATUS_CODE:-1" below.
                if (respCode == HttpURLConnection.HTTP_SEE_OTHER || respCode == 301 || respCode == 307) {
                    // リダイレクトの場合は転送先を結果とする
                    String location = "";
                    sb = new StringBuilder();
                    final Map<String, List<String>> responseHeaders = conn.getHeaderFields();
                    for (String key : responseHeaders.keySet()) {
                        if (key != null) {
                            if (key.equals("Location")) {
                                final List<String> list = responseHeaders.get(key);
                                for (String value : list) {
                                    location += value.toString();
                                }
                                break;
                            }
                        }
                    }
                    sb.append(location);
                }
                else if (respCode == HttpURLConnection.HTTP_OK) {
                    stream = conn.getInputStream();
                    int nSize = conn.getContentLength();
                    InputStreamReader in = new InputStreamReader(stream);
                    sb = new StringBuilder();
                    // getContentLength returns -1 when the length is unknown, and ensureCapacity
                    // ignores values that are not positive.
                    sb.ensureCapacity(nSize);
                    char cBuffer[] = new char[1024];
                    int nLen;
                    while ((nLen = in.read(cBuffer)) >= 0) {
                        sb.append(cBuffer, 0, nLen);
                    }
                    stream.close();
                }
                else {
                    sb = new StringBuilder();
                    // Any other code becomes its status string. For example, 401 becomes
                    // "STATUS_CODE:401", and 400 gets a specific message in showError.
                    sb.append("STATUS_CODE:" + String.valueOf(respCode));
                }
            } catch (SocketTimeoutException e) {
                try {
                    // Tries to recover a response code after a timeout. sb is cleared, so the
                    // result is "STATUS_CODE:" plus that code, or -1 if none is available.
                    status = conn.getResponseCode();
                } catch (IOException e1) {
                }
                sb = null;
            } catch (MalformedURLException e) {
            } catch (IOException e) {
                try {
                    // On other I/O errors the response code is recovered if the connection has
                    // one. Otherwise status stays -1.
                    status = conn.getResponseCode();
                } catch (IOException e1) {
                }
            } catch (OutOfMemoryError e) {
                try {
                    status = conn.getResponseCode();
                } catch (IOException e1) {
                }
                // Running out of memory while reading ends the whole process with exit code -1.
                System.exit(-1);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
                if (sb != null) {
                    sb.trimToSize();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // An empty text also becomes a status string. For example, a 200 response with an
            // empty body leaves status at -1 and yields "STATUS_CODE:-1".
            if (sb != null && sb.toString().length() > 0) {
                resultJson = sb.toString();
            } else {
                resultJson = "STATUS_CODE:" + String.valueOf(status);
            }
            return resultJson;
        }

        /**
         * POST対応処理
         *
         * @return 取得結果文字列(JSON)
         */
        private String doPost() {
            HttpsURLConnection conn = null;
            URL gturl = null;
            StringBuilder sb = null;
            InputStream stream = null;

            int status = -1;

            try {
                // No query string is added; params is sent as the request body.
                gturl = new URL(baseUrl + path);
                conn = (HttpsURLConnection) gturl.openConnection();

                // No status code is checked on success. For codes of 400 and above getInputStream
                // throws IOException, and the handler recovers the code, so a 400 response yields
                // "STATUS_CODE:400".
                conn.setRequestMethod(httpMethod);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept-Type", "application/json");

                final String userAgent = buildUserAgent();
                conn.setRequestProperty("User-Agent", userAgent);
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(true);

                // ダイジェストを計算する
                final String digest = buildDigestAuth();
                if (digest.length() > 0) {
                    conn.setRequestProperty("Authorization", digest);
                }

                conn.connect();

                // The body is written only when params is non-empty, so fetchStatus sends none.
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                if (params.isEmpty() == false && params.equals("") == false){
                    OutputStream outStream = conn.getOutputStream();
                    byte[] outData = params.getBytes();
                    outStream.write(outData);
                    outStream.flush();
                    outStream.close();
                }

                stream = conn.getInputStream();

                final int nSize = conn.getContentLength();
                InputStreamReader in = new InputStreamReader(stream);
                sb = new StringBuilder();
                sb.ensureCapacity(nSize);
                char[] cBuffer = new char[1024];
                int nLen;
                while ((nLen = in.read(cBuffer)) >= 0) {
                    sb.append(cBuffer, 0, nLen);
                }
                stream.close();

                String auth = "";
                final Map<String, List<String>> responseHeaders = conn.getHeaderFields();
                for (String key : responseHeaders.keySet()) {
                    if (key != null) {
                        if (key.equals("WWW-Authenticate")) {
                            final List<String> list = responseHeaders.get(key);

                            auth = "";
                            for (String value : list) {
                                auth += value.toString();
                            }
                            break;
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
                try {
                    status = conn.getResponseCode();
                } catch (IOException e1) {
                }
                sb = null;
            } catch (MalformedURLException e) {
            } catch (IOException e) {
                try {
                    status = conn.getResponseCode();
                } catch (IOException e1) {
                }
            } catch (OutOfMemoryError e) {
                try {
                    status = conn.getResponseCode();
                } catch (IOException e1) {
                }
                System.exit(-1);
            } finally {
                if (sb != null) {
                    sb.trimToSize();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return (sb != null && sb.length() != 0) ? sb.toString() : ("STATUS_CODE:" + String.valueOf(status));
        }

        /**
         * ダイジェスト作成
         * クレデンシャルがない場合、アセットのdata/ctc.datに格納された認証情報を使う。
         * クレデンシャルに存在する場合はそれを使う。
         * 作成の都度、nonceカウントを加算しておく。
         *
         * @return ダイジェスト文字列
         */
        private String buildDigestAuth() {
            // Opens a separate connection to baseUrl plus path with the same method and sends no
            // Authorization header. It then reads WWW-Authenticate from the response. Only when
            // that text contains "Digest" does it build a Digest Authorization value; otherwise it
            // returns "".
            String auth = "";
            HttpsURLConnection conn = null;
            try {
                URL gturl = new URL(baseUrl + path);
                conn = (HttpsURLConnection)gturl.openConnection();
                conn.setRequestMethod(httpMethod);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept-Type","application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(true);
                conn.connect();

                final Map<String, List<String>> responseHeaders = conn.getHeaderFields();
                for (String key : responseHeaders.keySet()) {
                    if (key != null) {
                        if (key.equals("WWW-Authenticate")) {
                            final List<String> list = responseHeaders.get(key);

                            StringBuilder sb = new StringBuilder();
                            for (String value : list) {
                                auth += value.toString();
                            }
                            break;
                        }
                    }
                }

                if (auth.contains("Digest") == true) {
                    // WWW-Authenticate: Digest realm="...", qop="auth", algorithm=MD5, nonce="..."
                    String[] elements = auth.split(",");
                    String realm = "";
                    String qop = "";
                    String nonce = "";
                    String algorithm = "MD5";

                    for (String element : elements) {
                        // エレメント分析
                        if (element.contains("realm")){
                            realm = element.substring(14, element.length() - 1);
                        }
                        else if (element.contains("qop")){
                            qop = element.substring(6, element.length() - 1);
                        }
                        else if (element.contains("nonce")){
                            nonce = element.substring(8, element.length() - 1);
                        }
                        else if (element.contains("algorithm")){
                            // Takes the text after "=" and removes any quotes, so algorithm="MD5"
                            // gives MD5. If the field is absent, the default MD5 is kept.
                            algorithm = element.substring(element.indexOf('=') + 1).trim().replace("\"", "");
                        }
                    }

                    // 既定のユーザー名、パスワード
                    final String authStr = CryptoHelper.readEncryptedAsset(CtcManager.activity, "data/ctc.dat");
                    String[] authArray = authStr.split("\n");
                    String user = authArray[0];
                    String password = authArray[1];

                    // クレデンシャルがある場合は差し替える
                    final String sharedPrefKey = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getContainerAppId();
                    SharedPreferences sharedPref = activity.getSharedPreferences(sharedPrefKey, Context.MODE_PRIVATE);
                    String cred1 = sharedPref.getString("CTC_ID", "");
                    String cred2 = sharedPref.getString("CTC_PASS", "");
                    // Stored login credentials replace the defaults only when both are stored and
                    // both decrypt to non-empty values.
                    if (cred1 != null && cred1.length() > 0 && cred2 != null && cred2.length() > 0) {
                        String dec1 = CryptoHelper.decrypt(CtcManager.activity, cred1);
                        String dec2 = CryptoHelper.decrypt(CtcManager.activity, cred2);
                        if (dec1 != null && dec1.length() > 0 && dec2 != null && dec2.length() > 0) {
                            user = dec1;
                            password = dec2;
                        }
                    }

                    // nextNonceCount returns the count before it increments it, and the count
                    // persists in preferences across requests.
                    String nc = nextNonceCount();
                    String cnonce = randomString(16);
                    // HA1 is md5(user:realm:password) and HA2 is md5(method:path). The response
                    // hash is md5(HA1:nonce:nc:cnonce:qop:HA2). The uri used is path alone,
                    // without baseUrl or any query.
                    String ha1 = CryptoHelper.md5(user + ":" + realm + ":" + password);
                    String ha2 = CryptoHelper.md5(httpMethod + ":" + path);
                    String resp = ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2;
                    String responseHash = CryptoHelper.md5(resp);

                    // qop and algorithm are written without quotes, while username, realm, nonce,
                    // uri, response and cnonce are quoted.
                    auth = "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + path + "\", algorithm=" + algorithm + ", response=\"" + responseHash + "\", qop=" + qop + ", nc=" + nc + ", cnonce=\"" + cnonce + "\"";
                }
                else {
                    auth = "";
                    conn.disconnect();
                }
            } catch (MalformedURLException e) {
                // Each of these failures returns "", so the caller sends its request without an
                // Authorization header.
                auth = "";
            } catch (NoSuchAlgorithmException e) {
                auth = "";
            } catch (UnsupportedEncodingException e) {
                auth = "";
            } catch (ProtocolException e) {
                auth = "";
            } catch (IOException e) {
                auth = "";
            }
            finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return auth;
        }

        /**
         * ノンスカウントの更新
         *
         * @return 今回使用するノンスカウント（更新前の値）
         */
        private String nextNonceCount() {
            final String sharedPrefKey = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getContainerAppId();
            SharedPreferences sharedPref = activity.getSharedPreferences(sharedPrefKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            // The count is stored as eight lowercase hex digits. The first call returns "00000001"
            // and stores "00000002"; "0000000f" is parsed as 15 and "00000010" is stored.
            String nc = sharedPref.getString("CTC_NC", "00000001");
            int nncj = Integer.parseInt(nc, 16);
            nncj++;

            // 保存する
            editor.putString("CTC_NC", String.format("%08x", nncj));
            // commit writes synchronously, so the next digest in this process reads the
            // incremented value.
            editor.commit();
            return nc;
        }

        /**
         * ユーザーエージェント生成
         *
         * @return ユーザーエージェント文字列
         */
        @SuppressLint("MissingPermission")
        private String buildUserAgent() {
            // ユーザーエージェントはDEVICE ID
            TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // IMEI取得
                deviceId = telephonyManager.getImei();
            }
            else {
                deviceId = telephonyManager.getDeviceId();
            }

            String dflt = System.getProperty("http.agent");
            boolean findEnd = false;
            int end = 0;

            int i = dflt.length() - 1;
            // The scan goes from the end and skips spaces. A ")" sets findEnd; the first other
            // character marks where the kept part ends.
            for(i = dflt.length() - 1; i > 0; i--) {
                final char ch = dflt.charAt(i);
                if (ch == ' ') {
                    continue;
                }
                else if (ch == ')') {
                    findEnd = true;
                }
                else {
                    end = i;
                    break;
                }
            }

            dflt = dflt.substring(0, end + 1);
            dflt += ",";
            dflt += deviceId;
            if (findEnd == true) {
                dflt += ")";
            }
            return dflt;
        }

        /**
         * 処理実行
         * HTTPメソッドにより振り分け
         *
         * @return 取得文字列(JSON)
         */
        public String execute() {
            String resultJson = "";
            // A method other than "GET" or "POST" returns "". handleLoadResult treats "" as a
            // body, not as an error.
            if (httpMethod.equals("GET")) {
                resultJson = doGet();
            } else if (httpMethod.equals("POST")) {
                resultJson = doPost();
            }
            return resultJson;
        }

        public void publishResult(String result) {
            try {
                // Any exception thrown while handing the result to the LoaderManager is ignored.
                super.deliverResult(result);
            } catch (Exception e) {
            }
        }

        /**
         * 結果返却
         *
         * @param data 返却文字列
         */
        @Override
        public void deliverResult(Object data) {
            String result = (String) data;
            publishResult(result);
        }

        /**
         * バックグラウンド実行
         *
         * @return  取得文字列(JSON)
         */
        @Override
        public Object loadInBackground() {
            // Runs on the loader's worker thread, so the network calls in execute stay off the
            // main thread.
            return execute();
        }

        @Override
        public void onReset() {
            super.onReset();
        }

        @Override
        public void onStartLoading() {
            // No result is kept, so every start triggers a new network fetch.
            forceLoad();
        }

        @Override
        public void onStopLoading() {
            // Cancels a load still in progress when the LoaderManager stops this loader.
            cancelLoad();
        }
    }

}
