/*
 * Logs the device into a hotspot service over HTTP, and works out which access point and shop it
 * is connected to. getAp can first ask for a Wi-Fi network and bind the process to it. It then
 * hands off to fetchApIdAsync, which polls the AP-ID endpoint with retries, maps the ID to a shop
 * record and reports through getApResultListner. connectAp runs its own background task: it checks
 * for existing connectivity, sends the login identity with an AES-encrypted value, fetches a task
 * ID, polls the task's status and reports through connectApResultListner. Every request goes
 * through executeGet, and every XML reply is flattened by parseXmlResponse into a tag-to-text map
 * whose "code" entry decides the outcome.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * フレッツ光スポットにログインするためのクラス。
 */
class FletsHikariStationConnection {
    /**
     * Negative codes delivered to onFailure or onError. connectAp's background task returns 0 for
     * success or one of these codes; ERROR_AP_ID_FAILED and ERROR_NOT_TARGET come from the getAp
     * path.
     */
    final static public int ERROR_AP_ID_FAILED              = -1;
    final static public int ERROR_NOT_TARGET                = -2;
    final static public int ERROR_LOGIN_FAILED              = -3;
    final static public int ERROR_TASK_ID_EMPTY             = -4;
    final static public int ERROR_CONNECTION_CHECK_TIMEOUT  = -5;
    final static public int ERROR_UNKNOWN                   = -6;

    /**
     * Step codes published by connectAp. The retry codes run on from PROGRESS_RETRY_BASE: retry n
     * publishes 106 + (n - 1), so retries 1 to 5 give 106 to 110. fetchApIdAsync publishes plain
     * retry counts, not these codes.
     */
    final static public int PROGRESS_LOGIN_START            = 100;
    final static public int PROGRESS_CHECKING_NETWORK       = 101;
    final static public int PROGRESS_LOGIN_DONE             = 102;
    final static public int PROGRESS_SENDING_AUTH           = 103;
    final static public int PROGRESS_FETCHING_TASK          = 104;
    final static public int PROGRESS_POLLING_TASK           = 105;
    final static public int PROGRESS_RETRY_BASE             = 106;
    final static public int PROGRESS_RETRY_NEXT             = 107;
    final static public int PROGRESS_RETRY_THIRD            = 108;
    final static public int PROGRESS_RETRY_FOURTH           = 109;
    final static public int PROGRESS_RETRY_FIFTH            = 110;
    final static public int PROGRESS_ALREADY_CONNECTED      = 111;

    /**
     * Values passed as mode to connectAp, getAp and the fetch methods, which forward them to the
     * request helpers.
     */
    final static public int MODE_FIRST  = 1;
    final static public int MODE_SECOND = 2;

    private static String TAG = "HikariStationConnection";
    /**
     * Callback registered by the latest getAp call; getAp is synchronized, so two calls cannot
     * assign it at the same time.
     */
    private static ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Uses a 15000 ms timeout and returns "" when the request or the reply is not a success.
     */
    static String fetchApId(int mode) {
        return requestApId(mode, 15000);
    }

    /**
     * A timeout of zero or less falls back to the 15000 ms default, so
     * fetchApIdWithTimeout(MODE_FIRST, 0) behaves exactly like fetchApId(MODE_FIRST).
     */
    public static String fetchApIdWithTimeout(int mode, int timeoutMs) {
        return timeoutMs > 0 ? requestApId(mode, timeoutMs) : fetchApId(mode);
    }

