/*
 * Posts a form in the background and hands the reply to a PostCallback on the main thread.
 */
package com.alvorix.reaf.sdk.net;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Response;

public class HttpPostTask extends AsyncTask<Void, Void, Void> {

    private static OkHttpClient defaultClient;

    private final String url;
    private final Map params;
    private final PostCallback callback;
    private final OkHttpClient client;
    private int code;
    private String body;

    public HttpPostTask(String url, Map params, PostCallback callback) {
        this(url, params, callback, sharedClient());
    }

    public HttpPostTask(String url, Map params, PostCallback callback, OkHttpClient client) {
        this.url = url;
        this.params = params;
        this.callback = callback;
        this.client = client;
    }

    public HttpPostTask(Context context, String url, Map params, PostCallback callback) {
        this(url, params, callback);
    }

    private static synchronized OkHttpClient sharedClient() {
        if (defaultClient == null) {
            defaultClient = new OkHttpClient();
        }
        return defaultClient;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try (Response response = client.newCall(ApiClient.formPost(url, params)).execute()) {
            code = response.code();
            body = response.body().string();
        } catch (Exception e) {
            code = -1;
            body = e.toString();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (code >= 200 && code < 300) {
            callback.onPostCompleted(body);
        } else if (code == 400) {
            callback.onPost400Failed(body);
        } else {
            callback.onPostOtherFailed(body);
        }
    }
}
