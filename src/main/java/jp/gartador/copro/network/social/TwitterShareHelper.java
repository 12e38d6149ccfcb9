/*
 * Drives the three-step Twitter OAuth 1.0 flow and the status post through support-library
 * loaders, one request at a time. requestRequestToken fetches a request token and hands the
 * authorize URL to the listener. Once the caller sets the verifier, requestAccessToken exchanges
 * it for an access token, which is encrypted, stored in SharedPreferences and then used by
 * postStatus. requestType, token, tokenSecret and verifier are shared fields that onCreateLoader
 * reads when it builds each loader, and handleResponse branches on requestType to pick the next
 * step. The listener must be set before the first request.
 */
package jp.gartador.copro.network.social;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Base64;

import java.util.SortedMap;
import java.util.TreeMap;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.CryptoHelper;
import jp.gartador.copro.config.AppConfig;

public class TwitterShareHelper implements LoaderManager.LoaderCallbacks {

    private String tag = "PalletTwitterSender";
    RootActivityImpl rootActivity;
    private FragmentActivity activity;
    private Resources resources;
    /**
     * Incremented in onCreateLoader after each loader is built, so the next initLoader call uses a
     * new id rather than getting back the loader that already finished.
     */
    private int loaderId = 100000;
    private Listener listener = null;

    private String requestType;

    private String consumerKey = "";

    private String consumerSecret = "";

    private String token = "";

    private String tokenSecret = "";

    private String verifier = "";

    private String message = "";

    // Twitterのアドレス（システムプロパティ twitter.base_url で置き換え可）
    private final String baseUrl = System.getProperty("twitter.base_url", "https://api.twitter.com");

    public TwitterShareHelper(FragmentActivity activity, String message) {
        this.activity = activity;
        this.resources = activity.getResources();
        this.rootActivity = (RootActivityImpl)activity;
        this.message = message;
    }

