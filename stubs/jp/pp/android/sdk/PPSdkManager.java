// Stands in for the jp.pp.android push/profile SDK's PPSdkManager (not served). Plain stand-in: the device's
// UUID is made once and kept in SharedPreferences; no profile server is asked, so a profile request is
// answered on the main thread with a profile that holds no locations.
package jp.pp.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import jp.pp.android.sdk.entity.UserProfile;
import jp.pp.android.sdk.listener.ObtainUserProfileCallback;

public final class PPSdkManager {

    private PPSdkManager() {
    }

    public static synchronized String getUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pp_sdk", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public static void obtainUserProfile(Context context, String userId, final ObtainUserProfileCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onObtainUserProfile(new UserProfile(), 0);
            }
        });
    }
}
