/*
 * Posts a form with OkHttp and waits for the reply.
 */
package com.alvorix.reaf.sdk.net;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class ApiClient {

    final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }

    static Request formPost(String url, Map params) {
        FormBody.Builder form = new FormBody.Builder();
        for (Object o : params.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            if (entry.getValue() != null) {
                form.add(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return new Request.Builder().url(url).post(form.build()).build();
    }

    /** The body of a 2xx reply, or null for any other reply. */
    public String postForm(String url, Map params, OkHttpClient client) throws IOException {
        Response response = client.newCall(formPost(url, params)).execute();
        try {
            return response.isSuccessful() ? response.body().string() : null;
        } finally {
            response.close();
        }
    }
}
