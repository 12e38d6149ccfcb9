/*
 * Posts a JSON body to one configured HTTPS endpoint in the background and hands the decoded reply
 * string to a ResultCallback. startRequest puts the serialised JSONObject in a Bundle and
 * registers this object as the LoaderManager callbacks. onCreateLoader turns that Bundle into a
 * PostRequestLoader, and its result comes back through onLoadFinished to finishLoad. finishLoad
 * destroys the loader before calling the callback, so its id is free again.
 */
package jp.gartador.copro.network.image;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.config.AppConfig;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;

public class JsonRequestManager implements LoaderManager.LoaderCallbacks{
    private Context context;
    private String tag = "FuturePayAccessor";

    private ResultCallback callback;
    /**
     * Ids start at 50000 and go up by one per startRequest, so consecutive requests get separate
     * loaders instead of sharing one.
     */
    private int nextLoaderId = 50000;

    private LoaderManager loaderManager;

    public interface ResultCallback {
        void onResult(String result);
    }

    public JsonRequestManager(Context context) {
        this.context = context;
    }


    public void startRequest(FragmentActivity activity, JSONObject jsonInput) {
        startRequestWithId(activity, jsonInput, nextLoaderId);
        nextLoaderId++;
    }

    /**
     * initLoader reuses an existing loader with the same id and ignores the new Bundle, so an id
     * whose loader finishLoad has not yet destroyed will not post this JSON.
     */
    public void startRequestWithId(FragmentActivity activity, JSONObject jsonInput, int loaderId) {
        Bundle payload = new Bundle();
        payload.putString("JSONObj", jsonInput.toString());

        loaderManager = activity.getSupportLoaderManager();
        loaderManager.initLoader(
                loaderId,
                payload,
                this
        );
    }

    /**
     * A failed post arrives here as null and is still passed to the callback, so callers must
     * handle a null result.
     */
    public void finishLoad(Loader<String> loader, String response) {
        loaderManager.destroyLoader(loader.getId());

        if (callback != null) {
            callback.onResult(response);
        }
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // Returns null when args is null or building the loader throws.
        Loader<String> loader = null;
        if(args != null){
            try{
                String jsonParam = args.getString("JSONObj");
                loader = new PostRequestLoader(context, jsonParam);
            }catch (Exception ex){
                loader = null;
            }
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        finishLoad(loader, (String)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    private static class PostRequestLoader extends AsyncTaskLoader<String> {

        private Context context;
        private String url = "";
        private String jsonPost = null;
        public PostRequestLoader(Context context, String jsonInput) {
            super(context);
            this.context = context;

            jsonPost = jsonInput;
        }

        /**
         * Joins the base URL and API path from AppConfig, sends the JSON as a UTF-8 body with HTTP
         * Basic authentication, and returns the reply with Java escapes undone, or null when
         * connecting, timing out or reading fails.
         */
        public String performPost() {
            // context must be a RootActivityImpl, or this cast throws ClassCastException.
            RootActivityImpl rootActivityImpl = (RootActivityImpl)context;

            String postCharSet = "UTF-8";
            String host = AppConfig.getInstance().getBaseUrl();
            String auth = AppConfig.getInstance().getUserId();
            String pass = AppConfig.getInstance().getUserPass();
            String futurepayApi = AppConfig.getInstance().getFuturepayApi();

            HttpsURLConnection httpsURLConnection = null;

            String result = null;

            try {
                url = host + futurepayApi;
                URL url = new URL(this.url);
                // ポストするリーダーのリソースを確保
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                // リクエストの設定
                httpsURLConnection.setRequestMethod("POST");
                // リクエストのHeader行に、認証情報を含める
                byte[] base64Value = new String(auth + ":" + pass).getBytes();
                // NO_WRAP keeps the Base64 of "user:pass" on one line, as a line break inside a
                // header value would split the header.
                String encodedAuth = Base64.encodeToString(base64Value, Base64.NO_WRAP);
                httpsURLConnection.setRequestProperty(
                        "Authorization",
                        "Basic " + encodedAuth
                );
                // リクエストボディで送信にする設定
                httpsURLConnection.setDoOutput(true);
                // URL接続のタイムアウト値を設定
                httpsURLConnection.setConnectTimeout(10000);
                // リーダーからデータを読みとるまでのタイムアウト値を設定
                httpsURLConnection.setReadTimeout(10000);
                httpsURLConnection.setUseCaches(true);
                // データをPOST
                DataOutputStream dataOutputStream = new DataOutputStream(
                        httpsURLConnection.getOutputStream());
                // The body is written and the stream closed before getInputStream, which sends the
                // request and waits for the reply.
                dataOutputStream.write(jsonPost.getBytes(postCharSet));
                dataOutputStream.flush();
                dataOutputStream.close();
                InputStream inputStream = null;
                inputStream = httpsURLConnection.getInputStream();

                InputStreamReader inputStreamReader =
                        new InputStreamReader(inputStream, postCharSet);
                ByteArrayOutputStream byteArrayOutputStream =
                        new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                // Copies the reply in 1024-byte chunks until read returns -1, then decodes all
                // bytes at once, so a multi-byte UTF-8 character split across two chunks still
                // decodes intact.
                while (true) {
                    int len;
                    if ((len = inputStream.read(buf)) < 0) {
                        break;
                    }
                    byteArrayOutputStream.write(buf, 0, len);
                }
                inputStream.close();
                result = byteArrayOutputStream.toString("UTF8");

                result = StringEscapeUtils.unescapeJava(result);

            } catch (SocketTimeoutException ioe) {
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } catch (OutOfMemoryError err) {
                // result is only assigned after the whole read and unescape succeed, so every
                // caught failure leaves it null.
                result = null;
            } finally {
// 用意したリソースをfinallyで解放することが大事。
                if (httpsURLConnection != null){
                    // Runs in finally, so the connection is released after success and after each
                    // caught failure.
                    httpsURLConnection.disconnect();
                    httpsURLConnection = null;
                }
            }
            if (result != null && result.length() != 0) {
                result = result.toString();
            }

            return result;
        }

        /**
         * Exceptions from delivering the result are swallowed here instead of reaching the caller.
         */
        public void deliverResultString(String result){
            try{
                super.deliverResult(result);
            }catch (Exception ex){
            }
        }

        @Override
        public void deliverResult(String result) {
            // Publish results to the UI thread
            deliverResultString(result);
        }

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
            // forceLoad starts a fresh post each time the loader is started.
            forceLoad();
        }

        @Override
        public void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }
    };
}
