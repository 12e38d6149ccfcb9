// Stands in for Google Cloud Messaging's GoogleCloudMessaging (Play services, not served). Plain stand-in:
// register() contacts no server and hands back this process's local token (the one FirebaseInstanceId gives).
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        return FirebaseInstanceId.getInstance().getToken();
    }
}
