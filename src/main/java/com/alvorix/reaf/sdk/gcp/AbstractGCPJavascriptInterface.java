package com.alvorix.reaf.sdk.gcp;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.alvorix.reaf.sdk.gcp.login.LoginManager;
import com.alvorix.reaf.sdk.view.AbstractGMOCheckinJavascriptInterface;

/**
 * GCPのWebViewでJavascriptに公開するメソッド
 */
public abstract class AbstractGCPJavascriptInterface extends AbstractGMOCheckinJavascriptInterface {

    public AbstractGCPJavascriptInterface(Context context) {
        super(context);
    }

    @JavascriptInterface
    public boolean runApiLogin() {
        return LoginManager.login(context);
    }
}