    /**
     * The OK button is the only path to listener.onComplete, both after a successful post and
     * after a failure reported here.
     */
    private void showResultDialog(String message, boolean errorFlag) {

        String title = "";
        if (!errorFlag) {
            if (this.activity != null) {
                title = this.activity.getResources().getString(R.string.dialog_confirm_title);
            } else {
                title = "確認";
            }
        } else {
            if (this.activity != null) {
                title = this.activity.getResources().getString(R.string.dialog_error_title);
            } else {
                title = "エラー";
            }
        }

        new AlertDialog.Builder(this.activity).
                setTitle(title).
                setMessage(message).
                setCancelable(false).
                setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onComplete();
                        }
                    }
                }).show();
    }

    /**
     * UrlEncode
     */
    private static String urlEncode (String von) {
        try
        {
            return java.net.URLEncoder.encode(von,"UTF-8").replace("+", "%20");
        }
        catch (java.io.UnsupportedEncodingException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Unix時間
     */
    private static int currentTimeSeconds() {
        // Truncating division of milliseconds, e.g. 12,345,678 ms gives 12,345 s, used as
        // oauth_timestamp.
        long now = System.currentTimeMillis();
        return (int) (now / 1000L);
    }

    /**
     * リクエストトークンをリクエストする
     */
    public void requestRequestToken() {

        // Starts the flow with no token: token and tokenSecret are cleared so the signing key
        // carries no token secret part, and LOGIN leaves oauth_token out of the parameters.
        this.requestType = "LOGIN";

        this.consumerKey = AppConfig.getInstance().getTwitterKey();
        this.consumerSecret = AppConfig.getInstance().getTwitterSecret();
        this.token = "";
        this.tokenSecret = "";

        Bundle args = new Bundle();
        args.putString("url", baseUrl + "/oauth/request_token");
        args.putString("REQUEST", this.requestType);
        this.activity.getSupportLoaderManager().initLoader(this.loaderId, args, this);
    }

    /**
     * レスポンス処理
     */
    public void handleResponse(Loader<String> loader, String result) {

        // The finished loader is destroyed first; the result is then routed by requestType, as set
        // by the last request method called.
        this.activity.getSupportLoaderManager().destroyLoader(loader.getId());

        // A null result stands for any network, HTTP or signing failure in the loader; the error
        // dialog and onAuthError fire together, and the listener is called directly, so it must
        // already be set.
        if (result == null) {
            System.out.println("arg1 null");
            this.showResultDialog(this.activity.getResources().getString(R.string.twitter_share_error), true);
            this.listener.onAuthError();
            return;
        }

        if (this.requestType.equals("LOGIN")) {
            // Expects the body to start with the token pair, followed by the secret pair; e.g.
            // "a=T&b=S&..." gives token T and secret S. A body in another order, or one without
            // "=", would break this indexing.
            String[] params = result.split("&");
            this.token = params[0].split("=")[1];
            this.tokenSecret = params[1].split("=")[1];
            String targetUrl = baseUrl + "/oauth/authorize?oauth_token=" + params[0].split("=")[1];
            this.listener.onAuthorizeUrl(targetUrl);
        } else if (this.requestType.equals("GET_TOKEN")) {
            System.out.println("GET_TOKEN");
            String[] params = result.split("&");
            this.token = params[0].split("=")[1];
            this.tokenSecret = params[1].split("=")[1];

            // The preferences file name combines the configured key with the activity's appId;
            // postStatus reads the same file, so the two must build the name the same way.
            String prefsKey = AppConfig.getInstance().getPrefKey() + "_" + this.rootActivity.appId;
            SharedPreferences.Editor editor = this.activity.getSharedPreferences(prefsKey, Context.MODE_PRIVATE).edit();

            // Each value is encrypted separately and then Base64-encoded so it can be stored as a
            // string; postStatus reverses these two steps.
            byte[] baseBytes = new CryptoHelper(this.activity).encryptObject(this.token);
            byte[] secretBytes = new CryptoHelper(this.activity).encryptObject(this.tokenSecret);

            String baseTxt = Base64.encodeToString(baseBytes, Base64.DEFAULT);
            String secretTxt = Base64.encodeToString(secretBytes, Base64.DEFAULT);

            editor.putString("OAUTH_TOKEN", baseTxt);
            editor.putString("OAUTH_TOKEN_SECRET", secretTxt);
            editor.apply();

            // postStatus loads the token pair back from preferences, so it also works on its own
            // when a stored token already exists.
            this.postStatus();
        } else if (this.requestType.equals("SEND_MESSAGE")) {
            // OK
            String title = this.activity.getResources().getString(R.string.sns_share_success);
            this.showResultDialog(title, false);
        }
    }

    /**
     * Verifierをセットする
     */
    public void setVerifier(String verifier) {
        // Must be called before requestAccessToken, because the value is read when that request's
        // loader is created.
        this.verifier = verifier;
    }

    /**
     * リスナーをセットする
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * アクセストークン取得のリクエスト
     */
    public void requestAccessToken() {

        // Does not reload the consumer key or secret, so it relies on the values set by
        // requestRequestToken on the same helper.
        System.out.println("GET_TOKEN_REQUEST");

        this.requestType = "GET_TOKEN";

        //リクエストを行う
        Bundle args = new Bundle();
        args.putString("url", baseUrl + "/oauth/access_token");
        args.putString("REQUEST", this.requestType);
        this.activity.getSupportLoaderManager().initLoader(this.loaderId, args, this);
    }

    /**
     * ステータスを投稿する
     */
    public void postStatus() {

        // A missing or empty stored token leaves the token field unchanged, while a missing or
        // empty stored secret resets tokenSecret.
        this.requestType = "SEND_MESSAGE";

        //リクエストを行う
        this.consumerKey = AppConfig.getInstance().getTwitterKey();
        this.consumerSecret = AppConfig.getInstance().getTwitterSecret();

        String prefsKey = AppConfig.getInstance().getPrefKey() + "_" + this.rootActivity.appId;
        SharedPreferences prefs = this.activity.getSharedPreferences(prefsKey, activity.MODE_PRIVATE);

        String tokenStr = prefs.getString("OAUTH_TOKEN", null);

        if (tokenStr != null && tokenStr.length() > 0) {
            byte[] tokenBytes = Base64.decode(tokenStr, Base64.DEFAULT);
            byte[] baseBytes = new CryptoHelper(this.activity).decryptBytes(tokenBytes);
            this.token = new String(baseBytes);
        }
        tokenStr = prefs.getString("OAUTH_TOKEN_SECRET", null);

        if (tokenStr != null && tokenStr.length() > 0) {
            byte[] tokenBytes = Base64.decode(tokenStr, Base64.DEFAULT);
            byte[] baseBytes = new CryptoHelper(this.activity).decryptBytes(tokenBytes);
            this.tokenSecret = new String(baseBytes);
        } else {
            this.tokenSecret = "";
        }

        Bundle args = new Bundle();
        args.putString("url", baseUrl + "/1.1/statuses/update.json");
        args.putString("REQUEST", this.requestType);
        this.activity.getSupportLoaderManager().initLoader(this.loaderId, args, this);
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // Builds the common OAuth parameters from the fields as they stand now, adding oauth_token
        // except for LOGIN and oauth_verifier only for GET_TOKEN. With null args nothing is built
        // and null is returned.
        Loader ret = null;
        if (args != null) {

            // ローダIDをカウントアップ
            this.loaderId++;

            final String url = args.getString("url");
            final String req = args.getString("REQUEST");

            SortedMap<String, String> params = new TreeMap<String, String>();

            //common params
            params.put("oauth_consumer_key", this.consumerKey);
            params.put("oauth_signature_method", "HMAC-SHA1");
            params.put("oauth_timestamp", String.valueOf(currentTimeSeconds()));
            // The nonce is the decimal text of a random double, new for each loader.
            params.put("oauth_nonce", String.valueOf(Math.random()));
            params.put("oauth_version", "1.0");
            if (!req.equals("LOGIN")) {
                params.put("oauth_token", this.token);
            }
            // ACCESS_TOKEN GET
            if (req.equals("GET_TOKEN")) {
                params.put("oauth_verifier", this.verifier);
            }

            boolean retweetFlag = false;

            // The status is encoded once here, as the signature base string expects, while the
            // loader encodes the raw message itself for the query string.
            if (req.equals("SEND_MESSAGE")) {
                // Reigsterパラメータ
                params.put("status", this.urlEncode(this.message));
                // retweetFlag becomes the loader's includeStatus, which moves status from the
                // header into the query string.
                retweetFlag = true;
            }

            return new TwitterRequestLoader(this.activity, url, params, retweetFlag, this.message, this.tokenSecret);
        }

        return ret;
    }

    public interface Listener {
        public void onAuthorizeUrl(String url);
        public void onComplete();
        public void onAuthError();
    }

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        // The loader result is a String or null, so this cast holds.
        this.handleResponse(loader, (String)result);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        ;
    }
}
