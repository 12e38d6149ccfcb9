/*
 * Check-in history screen that loads a server page into the inherited WebView, POSTing parameters
 * when online or showing a bundled error page otherwise. Page scripts call the nested interface to
 * open the app top, reload history, go to the shop list or store a fingerprint. The nested client
 * shows the pending check-in dialog when a page finishes.
 */
package com.alvorix.reaf.sdk.gcp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alvorix.reaf.sdk.util.AppConfig;
import com.alvorix.reaf.sdk.util.ErrorReporter;
import com.alvorix.reaf.sdk.gcp.AbstractGCPJavascriptInterface;
import com.alvorix.reaf.sdk.gcp.GCPLib;
import com.alvorix.reaf.sdk.view.CheckinHistoryActivity;
import com.alvorix.reaf.sdk.view.WebViewClientLinkSet;

public class GCPCheckinHistoryActivity extends CheckinHistoryActivity {

  protected static String pointLabel = "得点";
  protected static String unitLabel = "点";
  protected static String gainPointLabel = "得点";

  static {
    // Runs once at class initialization, after the label fields above are set, and overwrites the
    // parent's shared static labels; later changes to the label fields do not reach them.
    CheckinHistoryActivity.GAIN_POINT = "得点";
    CheckinHistoryActivity.POINT = pointLabel;
    CheckinHistoryActivity.UNIT = unitLabel;
  }

  @Override
  @SuppressLint({"SetJavaScriptEnabled"})
  public void loadWebView() {
    try {

      webview.setWebViewClient(new CheckinHistoryWebViewClient(this));

      webview.getSettings().setJavaScriptEnabled(true);

      // Registered before the page load, because WebView exposes an added interface only to pages
      // loaded afterwards.
      webview.addJavascriptInterface(new GCPJavaScriptInterface(this),
          "GMOCheckin");

      ConnectivityManager cm =
          (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      // When no ConnectivityManager is available, nothing is loaded.
      if (cm != null) {
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
          // Posts the request parameters with medium_header=1 appended, so a=b becomes
          // a=b&medium_header=1.
          webview.postUrl(getUrl(this), (getParams(this) + "&medium_header=1").getBytes());
        } else {
          webview.loadUrl("file:///android_asset/gmocheckin/error.html");
        }
      }
    } catch (Throwable t) {
      ErrorReporter.reportError(this, t);
    }
  }

  public class CheckinHistoryWebViewClient extends WebViewClientLinkSet {

    public CheckinHistoryWebViewClient(Context context) {
      super(context);
    }

    @Override
    public void onPageFinished(WebView view, String url) {

      try {
        super.onPageFinished(view, url);

        // checkinFlag is cleared after every finished page, so the dialog appears at most once
        // each time the flag is set.
        if (GCPCheckinHistoryActivity.this.checkinFlag) {
          GCPCheckinHistoryActivity.this.showDialog();
        }
        GCPCheckinHistoryActivity.this.checkinFlag = false;
      } catch (Throwable t) {
        ErrorReporter.reportError(this.context, t);
      }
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
        GCPCheckinHistoryActivity.this.startActivity(intent);
      } catch (Throwable t) {
        ErrorReporter.reportError(GCPCheckinHistoryActivity.this, t);
      }
    }

    @Override
    @JavascriptInterface
    public void moveToCheckinHistory() {
      final String params = GCPLib.getCheckinHistoryParams(this.context);
      final String url = GCPLib.getCheckinHistoryUrl(GCPCheckinHistoryActivity.this);
      // Interface methods run on a WebView background thread and WebView calls must run on the UI
      // thread, so params and url are computed here and only the POST is posted.
      GCPCheckinHistoryActivity.this.webview.post(new Runnable() {
        @Override
        public void run() {
          try {

            GCPCheckinHistoryActivity.this.webview.postUrl(url, params.getBytes());
          } catch (Throwable t) {
            ErrorReporter.reportError(GCPJavaScriptInterface.this.context, t);
          }
        }
      });
    }

    @Override
    @JavascriptInterface
    public void wifiReconnect() {

    }

    @Override
    @JavascriptInterface
    public void setFpid(String fingerPrint) {

      try {
        // Each call overwrites the activity's fingerPrint, so the last value sent by the page
        // wins.
        GCPCheckinHistoryActivity.this.fingerPrint = fingerPrint;
      } catch (Throwable t) {
        ErrorReporter.reportError(this.context, t);
      }
    }

    @Override
    @JavascriptInterface
    public void moveToShopList() {
      // Loads the shop list with a plain GET, unlike the history reload above, which POSTs
      // parameters.
      final String url = GCPLib.getShopListUrl(this.context);

      GCPCheckinHistoryActivity.this.webview.post(new Runnable() {
        @Override
        public void run() {
          try {

            GCPCheckinHistoryActivity.this.webview.loadUrl(url);
          } catch (Throwable t) {
            ErrorReporter.reportError(GCPJavaScriptInterface.this.context, t);
          }
        }
      });
    }
  }

}
