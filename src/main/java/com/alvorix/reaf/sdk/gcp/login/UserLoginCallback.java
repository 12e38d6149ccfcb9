package com.alvorix.reaf.sdk.gcp.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.alvorix.reaf.sdk.gcp.GCPHandler;
import com.alvorix.reaf.sdk.gcp.support.CookieSyncer;
import com.alvorix.reaf.sdk.gcp.support.GcpErrorReporter;
import com.alvorix.reaf.sdk.net.PostCallback;
import com.alvorix.reaf.sdk.net.ResponseParser;

/**
 * ユーザログインのレスポンス処理
 */
final class UserLoginCallback extends PostCallback {

    final Context context;

    final String userId;

    final GCPHandler handler;

    UserLoginCallback(Context context, String userId, GCPHandler handler) {
        this.context = context;
        this.userId = userId;
        this.handler = handler;
    }

    @Override
    public final void onPostCompleted(String responseString) {
        try {
            String[] result = ResponseParser.parse(new String[]{"result"}, responseString);

            if ("success".equals(result[0])) {
                // WebviewとHttpClientのcookie同期
                CookieSyncer.syncCookies(context, LoginManager.httpClient);
            }

            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("user_id", userId);
            bundle.putBoolean("api_success", true);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } catch (Throwable e) {
            GcpErrorReporter.report(context, e);
        }
    }

    @Override
    public final void onPost400Failed(String responseString) {
        try {
            // Httpエラー
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putBoolean("api_success", false);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } catch (Throwable e) {
            GcpErrorReporter.report(context, e);
        }
    }

    @Override
    public final void onPostOtherFailed(String responseString) {
        try {
            // Httpエラー
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putBoolean("api_success", false);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } catch (Throwable e) {
            GcpErrorReporter.report(context, e);
        }
    }
}
