/*
 * Sends HTTP requests with the Apache HttpClient and returns the response body as a UTF-8 string
 * only when the status is exactly 200; in every other case it returns null. Each request method
 * builds its own DefaultHttpClient, sends one request and then shuts down that client's connection
 * manager, so calls share no connection state. It also holds the parameter key names, a helper
 * that binds the process network, an empty-string check, and a SHA-256 hex digest helper.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class HttpUtil {

    static final String ORG_ID_KEY = "ORGID";
    static final String UUID_KEY = "UUID";
    static final String OS_TYPE_KEY = "osType";
    static final String OS_VER_KEY = "osVer";
    static final String APP_VER_KEY = "appVer";
    static final String DEVICE_NAME_KEY = "dNm";
    static final String UPDATE_KEY = "upd";
    /**
     * Maps a nibble value from 0 to 15 to its lowercase hex character by index; sha256Hex uses it.
     */
    static final String HEX_DIGITS = "0123456789abcdef";
    /**
     * Holds the seven key names in this order, which is not the order they are declared in.
     */
    static final String[] ALL_KEYS = {
            UUID_KEY,
            ORG_ID_KEY,
            APP_VER_KEY,
            DEVICE_NAME_KEY,
            OS_TYPE_KEY,
            OS_VER_KEY,
            UPDATE_KEY
    };

    /**
     * Posts aJsonStr as the raw body of aPost and returns the body of a 200 response, or null on
     * another status or a caught I/O failure.
     */
    static String postString(HttpPost aPost, String aJsonStr) {
        // Create Http Client
        Logger.verbose("Util", "HttpExecute:" + aJsonStr);
        // Stays null unless execute returns normally, so each caught exception leads to a null
        // result.
        String ret = null;
        // A new client is made for every call, and the finally block shuts down its connection
        // manager once the request finishes or fails.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            // Encodes the body as UTF-8; this replaces any entity the caller already set on aPost.
            aPost.setEntity(new StringEntity(aJsonStr, "UTF-8"));
            // Execute POST method
            ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
                public String handleResponse(HttpResponse response)
                        throws IOException {
                    // status
                    int status = response.getStatusLine().getStatusCode();
                    // Only exactly 200 counts as success, so 201 or 204 also give null.
                    if (status != 200) {
                        return null;
                    } else {
                        return EntityUtils.toString(response.getEntity(), "UTF-8");
                    }
                }
            };
            ret = httpclient.execute(aPost, responseHandler);
        } catch (ClientProtocolException e) {
            Logger.error("Util", e);
        } catch (SSLException e) {
            Logger.error("Util", e);
        } catch (IOException e) {
            Logger.error("Util", e);
        } finally {
            // Shutdown HttpClient
            httpclient.getConnectionManager().shutdown();
        }
        Logger.verbose("Util", "result=" + ret);
        return ret;
    }

    /**
     * Posts the map as an application/x-www-form-urlencoded body and returns the body of a 200
     * response, or null.
     */
    static String postForm(HttpPost aPost, Map<String, String> aPostData) {
        // Create Http Client
        String ret = null;
        DefaultHttpClient httpclient = new DefaultHttpClient();
        List<NameValuePair> UrlParams = null;
        // When the map is null or empty, no entity is set, so aPost is sent with whatever entity
        // it already has.
        if (aPostData != null && aPostData.size() > 0) {
            UrlParams = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> entry : aPostData.entrySet()) {
                // toString is called on each key and value, so neither may be null.
                UrlParams.add(new BasicNameValuePair(entry.getKey().toString(), entry.getValue().toString()));
            }
        }
        if (UrlParams != null) {
            try {
                // Each name and value is percent-encoded as UTF-8, so for example "a b" becomes
                // "a+b".
                aPost.setEntity(new UrlEncodedFormEntity(UrlParams, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
        try {
            // Execute POST method
            ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
                public String handleResponse(HttpResponse response)
                        throws IOException {
                    // status
                    int status = response.getStatusLine().getStatusCode();
                    if (status != 200) {
                        return null;
                    } else {
                        return EntityUtils.toString(response.getEntity(), "UTF-8");
                    }
                }
            };
            ret = httpclient.execute(aPost, responseHandler);
        } catch (ClientProtocolException e) {
            Logger.error("Util", e);
        } catch (SSLException e) {
            Logger.error("Util", e);
        } catch (IOException e) {
            Logger.error("Util", e);
        } finally {
            // Shutdown HttpClient
            httpclient.getConnectionManager().shutdown();
        }
        Logger.verbose("Util", "result=" + ret);
        return ret;
    }

    /**
     * Uses a 5000 ms limit for both connecting and reading.
     */
    static String execute(HttpUriRequest aRequest) {
        return executeWithTimeout(aRequest, 5000);
    }
    /**
     * Sends any request type with the given limit and returns the body of a 200 response, or null
     * on another status or an IOException.
     */
    static String executeWithTimeout(HttpUriRequest aRequest, int timeout_ms) {
        // Create Http Client
        String ret = null;
        DefaultHttpClient httpclient = new DefaultHttpClient();
        // Set timeout params
        HttpParams httpParams = httpclient.getParams();
        // The same limit applies to the connection setup and to each socket read; in HttpClient a
        // value of 0 means no limit.
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout_ms);
        HttpConnectionParams.setSoTimeout(httpParams, timeout_ms);
        httpclient.setParams(httpParams);
        try {
            // Execute request
            ret = httpclient.execute(aRequest, new ResponseHandler<String>() {
                public String handleResponse(HttpResponse response)
                        throws IOException {
                    // status
                    int status = response.getStatusLine().getStatusCode();
                    if (status != 200) {
                        return null;
                    } else {
                        return EntityUtils.toString(response.getEntity(), "UTF-8");
                    }
                }
            });
        } catch (IOException e) {
            // This single catch also covers ClientProtocolException and SSLException, because both
            // are subclasses of IOException.
            Logger.error("Util", e);
        }
        // Shutdown HttpClient
        httpclient.getConnectionManager().shutdown();
        return ret;
    }

    static boolean bindToDefaultNetwork(Context context) {
        // Passes a null network.
        return bindToNetwork(context, null);
    }
    static boolean bindToNetwork(Context context, Network network) {
        // Before Lollipop there is no process network binding API, so the method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // From Marshmallow on the instance method bindProcessToNetwork is used; on Lollipop
            // the static setProcessDefaultNetwork is used. With null, either one clears the
            // process binding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return cm.bindProcessToNetwork(null);
            } else {
                return ConnectivityManager.setProcessDefaultNetwork(null);
            }
        } else {
            return false;
        }
    }

    /**
     * 文字が空かヌルかを判定する。
     * @param aS 文字
     * @return boolean
     */
    static boolean isEmpty(final String aS) {
        return aS == null || aS.length() < 1;
    }

    /**
     * ハッシュ処理をして結果を返す。
     * @param aTarget 処理対象の文字
     * @return ハッシュ処理後の文字
     */
    static String sha256Hex(final String aTarget) {
        // 処理結果を格納する文字列
        final StringBuffer s = new StringBuffer();
        // ハッシュ文字列を生成
        MessageDigest md = null;
        // 指定された暗号化アルゴリズムがない場合には、nullのままになる。
        try {
            // SHA-256 always yields a 32-byte digest, so the result is 64 hex characters.
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("指定された暗号化アルゴリズムがありません");
        }
        // The input is encoded as US-ASCII, so characters outside ASCII become the charset's
        // replacement byte instead of raising an error.
        md.update(aTarget.getBytes(Charset.forName("US-ASCII")));
        // バイナリをhex文字列に変換
        byte[] result = md.digest();
        // Masking after int promotion avoids sign extension. For example, byte 0xAB (-85) gives
        // (0xAB & 0xf0) >> 4 = 10, which is 'a', and 0xAB & 0x0f = 11, which is 'b'.
        for (byte b : result) {
            s.append(HEX_DIGITS.charAt((b & 0xf0) >> 4));
            s.append(HEX_DIGITS.charAt(b & 0x0f));
        }
        // return
        return s.toString();
    }
}