    /**
     * The listener may be null; progress and the result are then dropped. The result reaches the
     * listener through onPostExecute, so it arrives on the main thread.
     */
    public static void connectAp(final Context context, final int mode, final connectApResultListner listner) {

        Logger.verbose(TAG, "ログイン開始:mode=" + mode, context, Logger.getLogBroadcastAction(context));

        new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {

                // ログイン処理
                publishProgress(PROGRESS_LOGIN_START);

                ////////////////////////////////////////////////////////////////////////////////////////
                // すでに接続済みか確認する
                ////////////////////////////////////////////////////////////////////////////////////////
                publishProgress(PROGRESS_CHECKING_NETWORK);

                // A non-empty 200 response from the check URL means the device is already online,
                // so authentication is skipped and the task reports success.
                if (checkHttpConnection()) {
                    publishProgress(PROGRESS_ALREADY_CONNECTED);
                    return 0;
                }

                ////////////////////////////////////////////////////////////////////////////////////////
                // ユーザーID/パスワード認証
                ////////////////////////////////////////////////////////////////////////////////////////
                String id = Servers.getLoginIdentity(context);
                String ep = encryptPassword(id);

                publishProgress(PROGRESS_SENDING_AUTH);

                // An interrupted pause is only logged and the login continues.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                }

                // Only a reply whose code is "0000" counts as a successful login; anything else
                // ends with ERROR_LOGIN_FAILED.
                if (loginWithCredentials(id, ep, mode)) {
                    publishProgress(PROGRESS_FETCHING_TASK);

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Logger.error(TAG, e);
                    }

                    ////////////////////////////////////////////////////////////////////////////////////////
                    // task_id 取得
                    ////////////////////////////////////////////////////////////////////////////////////////
                    String task_id = getTaskId(id, mode);

                    Logger.verbose(TAG, "task_id=" + task_id, context, Logger.getLogBroadcastAction(context));

                    // getTaskId turns server code "0010" into the marker "0000". That reply ends
                    // in success straight away, with no status polling and no PROGRESS_LOGIN_DONE.
                    if (task_id.equals("0000")) {
                        return 0;
                    }

                    // An empty task_id covers a failed request, a reply with no code and any
                    // unexpected code.
                    if (!task_id.equals("")) {
                        publishProgress(PROGRESS_POLLING_TASK);

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Logger.error(TAG, e);
                        }

                        ////////////////////////////////////////////////////////////////////////////////////////
                        // 接続ID
                        ////////////////////////////////////////////////////////////////////////////////////////
                        int err = checkTaskStatus(task_id, mode);
                        // One status check runs before the loop. Each retry publishes its progress
                        // code, waits 5 seconds and checks again. If the sixth check still fails,
                        // retry reaches 6 and the task returns ERROR_CONNECTION_CHECK_TIMEOUT
                        // after about 25 seconds of waiting. Both 1 (code "0012") and -1 count as
                        // not finished.
                        int retry = 0;

                        while (err != 0) {
                            retry += 1;

                            if (retry == 6) {
                                return ERROR_CONNECTION_CHECK_TIMEOUT;
                            }

                            Logger.verbose(TAG, "Retry internet_connect_check=" + retry);
                            publishProgress(PROGRESS_RETRY_BASE + (retry - 1));

                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                Logger.error(TAG, e);
                                // Unlike the earlier pauses, an interrupt here ends the login with
                                // a timeout error.
                                return ERROR_CONNECTION_CHECK_TIMEOUT;
                            }

                            err = checkTaskStatus(task_id, mode);
                        }

                        publishProgress(PROGRESS_LOGIN_DONE);
                        return 0;
                    } else {
                        return ERROR_TASK_ID_EMPTY;
                    }
                } else {
                    return ERROR_LOGIN_FAILED;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Progress values are single integers, so only the first element is forwarded.
                if (listner == null) {
                    return;
                }

                listner.onProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Integer err) {
                if (listner == null) {
                    return;
                }

                // A result of 0 covers three cases: already connected, the "0010" task reply and a
                // completed status poll.
                if (err == 0) {
                    Logger.verbose(TAG, "ログイン成功", context, Logger.getLogBroadcastAction(context));
                    listner.onConnected();
                } else {
                    Logger.verbose(TAG, "ログイン失敗", context, Logger.getLogBroadcastAction(context));
                    listner.onError(err);
                }
            }
        }.execute();
    }

    /**
     * 指定したモードでAPの取得をする
     *
     * @param context コンテキスト
     * @param mode    取得するAPのモード
     * @param listner リスナー
     */
    synchronized static public void getAp(final Context context, final int mode, final getApResultListner listner) {
        Logger.debug(TAG, "**getAp** Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

        // From Lollipop on, a Wi-Fi network is requested and bound before the AP ID is fetched.
        // Earlier versions fetch straight away over the default route.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);

                    boolean success;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Binding routes this process's new sockets through the given network. API
                        // 23 and later use bindProcessToNetwork; older releases use the static
                        // setProcessDefaultNetwork.
                        success = connectivityManager.bindProcessToNetwork(network);
                    } else {
                        success = ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                    // Unregistering after the first availability means later network events do not
                    // start a second fetch.
                    connectivityManager.unregisterNetworkCallback(this);
                    Logger.verbose(TAG, "ネットワーク切替：" + success);

                    // If the offered network could not be bound, up to five passes look through
                    // all networks for any Wi-Fi one that accepts the binding.
                    if (!success) {
                        // 他のWi-Fiネットワークへの切替を最大5回試みる
                        retryLoop:
                        for (int retry = 0; retry < 5; retry++) {
                            Logger.debug(TAG, "getAllNetworks():retry = " + (retry + 1));

                            try {
                                // The first Wi-Fi candidate that binds ends both loops through the
                                // label. A pass with no success waits 1 second, so the search
                                // lasts about 5 seconds at most.
                                for (Network candidate : connectivityManager.getAllNetworks()) {
                                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(candidate);
                                    if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            success = connectivityManager.bindProcessToNetwork(candidate);
                                        } else {
                                            success = ConnectivityManager.setProcessDefaultNetwork(candidate);
                                        }

                                        if (success) {
                                            break retryLoop;
                                        }
                                    }
                                }
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // 切替できなかった場合はバインドを解除する
                        if (!success) {
                            // Passing null clears any process binding, so later requests use the
                            // system default network.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                connectivityManager.bindProcessToNetwork(null);
                            } else {
                                ConnectivityManager.setProcessDefaultNetwork(null);
                            }
                        }
                    }
                    // The AP ID fetch runs whether or not a Wi-Fi binding succeeded.
                    fetchApIdAsync(context, mode, listner);
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    super.onLinkPropertiesChanged(network, linkProperties);
                }

                @Override
                public void onLosing(Network network, int maxMsToLive) {
                    super.onLosing(network, maxMsToLive);
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    // This runs from the network callback rather than from an AsyncTask. On API 26
                    // and later it fires when the 10-second request timeout passes without a
                    // network.
                    listner.onFailure(ERROR_AP_ID_FAILED);
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Only API 26 and later accept a request timeout, so only there can onUnavailable
                // end the wait.
                connectivityManager.requestNetwork(builder.build(), networkCallback, 10000);
            } else {
                connectivityManager.requestNetwork(builder.build(), networkCallback);
            }
        } else {
            fetchApIdAsync(context, mode, listner);
        }
    }

    /**
     * 既にフレッツ光スポット接続済みの状態かどうかを調べる
     * 調べ方は、publicのURLに対して処理を実行してその結果により判断する
     *
     * @return 接続済みの場合はtrue, 未接続の場合はfalse
     */
    public static boolean checkHttpConnection() {

        Logger.verbose(TAG, "checkHttpConnection");

        String result = null;
        // executeGet returns null for a non-200 status and "" when the request throws, so both
        // lead to false here.
        result = executeGet(Servers.connectionCheckUrl, 5000);

        if (result == null) {
            return false;
        }

        return ((result != null) && (result.length() > 0));
    }

    /**
     * Same call as fetchApId, with the 15000 ms default timeout.
     */
    public static String getApId(int mode) {
        return fetchApId(mode);
    }

    /**
     * A reply with code "0000" gives its ap_id value, so <code>0000</code><ap_id>X</ap_id> yields
     * "X". The value "k4rrm" is logged and turned into "". No response, a missing code or any
     * other code also gives "".
     */
    private static String requestApId(int mode, int timeout) {
        String ret;

        String result = executeGet(Servers.apIdUrl, timeout);

        if (result != null) {
            HashMap<String, String> map = parseXmlResponse(result);
            String code = map.get("code");
            if (code == null) {
                ret = "";
            } else if (code.equals("0000")) {
                ret = map.get("ap_id");
                if (ret.equals("k4rrm")) {
                    ret = "";

                    Logger.verbose(TAG, "k4rrmエラー");
                }
            } else {
                ret = "";
            }
        } else {
            ret = "";
        }

        return ret;
    }

    /**
     * Builds a flat map from element name to text. A pair is stored only when an end tag closes
     * the element most recently opened. In <r><code>0000</code></r>, closing code stores "0000"
     * and resets start_tag, so closing r stores nothing. Empty elements store "", a repeated name
     * keeps its last value, and a parse error returns whatever was collected before it.
     */
    private static HashMap<String, String> parseXmlResponse(String xml) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace support on, getName gives the local name without any prefix.
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));
            int eventType;

            eventType = parser.getEventType();

            String start_tag = "";
            String text = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        start_tag = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        // Text events between tags also land here, but the next start tag changes
                        // start_tag before anything is stored, so whitespace around elements is
                        // not recorded.
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (!start_tag.equals("")) {
                            map.put(start_tag, text);
                        }
                        // Both values are reset after each end tag, so an outer element's closing
                        // tag finds start_tag empty.
                        start_tag = "";
                        text = "";
                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return map;
    }

    static void fetchApIdAsync(final Context context, final int mode, final getApResultListner listner) {

        Logger.verbose(TAG, "ap_id取得開始", context, Logger.getLogBroadcastAction(context));

        new AsyncTask<Void, Integer, String>() {
            // Shop ID chosen in doInBackground and read in onPostExecute; AsyncTask makes values
            // written in the background visible to onPostExecute.
            int apidId;

            @Override
            protected String doInBackground(Void... params) {
                String ret;

                try {
                    // An interrupt during the first wait is only logged and the fetch still runs.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                }

                ////////////////////////////////////////////////////////////////////////////////////////
                // ap_id取得
                ////////////////////////////////////////////////////////////////////////////////////////
                int retry = 0;

                // Trace: the first three failures set retry to 1, 2 and 3, publish that count and
                // wait 10 seconds each. The fourth failure makes retry 4 and returns null. So
                // there are four attempts at most, and any non-empty or null result ends the loop.
                while (true) {
                    ret = fetchApId(mode);

                    Logger.verbose(TAG, "ap_id=" + ret, context, Logger.getLogBroadcastAction(context));

                    if ((ret == null) || (!ret.equals(""))) {
                        break;
                    } else {
                        Logger.verbose(TAG, "失敗：" + retry);

                        retry += 1;

                        if (retry == 4) {
                            return null;
                        }

                        publishProgress(retry);

                        Logger.verbose(TAG, "Retry ap=" + retry);

                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            Logger.error(TAG, e);
                            return null;
                        }
                    }
                }

                Logger.verbose(TAG, "Acme ap_id=" + ret, context, Logger.getLogBroadcastAction(context));

                ////////////////////////////////////////////////////////////////////////////////////////
                // ap_idから対象店舗か確認する。
                ////////////////////////////////////////////////////////////////////////////////////////
                apidId = -1;

                // One matching record gives its ID directly. With several matches, the current
                // Wi-Fi BSSID picks the record whose BSSID is equal, or the first record if none
                // match. An empty BSSID, or a null or empty list, leaves apidId at -1.
                ApidInfo[] apidList = ShopDataManager.getApidListByNttShopId(context, ret);
                if (apidList != null && apidList.length == 1) {
                    apidId = apidList[0].ID;
                } else if (apidList != null && apidList.length > 1) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    if (!HttpUtil.isEmpty(wifiInfo.getBSSID())) {
                        for (int i = 0; i < apidList.length; i++) {
                            if (wifiInfo.getBSSID().equals(apidList[i].BSSID)) {
                                apidId = apidList[i].ID;
                                break;
                            }
                        }

                        if (apidId < 0) {
                            apidId = apidList[0].ID;
                        }
                    }
                }

                // An AP ID with no shop is turned into "". onPostExecute reports that as
                // ERROR_NOT_TARGET, which keeps it apart from null, meaning retries ran out, and
                // ERROR_AP_ID_FAILED.
                if (apidId < 0) {
                    Logger.verbose(TAG, ret + ":対象以外", context, Logger.getLogBroadcastAction(context));

                    ret = "";
                }
                else {
                    Logger.verbose(TAG, "shopId=" + apidId, context, Logger.getLogBroadcastAction(context));
                }

                return ret;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (listner == null) {
                    return;
                }
                listner.onProgress(values[0]);
            }

            @Override
            protected void onPostExecute(String ret) {
                if (listner == null) {
                    return;
                }

                if (ret == null) {
                    Logger.verbose(TAG, "ap_id取得失敗", context, Logger.getLogBroadcastAction(context));
                    listner.onFailure(ERROR_AP_ID_FAILED);
                } else if (!ret.equals("")) {
                    Logger.verbose(TAG, "ap_id取得成功", context, Logger.getLogBroadcastAction(context));
                    // Success always carries a shop ID of zero or more, because a negative apidId
                    // has already emptied ret.
                    listner.onSuccess(ret, apidId);
                } else {
                    listner.onFailure(ERROR_NOT_TARGET);
                }
            }
        }.execute();
    }

    private static boolean loginWithCredentials(String login_identity, String ep, int mode) {
        String result;
        try {
            // The Base64 text can hold '+', '/' and '=', which must be percent-encoded to reach
            // the server unchanged. The login identity is appended without encoding.
            String enc_ep = URLEncoder.encode(ep, "UTF-8");

            String address = Servers.loginUrl + "&login_identity=" + login_identity + "&auth_password=" + enc_ep;
            result = executeGet(address, 10000);

            if (result != null) {
                HashMap<String, String> map = parseXmlResponse(result);
                String code = map.get("code");
                if (code == null) {
                    return false;
                } else if (code.equals("0000")) {
                    return true;
                }
            }
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, e);
        }
        return false;
    }

    /**
     * Encrypts the given string with AES in CBC mode under the stored IV and key, and returns
     * Base64 without line breaks, or null if anything throws. connectAp passes the login identity
     * here.
     */
    private static String encryptPassword(String pw) {
        // 1) base64デコードから16バイトのiv情報(バイナリ)を取得する
        final byte[] iv_bin = Base64.decode(FletsKeys.ivBase64, Base64.DEFAULT);

        // AES暗号化に使用するe_key, iv情報を設定
        final IvParameterSpec iv_parameter_spec = new IvParameterSpec(iv_bin);
        // The key bytes are used as they are, so their length sets the AES key size.
        final SecretKeySpec e_key_specs = new SecretKeySpec(FletsKeys.aesKey, "AES");

        // 3) pwのバイナリを取得
        // 4) 入力文字列のバイト数が16バイトの倍数になるように、以下のようにpaddingを行う。
        // 5,6) 2)で指定した方法で暗号化を行う。
        try {
            // AES暗号化インスタンスの生成
            final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // 暗号化方式にAESを指定(暗号化/CBC/NoPadding)
            cipher.init(Cipher.ENCRYPT_MODE, e_key_specs, iv_parameter_spec);

            // getBytes uses the platform default charset.
            byte[] buf_plane = pw.getBytes();
            // Rounds up to a multiple of 16, since the cipher adds no padding. For 20 bytes, (1 +
            // 1) * 16 = 32, so bytes 20 to 31 are zero; 16 bytes stay 16, and an empty string
            // gives an empty block.
            int pad_len = (buf_plane.length / 16 + (buf_plane.length % 16 > 0 ? 1 : 0)) * 16;
            byte[] buf_pad = new byte[pad_len];
            for (int i = 0; i < buf_plane.length; ++i) {
                buf_pad[i] = buf_plane[i];
            }
            for (int i = buf_plane.length; i < buf_pad.length; ++i) {
                buf_pad[i] = '\0';
            }

            // 7) 暗号化したものをbase64エンコードに変換し、結果として出力する。
            final byte[] buf_encrypted = cipher.doFinal(buf_pad);

            final String str_encrypted = Base64.encodeToString(buf_encrypted, Base64.NO_WRAP);

            return str_encrypted;
        } catch (final Exception e) {
            Logger.error(TAG, e);
            return null;
        }
    }

    /**
     * Creates a fresh client for each call and applies the timeout to both connecting and reading.
     * It returns the UTF-8 body for status 200, null for any other status, and "" when execution
     * throws. An empty body parses to an empty map, so callers treat it like a failed request.
     */
    private static String executeGet(String request, int timeout) {
        String result;

        Logger.verbose(TAG, "ExcuteApi request=" + request);

        HttpGet httpGet = new HttpGet(request);
        DefaultHttpClient httpClient = new DefaultHttpClient();

        HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        httpClient.setParams(params);

        try {
            ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
                public String handleResponse(final HttpResponse response) throws IOException {
                    Logger.verbose(TAG, "statusCode:" + response.getStatusLine().getStatusCode());

                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        return null;
                    } else {
                        return EntityUtils.toString(response.getEntity(), "UTF-8");
                    }
                }
            };

            result = httpClient.execute(httpGet, responseHandler);
        } catch (Exception e) {
            result = "";

            Logger.error(TAG, e);
        }

        Logger.verbose(TAG, "result=" + result);

        // Shutting down the connection manager releases this client's connections, since no client
        // is shared between calls.
        httpClient.getConnectionManager().shutdown();

        return result;
    }

    /**
     * Uses the longest timeout here, 20000 ms. Code "0000" yields the task_id element, and "0010"
     * yields the marker "0000" that connectAp treats as success. Everything else gives "".
     */
    private static String getTaskId(String login_identity, int mode) {
        String ret;

        String address = Servers.taskUrl + "&login_identity=" + login_identity;
        String result = executeGet(address, 20000);
        if (result != null) {
            HashMap<String, String> map = parseXmlResponse(result);
            String code = map.get("code");
            if (code == null) {
                ret = "";
            } else if (code.equals("0000")) {
                ret = map.get("task_id");
            } else if (code.equals("0010")) {
                ret = "0000";
            } else {
                ret = "";
            }
        } else {
            ret = "";
        }

        return ret;
    }

    /**
     * Returns 0 when the task is done (code "0000"), 1 for code "0012" and -1 for no reply, a
     * missing code or any other code.
     */
    private static int checkTaskStatus(String task_id, int mode) {
        int ret;

        String address = Servers.taskStatusUrl + "&task_id=" + task_id;
        String result = executeGet(address, 10000);
        if (result != null) {
            Logger.verbose(TAG, "result:" + result);

            HashMap<String, String> map = parseXmlResponse(result);
            String code = map.get("code");
            if (code == null) {
                ret = -1;
            } else if (code.equals("0000")) {
                ret = 0;
            } else if (code.equals("0012")) {
                ret = 1;
            } else {
                ret = -1;
            }
        } else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Receives getAp results. onSuccess gets the AP ID and a shop ID of zero or more, and
     * onFailure gets ERROR_AP_ID_FAILED or ERROR_NOT_TARGET. onProgress gets the AP ID retry
     * count, 1 to 3.
     */
    public interface getApResultListner {
        void onSuccess(String ap_id, int shop_id);

        void onFailure(int errorCode);

        void onProgress(int step);
    }

    /**
     * Receives connectAp results on the main thread. onError gets ERROR_LOGIN_FAILED,
     * ERROR_TASK_ID_EMPTY or ERROR_CONNECTION_CHECK_TIMEOUT, and onProgress gets the PROGRESS_
     * codes.
     */
    public interface connectApResultListner {
        void onConnected();

        void onError(int errorCode);

        void onProgress(int step);
    }
}
