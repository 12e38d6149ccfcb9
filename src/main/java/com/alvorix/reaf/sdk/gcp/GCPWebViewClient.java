package com.alvorix.reaf.sdk.gcp;

import android.content.Context;

import com.alvorix.reaf.sdk.net.BaseWebViewClient;

/**
 * WebViewClient
 */
public class GCPWebViewClient extends BaseWebViewClient {

    public GCPWebViewClient(Context context) {
        super(context);
    }

}
