// Stands in for Firebase Cloud Messaging's FirebaseMessagingService (not served). Plain stand-in: a Service
// that nothing delivers to; a subclass's onMessageReceived can be called with a RemoteMessage built from a Bundle.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
