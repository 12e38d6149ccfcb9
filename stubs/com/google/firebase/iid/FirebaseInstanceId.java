// Stands in for Firebase's FirebaseInstanceId (not served). Plain stand-in: no server is asked; the token is
// made once in this process (a random UUID) and is the same one GoogleCloudMessaging.register hands back.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
