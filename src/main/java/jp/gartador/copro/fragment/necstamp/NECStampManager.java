/*
 * Runs a sequence of requests to a remote stamp service through support-library loaders. First a
 * device number is created once and stored. Then a customer ID and a customer number are fetched
 * in turn, and stamp requests are sent using those values. startSession drives the sequence: each
 * fetch starts a loader whose HttpPostLoader POSTs form parameters on a background thread, and
 * onLoadFinished passes the JSON reply to handleResponse, which parses it, stores new values and
 * either calls startSession again or reports to the ResultListener. The IDs live in fields
 * mirrored in one SharedPreferences file named from the pref key and the activity's appId.
 */
package jp.gartador.copro.fragment.necstamp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.config.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class NECStampManager implements LoaderManager.LoaderCallbacks<String> {

    private String serviceName    = "NECStampService";
    private String endpointUrl    = System.getProperty("necstamp.endpoint_url", "https://stamp.pluszone.jp/app/EG1200.action");
    private String serviceCode    = "";
    private String systemType     = "R";  // 固定値
    private String equipType      = "A";  // 固定値
    /**
     * These three values are read from preferences by the constructor, and an empty string means
     * the value has not been obtained yet, which makes startSession request it.
     */
    private String equipNumber    = "";   // デバイス固有ID
    private String customerId     = "";
    private String customerNumber = "";
    private String customerPassword  = "1111"; // 固定のダミー値
    private String gender = "1";               // 固定のダミー値
    private String areaCode = "13";            // 固定のダミー値

    /**
     * Set before each request is built, but handleResponse decides what to do from the "function"
     * field of the reply, not from this field.
     */
    private String currentFunction;

    /**
     * A separate loader ID per request kind keeps initLoader from handing back a loader that
     * belongs to a different kind of request.
     */
    private final int requestCustomerIdCode = 20000;
    private final int requestCustomerNoCode = 20001;
    private final int requestStampCode      = 20002;

    private ResultListener listener;
    private RootActivityImpl rootActivity;
    FragmentActivity activity;


    public interface ResultListener {
        public void onComplete(boolean success);
        public void onResponse(String requestCode, boolean success);
    }

    /**
     * The activity must be a RootActivityImpl because of the cast, and that cast has to come
     * before loadSavedState, which reads rootActivity.appId.
     */
    public NECStampManager(FragmentActivity activity, ResultListener listener) {
        this.activity = activity;
        rootActivity = ((RootActivityImpl)activity);

        this.listener = listener;
        loadSavedState();


        serviceCode = RootActivityImpl.appConfig.getNecCode();
    }

    // お客様IDを取得
    private boolean parseCustomerId(JSONObject res) throws JSONException {
        if (!res.isNull("result")) {
            if (res.has("result")) {
                JSONObject result = res.getJSONObject("result");
                if (result != null) {
                    if (result.has("custId")) {
                        String _customerId = result.getString("custId");

                        if (!_customerId.isEmpty()) {
                            customerId = _customerId;

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    private boolean parseStampResult(JSONObject res) {
        return true;
    }

    // お客様No.を取得
    private boolean parseCustomerNo(JSONObject res) throws JSONException {
        if (!res.isNull("result")) {
            if (res.has("result")) {
                JSONObject result = res.getJSONObject("result");
                if (result != null) {
                    if (result.has("custNo")) {
                        String _customerNumber = result.getString("custNo");

                        if (!_customerNumber.isEmpty()) {
                            customerNumber = _customerNumber;

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Save customerId or customerNumber into Preference values.
     */
    private boolean saveIdPreference(String formByFunction) {
        String prefsKey = AppConfig.getInstance().getPrefKey() + "_" + rootActivity.appId;
        SharedPreferences.Editor editor = activity
                .getSharedPreferences(prefsKey, android.content.Context.MODE_PRIVATE).edit();

        if (formByFunction.equals("EC1010")) {
            editor.putString("CUSTMER_ID", customerId);
        } else if (formByFunction.equals("EC1020")) {
            editor.putString("CUSTMER_NO", customerNumber);
        }

        editor.apply();

        return true;
    }

    // お客様IDのリクエスト
    private boolean fetchCustomerId() {
        if (customerId.isEmpty() || customerId.equals("")) {
            currentFunction = "EC1010";

            String parameterString = "svcCd=" + serviceCode +
                            "&sysGbn=" + systemType +
                            "&equipTyp=" + equipType +
                            "&equipNo=" + equipNumber +
                            "&function=" + currentFunction;

            Bundle args = new Bundle();
            args.putString("url", endpointUrl);
            args.putString("params", parameterString);

            activity.getSupportLoaderManager().initLoader(requestCustomerIdCode, args, this);

            return false;
        }

        return true;
    }

    // お客様No.のリクエスト
    private boolean fetchCustomerNo() {
        if (customerNumber.isEmpty() || customerNumber.equals("")) {
            currentFunction = "EC1020";

            String parameterString = "svcCd=" + serviceCode +
                            "&sysGbn=" + systemType +
                            "&equipTyp=" + equipType +
                            "&equipNo=" + equipNumber +
                            "&custId=" + customerId +
                            "&gen=" + gender +
                            "&areaCd=" + areaCode +
                            "&custPwd=" + customerPassword +
                            "&function=" + currentFunction;

            Bundle args = new Bundle();
            args.putString("url", endpointUrl);
            args.putString("params", parameterString);

            activity.getSupportLoaderManager().initLoader(requestCustomerNoCode, args, this);

            return false;
        }

        return true;
    }


    /**
     * Load Preference values.
     */
    private boolean loadSavedState() {

        // Same preferences file name as saveIdPreference and ensureEquipNumber, so values written
        // there are found here on the next construction.
        String prefsKey = AppConfig.getInstance().getPrefKey() + "_" + rootActivity.appId;
        SharedPreferences pref = activity
                .getSharedPreferences(prefsKey, android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        equipNumber    = pref.getString("EQUIP_NO", "");
        customerId     = pref.getString("CUSTMER_ID", "");
        customerNumber = pref.getString("CUSTMER_NO", "");

        return true;
    }

    /**
     * Handle a server response.
     */
    public void handleResponse(Loader<String> loader, String response) {

        // The loader is destroyed first because initLoader with an existing ID reuses that loader
        // and redelivers its old result instead of sending a new request.
        activity.getSupportLoaderManager().destroyLoader(loader.getId());

        String resCode = "";
        String function = "";
        boolean success = false;

        try {
            JSONObject res = new JSONObject(response);

            // getString throws JSONException when "resCd" or "function" is missing, which skips
            // straight to the checks after the catch.
            resCode = res.getString("resCd");
            function = res.getString("function");

            // Stamp replies are passed to onResponse whatever resCd is, and they never reach
            // onComplete.
            if (function.equals("EC2040")) { // stamp
                success = parseStampResult(res);
                listener.onResponse(resCode, success); // ここでは後続シーケンスが無い
                return;
            } else {
                // Any resCd other than "0000" skips parsing and ends in onComplete(false),
                // provided the response text is non-empty.
                if ((!resCode.isEmpty()) && (resCode.equals("0000"))) {

                    if (!function.isEmpty()) {
                        if (function.equals("EC1010")) {
                            success = parseCustomerId(res);
                        } else if (function.equals("EC1020")) {
                            success = parseCustomerNo(res);
                        }
                    }

                    if (success) {
                        saveIdPreference(function);
                    }

                    // A successful ID reply re-enters startSession. That call now skips the ID
                    // fetch and requests the customer number. A failed ID reply falls through to
                    // onComplete(false).
                    if (function.equals("EC1010") && success) { // IDは順次取得
                        startSession();
                        return;
                    } else if (function.equals("EC1020")) {
                        listener.onComplete(success);
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            // 不正なレスポンスは無視
        }


        // performPost returns "" on failure. "" first fails JSON parsing, then lands here, so the
        // user sees a toast and the listener gets no call.
        if (response == null || response.isEmpty()) {
            Toast.makeText(activity, "データ取得に失敗しました。", Toast.LENGTH_LONG).show();
            return;
        }

        listener.onComplete(success);
    }

    /**
     * Send a stamp request to the server.
     */
    public void requestStamp(String paramString) {
        // paramString is inserted as-is, so "a=1&b=2" yields
        // "...&custNo=X&a=1&b=2&function=EC2040". The custNo sent is whatever customerNumber holds
        // at that moment.
        currentFunction = "EC2040";

        String parameterString = "svcCd=" + serviceCode +
                        "&sysGbn=" + systemType +
                        "&equipTyp=" + equipType +
                        "&equipNo=" + equipNumber +
                        "&custNo=" + customerNumber +
                        "&" + paramString +
                        "&function=" + currentFunction;

        Bundle args = new Bundle();
        args.putString("url", endpointUrl);
        args.putString("params", parameterString);

        activity.getSupportLoaderManager().initLoader(requestStampCode, args, this);
    }


    /**
     * 各種処理開始
     */
    public boolean startSession() {

        // デバイスNo.
        ensureEquipNumber(); // デバイスIDがない場合は最初に発行

        if (!fetchCustomerId()) {
            return false;
        }

        if (!fetchCustomerNo()) {
            return false;
        }

        return true;
    }


    /**
     *  デバイスNo
     */
    public void ensureEquipNumber() {
        // The number is created once and persisted, so later sessions reuse the same value from
        // preferences.
        if (equipNumber.isEmpty() || equipNumber.equals("")) {
            equipNumber = UUID.randomUUID().toString();

            String prefsKey = AppConfig.getInstance().getPrefKey() + "_" + rootActivity.appId;
            SharedPreferences.Editor editor = activity
                    .getSharedPreferences(prefsKey, android.content.Context.MODE_PRIVATE).edit();

            editor.putString("EQUIP_NO", equipNumber);
            editor.apply();
        }
    }

    /* LoaderManager.LoaderCallbacks 実装 */
    /**
     * {@link AsyncTaskLoader}のインスタンスを生成して返す.
     */
    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // Returns null when args is missing or has no "params" entry, and any exception while
        // reading args also ends in null.
        if(args != null){
            try {
                String url = args.getString("url");

                if (args.containsKey("params")) {
                    String params = args.getString("params");
                    return new HttpPostLoader(activity.getApplicationContext(), url, params);

                }
            } catch(Exception ex){
            }
        }
        return null;
    }

    /**
     * 指定した{@link AsyncTaskLoader}の処理が完了したときの処理.
     */
    @Override
    public void onLoadFinished(Loader<String> loader, String response) {
        handleResponse(loader, response);
    }

    /**
     *  指定した{@link AsyncTaskLoader}の処理が完了してリセットされたときの処理.
     */
    @Override
    public void onLoaderReset(Loader<String> arg0) {
    }


    /**
     * HttpURLConnectionでデータを取得するためのAsyncTaskLoader.
     *
     */
    private static class HttpPostLoader extends AsyncTaskLoader<String> {

        /** ログのタグ. */
        private final String tag = "NECStampLoader";

        /** データ取得のURL. */
        private final String url;

        /** データ取得時に使用するパラメータ. */
        private String params;

        /**
         * コンストラクタ.
         */
        public HttpPostLoader(Context context, String url, String params) {
            super(context);
            this.url = url;
            this.params = params;
        }

        /**
         * POST通信でデータを取得する.
         *
         */
        public String performPost() {

            // Always returns a String: the body text on success, "" when nothing was read, after a
            // timeout or when memory runs out.
            HttpsURLConnection urlConnection = null;
            InputStream is = null;
            StringBuilder builder = null;

            try {
                final URL urlInstance = new URL(url);
                urlConnection = (HttpsURLConnection) urlInstance.openConnection();

                urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(10 * 1000);
                urlConnection.setReadTimeout(10 * 1000);
                urlConnection.setUseCaches(true);

                // The body is skipped for empty params, and the bytes use the platform default
                // charset.
                if (!params.isEmpty() && !params.equals("")) {
                    OutputStream os = urlConnection.getOutputStream();

                    os.write(params.getBytes());
                    os.flush();
                    os.close();
                }

                urlConnection.connect();

                is = urlConnection.getInputStream();

                // getContentLength gives -1 when the length is unknown, hence the positive check
                // before presizing.
                final int contentLength = urlConnection.getContentLength();
                InputStreamReader reader = new InputStreamReader(is);
                builder = new StringBuilder();

                if (contentLength > 0) {
                    builder.ensureCapacity(contentLength);
                }

                char[] buffer = new char[1024];
                int numRead;

                // read returns -1 at end of stream, which ends the loop.
                while ((numRead = reader.read(buffer)) >= 0) {
                    builder.append(buffer, 0, numRead);
                }

                is.close();
            }catch (final SocketTimeoutException e) {
                // タイムアウト時は途中まで読んだデータを返さない
                builder = null;
            } catch (final MalformedURLException e) {
            } catch (final IOException e) {
            } catch (OutOfMemoryError err){
                builder = null;
            }finally{
                if (builder != null){
                    builder.trimToSize();
                }
                if (urlConnection !=null){
                    urlConnection.disconnect();
                }
            }

            String result = "";
            if (builder != null && builder.length() != 0){
                result = builder.toString();
            }
            return result;
        }

        /**
         * データの読み込みが完了したときに呼ばれる.
         *
         * ロードは終了したとみなされて、result は
         * LoaderManager.LoaderCallbacks.onLoadFinished に送信されます。
         *
         */
        public void deliverText(String text) {

            try {
                // Exceptions thrown while delivering the result are swallowed, so a failed
                // delivery never reaches onLoadFinished.
                super.deliverResult(text);
            } catch (final Exception e) {
            }
        }

        @Override
        public void deliverResult(String text) {

            deliverText(text);
        }

        /**
         * このメソッドを実行するとバックグラウンドで処理が実行される.
         *
         */
        @Override
        public String loadInBackground() {

            return performPost();
        }

        @Override
        public void onReset() {

            super.onReset();
        }

        @Override
        public void onStartLoading() {

            // Each start triggers a fresh POST, because no earlier result is cached for
            // redelivery.
            forceLoad();
        }

        @Override
        public void onStopLoading() {

            // Stopping cancels the running load, so its result is not delivered.
            cancelLoad();
        }


    }

}
