package com.alvorix.reaf.sdk.gcp.login;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieSyncManager;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.alvorix.reaf.sdk.gcp.GCPHandler;
import com.alvorix.reaf.sdk.gcp.support.CookieSyncer;
import com.alvorix.reaf.sdk.gcp.support.GcpErrorReporter;
import com.alvorix.reaf.sdk.gcp.support.GcpEndpoints;
import com.alvorix.reaf.sdk.gcp.support.GcpPreferences;
import com.alvorix.reaf.sdk.net.ApiClient;
import com.alvorix.reaf.sdk.net.CheckinTokenGenerator;
import com.alvorix.reaf.sdk.net.CookieJarHolder;
import com.alvorix.reaf.sdk.net.HttpPostTask;
import com.alvorix.reaf.sdk.net.RequestInterceptor;
import com.alvorix.reaf.sdk.net.SessionCookieJar;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * ログイン管理
 * 初期化で、ユーザIDがある場合にsessionを発行する
 */
public final class LoginManager {

    static OkHttpClient httpClient = null;

    /**
     * ログイン.
     */
    public static boolean login(Context context) {
        try {
            // ユーザ情報が保存済みの場合は、それで認証し、
            // とっていなければ、ユーザ作成
            String userId = GcpPreferences.get(context, "user_id");
            String authToken = GcpPreferences.get(context, "auth_token");
            String serviceId = GcpEndpoints.getServiceId(context);
            String mediumId = GcpEndpoints.getMediumId(context);
            // API 21未満ではCookieSyncManagerを初期化
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(context);
            }

            String responseString;
            if ("".equals(userId) || "".equals(authToken)) {
                // サービスIDを指定してユーザを作成
                return loginWithService(context, serviceId, mediumId);
            } else {
                // ユーザ認証
                String uploadUrl = getLoginUrl(context);
                Map paramMap = buildUserParams(userId, authToken, serviceId, mediumId);
                if (LoginManager.httpClient == null) {
                    initHttpClient(context);
                }
                ApiClient apiClient = new ApiClient(context);
                responseString = apiClient.postForm(uploadUrl, paramMap, httpClient);
                if (responseString != null) {
                    // WebviewとHttpClientのcookie同期
                    CookieSyncer.syncCookies(context, httpClient);
                    return true;
                }
            }
        } catch (Throwable e) {
            GcpErrorReporter.report(context, e);
        }
        return false;
    }

    /**
     * ユーザ作成.
     */
    private static boolean loginWithService(Context context, String serviceId, String mediumId) {
        try {
            // ユーザ作成
            String postUrl = getUsersUrl(context);
            Map paramMap = buildServiceParams(serviceId, mediumId);

            if (LoginManager.httpClient == null) {
                initHttpClient(context);
            }

            ApiClient apiClient = new ApiClient(context);
            String responseString = apiClient.postForm(postUrl, paramMap, httpClient);

            if (responseString != null) {
                // WebviewとHttpClientのcookie同期
                CookieSyncer.syncCookies(context, LoginManager.httpClient);
                return true;
            }
        } catch (Throwable e) {
            GcpErrorReporter.report(context, e);
        }
        return false;
    }

    /**
     * ログイン.
     */
    public static void loginAsync(Context context, GCPHandler handler) {
        try {
            // ユーザ情報が保存済みの場合は、それで認証し、
            // とっていなければ、ユーザ作成
            String userId = GcpPreferences.get(context, "user_id");
            String authToken = GcpPreferences.get(context, "auth_token");
            String serviceId = GcpEndpoints.getServiceId(context);
            String mediumId = GcpEndpoints.getMediumId(context);
            // API 21未満ではCookieSyncManagerを初期化
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(context);
            }

            if ("".equals(userId) || "".equals(authToken)) {
                try {
                    // ユーザ作成
                    String postUrl = getUsersUrl(context);
                    Map paramMap = buildServiceParams(serviceId, mediumId);

                    if (LoginManager.httpClient == null) {
                        initHttpClient(context);
                    }

                    HttpPostTask postTask = new HttpPostTask(
                            postUrl,
                            paramMap,
                            new NewUserCallback(context, handler),
                            LoginManager.httpClient);
                    postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Throwable e) {
                    GcpErrorReporter.report(context, e);
                }
            } else {
                // ユーザ認証
                String uploadUrl = getLoginUrl(context);
                Map paramMap = buildUserParams(userId, authToken, serviceId, mediumId);

                if (LoginManager.httpClient == null) {
                    initHttpClient(context);
                }

                HttpPostTask postTask = new HttpPostTask(
                        uploadUrl,
                        paramMap,
                        new UserLoginCallback(context, userId, handler),
                        LoginManager.httpClient);
                postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Throwable e) {
            GcpErrorReporter.report(context, e);
        }
    }

    /**
     * ユーザ登録APIのURLを返す
     *
     * @param context コンテキスト
     * @return URL 文字列
     */
    private static String getUsersUrl(Context context) {
        return GcpEndpoints.getApiUrl(context) + "/users";
    }

    /**
     * ユーザログイン APIのURLを返す
     *
     * @param context コンテキスト
     * @return URL 文字列
     */
    private static String getLoginUrl(Context context) {
        String userId = GcpPreferences.get(context, "user_id");
        return GcpEndpoints.getApiUrl(context) + "/users/" + userId + "/login";
    }

    private static Map buildServiceParams(String serviceId, String mediumId) {
        Map paramMap = new HashMap();
        try {
            paramMap.put("service_id", serviceId);
            paramMap.put("medium_id", mediumId);
            paramMap.put("gcp_token", CheckinTokenGenerator.generate(mediumId, "",
                    "YOUR_CLIENT_KEY", "YOUR_CLIENT_SALT"));
        } finally {
        }
        return paramMap;
    }

    private static Map buildUserParams(String userId, String authToken, String serviceId, String mediumId) {
        Map paramMap = new HashMap();
        try {
            paramMap.put("user_id", userId);
            paramMap.put("auth_token", authToken);
            paramMap.put("service_id", serviceId);
            paramMap.put("medium_id", mediumId);
            paramMap.put("gcp_token", CheckinTokenGenerator.generate(mediumId, userId,
                    "YOUR_CLIENT_KEY", "YOUR_CLIENT_SALT"));
        } finally {
        }
        return paramMap;
    }

    private static void initHttpClient(Context context) {

        // 永続Cookieストアを生成(インスタンスは使われない)
        new PersistentCookieJar(new SetCookieCache(),
                new SharedPrefsCookiePersistor(context));

        if (CookieJarHolder.cookieJar == null) {
            CookieJarHolder.cookieJar = new SessionCookieJar();
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.cookieJar(CookieJarHolder.cookieJar);
        builder.addInterceptor(new RequestInterceptor());
        LoginManager.httpClient = builder.build();
    }
}
