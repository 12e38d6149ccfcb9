/*
 * Sends an error log to the server as a form post, on a background thread; a failed send is
 * dropped.
 */
package com.alvorix.reaf.sdk.net;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

public final class LogUploader {

    private static final OkHttpClient client = new OkHttpClient();

    private static final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "LogUploader");
        thread.setDaemon(true);
        return thread;
    });

    public static void post(final Map<String, String> params, final String url) {
        sender.execute(() -> {
            try {
                client.newCall(ApiClient.formPost(url, params)).execute().close();
            } catch (Exception e) {
                // The log is lost
            }
        });
    }

    public static String stackTraceToString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
