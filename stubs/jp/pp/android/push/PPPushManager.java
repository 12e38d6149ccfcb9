// Stands in for the jp.pp.android SDK's PPPushManager (not served). Plain stand-in: the user's preset values
// (targeting attributes) are kept in SharedPreferences; nothing is sent to a push server.
package jp.pp.android.push;

import android.content.Context;

public final class PPPushManager {

    private PPPushManager() {
    }

    public static void setUserPresetValue(Context context, String presetId, String value) {
        context.getSharedPreferences("pp_push_presets", Context.MODE_PRIVATE).edit().putString(presetId, value).apply();
    }
}
