// Stands in for the Facebook SDK's AccessToken (not served). Plain stand-in: nobody is signed in, so there is
// never a current token.
package com.facebook;

public final class AccessToken {

    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
