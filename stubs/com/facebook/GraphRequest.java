// Stands in for the Facebook SDK's GraphRequest (not served). Plain stand-in: nothing is sent; executeAsync
// hands the callback a GraphResponse with a FacebookRequestError on the main thread, as the SDK answers a
// request it could not make.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(new GraphResponse(new FacebookRequestError("Facebook is not available")));
                }
            }
        });
    }
}
