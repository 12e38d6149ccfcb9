/*
 * The WebViewClient of the SDK's screens; it keeps the screen's context.
 */
package com.alvorix.reaf.sdk.net;

import android.content.Context;
import android.webkit.WebViewClient;

public class BaseWebViewClient extends WebViewClient {

    protected Context context;

    public BaseWebViewClient(Context context) {
        this.context = context;
    }
}
