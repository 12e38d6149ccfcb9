/*
 * Shop list screen that loads the given URL into the inherited WebView when online, or a bundled
 * error page otherwise. Page scripts use the nested interface to open the app top, the check-in
 * history or the shop list, or the system location or Bluetooth settings.
 */
package com.alvorix.reaf.sdk.gcp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.alvorix.reaf.sdk.util.AppConfig;
import com.alvorix.reaf.sdk.util.ErrorReporter;
import com.alvorix.reaf.sdk.gcp.AbstractGCPJavascriptInterface;
import com.alvorix.reaf.sdk.gcp.GCPLib;
import com.alvorix.reaf.sdk.gcp.GCPWebViewClient;
import com.alvorix.reaf.sdk.gcp.support.GcpErrorReporter;
import com.alvorix.reaf.sdk.view.ShopListActivity;

public class GCPShopListActivity extends ShopListActivity {

  @Override
  @SuppressLint({"SetJavaScriptEnabled"})
  public void loadWebView(String url) {
    try {

      webview.setWebViewClient(new GCPWebViewClient(this));

      webview.getSettings().setJavaScriptEnabled(true);

      // Added before loadUrl, because the WebView exposes an interface only to pages loaded after
      // it is registered.
      webview.addJavascriptInterface(new GCPJavaScriptInterface(this), "GMOCheckin");

      ConnectivityManager cm =
          (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      // With no ConnectivityManager, nothing is loaded.
      if (cm != null) {
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
          webview.loadUrl(url);
        } else {
          webview.loadUrl("file:///android_asset/gmocheckin/error.html");
        }
      }
    } catch (Throwable t) {
      ErrorReporter.reportError(this, t);
    }
  }

  public class GCPJavaScriptInterface extends AbstractGCPJavascriptInterface {

    public GCPJavaScriptInterface(Context context) {
      super(context);
    }

    @Override
    @JavascriptInterface
    public void moveToAppTop() {
      try {
        Intent intent = new Intent(this.context, AppConfig.getTopActivityClass(this.context));
        GCPShopListActivity.this.startActivity(intent);
      } catch (Throwable t) {
        ErrorReporter.reportError(this.context, t);
      }
    }

    @Override
    @JavascriptInterface
    public void moveToCheckinHistory() {
      final String params = GCPLib.getCheckinHistoryParams(this.context);
      final String url = GCPLib.getCheckinHistoryUrl(this.context);
      // Posted because WebView calls must run on the UI thread, while interface methods are called
      // on a WebView background thread.
      GCPShopListActivity.this.webview.post(new Runnable() {
        @Override
        public void run() {
          try {
            GCPShopListActivity.this.webview
                .postUrl(url, params.getBytes());
          } catch (Throwable t) {
            ErrorReporter.reportError(GCPJavaScriptInterface.this.context, t);
          }
        }
      });
    }

    @Override
    public void wifiReconnect() {

    }

    @Override
    @JavascriptInterface
    public void moveToConfigOfLocation() {
      try {
        // If no activity handles the settings intent, startActivity throws
        // ActivityNotFoundException, which is reported through GcpErrorReporter rather than
        // ErrorReporter as in the other methods.
        GCPShopListActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
      } catch (Throwable t) {
        GcpErrorReporter.report(this.context, t);
      }
    }

    @Override
    @JavascriptInterface
    public void moveToConfigOfBluetooth() {
      try {
        GCPShopListActivity.this.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
      } catch (Throwable t) {
        GcpErrorReporter.report(this.context, t);
      }
    }

    @Override
    @JavascriptInterface
    public void moveToShopList() {
      final String url = GCPLib.getShopListUrl(this.context);

      // Posted the same way as moveToCheckinHistory, but the shop list is loaded with GET and no
      // parameters.
      GCPShopListActivity.this.webview.post(new Runnable() {
        @Override
        public void run() {
          try {

            GCPShopListActivity.this.webview.loadUrl(url);
          } catch (Throwable t) {
            ErrorReporter.reportError(GCPJavaScriptInterface.this.context, t);
          }
        }
      });
    }
  }
}
