package com.alvorix.reaf.sdk.gcp;

import android.os.Handler;
import android.os.Message;

public abstract class GCPHandler extends Handler {

    @Override
    public void handleMessage(Message message) {
        try {
            if (message.getData().getBoolean("api_success")) {
                onInitCompleted(message.getData().getString("user_id"));
            } else {
                onInitFailed();
            }
        } catch (Throwable e) {
            // no-op
        }
    }

    /**
     * 初期化成功時
     *
     * @param userId GcpユーザID
     */
    public abstract void onInitCompleted(String userId);

    /**
     * 初期化失敗(400, それ以外)
     */
    public abstract void onInitFailed();

}
