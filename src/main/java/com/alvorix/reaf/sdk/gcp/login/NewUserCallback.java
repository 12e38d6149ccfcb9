package com.alvorix.reaf.sdk.gcp.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alvorix.reaf.sdk.gcp.support.CookieSyncer;
import com.alvorix.reaf.sdk.gcp.support.GcpErrorReporter;
import com.alvorix.reaf.sdk.gcp.support.GcpPreferences;
import com.alvorix.reaf.sdk.net.PostCallback;
import com.alvorix.reaf.sdk.net.ResponseParser;

/**
 * ユーザ登録のレスポンス処理
 */
final class NewUserCallback extends PostCallback {

    final Context context;

    final Handler handler;

    NewUserCallback(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public final void onPostCompleted(String responseString) {
        try {
            String[] result = ResponseParser.parse(new String[]{"result", "user"}, responseString);

            if ("success".equals(result[0])) {
                // ユーザ作成成功
                // ユーザIDを保存
                String[] user = ResponseParser.parse(new String[]{"id", "auth_token"}, result[1]);
                String userId = user[0];
                String authToken = user[1];
                GcpPreferences.put(context, "user_id", userId);
                GcpPreferences.put(context, "auth_token", authToken);
                // WebviewとHttpClientのcookie同期
                CookieSyncer.syncCookies(context, LoginManager.httpClient);

                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("user_id", userId);
                bundle.putBoolean("api_success", true);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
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
