/*
 * Runs one OAuth 1.0 signed POST to a Twitter endpoint on a loader background thread and delivers
 * the response body as a String, or null on failure. The caller supplies the OAuth parameters in a
 * sorted map. executeRequest builds the HMAC-SHA1 signature from them and puts all of them, plus
 * the signature, in the Authorization header. When includeStatus is set, it moves status out of
 * the header and into the query string. Each start of loading forces a fresh request.
 */
package jp.gartador.copro.network.social;

import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.gartador.copro.config.AppConfig;

public class TwitterRequestLoader extends AsyncTaskLoader {

    private Resources resources;

    private final String endpoint;
    private final String httpMethod = "POST";
    private final String consumerSecret;
    private final String tokenSecret;
    private final String consumerKey;
    /**
     * Must be non-empty, because the joined parameter string drops its first character, and that
     * throws on an empty map.
     */
    private SortedMap<String, String> params = null;

    private final String status;

    private URL url;
    private HttpURLConnection connection;
    private StringBuilder response = null;

    private boolean includeStatus = false;

    public TwitterRequestLoader(FragmentActivity activity, String endpoint, SortedMap<String, String> postParams, boolean includeStatus, String sendMessage, String tokenSecret) {
        super(activity.getApplicationContext());

        this.endpoint = endpoint;
        this.params = postParams;
        this.includeStatus = includeStatus;
        this.resources = activity.getResources();
        this.consumerKey = AppConfig.getInstance().getTwitterKey();
        this.consumerSecret = AppConfig.getInstance().getTwitterSecret();
        this.tokenSecret = tokenSecret;
        this.status = sendMessage;
    }

    /**
     * URLEncoder does form encoding, which turns a space into "+"; the replace yields "%20" as
     * OAuth percent-encoding expects, e.g. "a b" becomes "a+b" and then "a%20b".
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

    public String executeRequest() {

        this.response = null;
        try {
            // The copy is taken before signing, so adding oauth_signature and removing status
            // affect only the header and not the signed parameters.
            SortedMap<String, String> oauthParams = new TreeMap<>(this.params);
            // 送信パラメータ作成
            String params = "";

            // Keys come out of the SortedMap in sorted order, as the signature base string needs;
            // e.g. {a=1, b=2} gives "&a=1&b=2", trimmed to "a=1&b=2". Values are joined as given,
            // so the caller must already have encoded them.
            for (Map.Entry<String, String> e: this.params.entrySet()) {
                params += "&" + e.getKey() + "=" + e.getValue();
            }
            params = params.substring(1);

            //for signature base string
            String baseString = httpMethod + "&" + urlEncode(this.endpoint) + "&" + urlEncode(params);

            // The signing key is the encoded consumer secret and the encoded token secret joined
            // by "&".
            String signingKey = urlEncode(this.consumerSecret) + "&" + urlEncode(this.tokenSecret);

            SecretKeySpec key = new SecretKeySpec(signingKey.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance(key.getAlgorithm());
            mac.init(key);
            byte[] bytes = mac.doFinal(baseString.getBytes());

            // Oauth署名を発行
            String oauthSignature = Base64.encodeToString(bytes, Base64.NO_WRAP);

            // HTTPリクエストを組み立てる
            oauthParams.put("oauth_signature", oauthSignature);

            String authHeader = "";

            if (this.includeStatus) {
                oauthParams.remove("status");
            }

            // OAuthヘッダを組み立てる
            for (Map.Entry<String, String> e: oauthParams.entrySet()) {
                // E.g. entries k1=v1 and k2=v2 build , k1="v1", k2="v2" and dropping the leading
                // comma and space gives OAuth k1="v1", k2="v2".
                authHeader += ", " + e.getKey() + "=\"" + urlEncode(e.getValue()) + "\"";
            }
            authHeader = "OAuth " + authHeader.substring(2);

            // Url接続を設定
            if (!this.includeStatus) {
                this.url = new URL(this.endpoint);
            } else {
                // The status still took part in the signature through this.params; here it travels
                // in the query string, encoded from the raw message.
                this.url = new URL(this.endpoint + "?status=" + urlEncode(this.status));
            }
            this.connection = (HttpURLConnection) this.url.openConnection();
            this.connection.setRequestMethod(this.httpMethod);
            this.connection.setRequestProperty("Authorization", authHeader);
            this.connection.connect();

            // Post送信
            InputStream is = this.connection.getInputStream();
            // getInputStream throws IOException for HTTP error statuses, so a rejected request
            // ends in the catch and yields null.
            InputStreamReader isr = new InputStreamReader(is);

            this.response = new StringBuilder();
            char[] buffer = new char[1024];
            int read;
            while ((read = isr.read(buffer)) >= 0) {
                this.response.append(buffer, 0, read);
            }
            isr.close();
        } catch (NoSuchAlgorithmException | IOException | InvalidKeyException e) {
            this.response = null;
        } finally {
            if (this.connection != null) {
                this.connection.disconnect();
            }
        }

        if (this.response == null) {
            return null;
        }

        return this.response.toString();
    }

    public void deliverStringResult(String data) {
        super.deliverResult(data);
    }

    /**
     * The loader is raw-typed, so results arrive as Object; executeRequest only returns a String
     * or null, so the cast holds.
     */
    @Override
    public void deliverResult(Object data) {
        this.deliverStringResult((String)data);
    }

    @Override
    public Object loadInBackground() {
        return this.executeRequest();
    }

    @Override
    public void onReset () {
        super.onReset();
    }

    /**
     * No result is cached, so every start forces a new network request.
     */
    @Override
    public void onStartLoading () {
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }
}
