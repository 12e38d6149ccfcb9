/*
 * Full-screen WebView activity showing the shop list page. onCreate puts a WebView inside a
 * LinearLayout, and each onResume picks the URL to load. It loads a timer "url" extra when the
 * "timer" flag is true and that URL has the web base URL's scheme, host and port. Otherwise
 * buildUrl adds medium id, hashed user id and last known location to base/shops. loadWebView sets
 * the link client, enables JavaScript, registers the bridge, and shows a bundled error page when
 * no network is connected.
 */
package com.alvorix.reaf.sdk.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.alvorix.reaf.sdk.net.SaltedHasher;
import com.alvorix.reaf.sdk.util.AppConfig;
import com.alvorix.reaf.sdk.util.ErrorReporter;
import com.alvorix.reaf.sdk.util.LocationUtil;
import com.alvorix.reaf.sdk.util.Prefs;

@SuppressLint("SetJavaScriptEnabled")
public class ShopListActivity extends Activity {

    protected LinearLayout ll;
    public WebView webview;

    /**
     * Called from every onResume, so the client and bridge are set again each time the activity
     * returns.
     */
    public void loadWebView(String url) {
        try {
            webview.setWebViewClient(new WebViewClientLinkSet(this));
            webview.getSettings().setJavaScriptEnabled(true);
            webview.addJavascriptInterface(new ShopListActivity$GMOCheckinJavaScriptInterface(this, this), "GMOCheckin");
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // With a null ConnectivityManager nothing is loaded and the WebView stays as it was.
            if (manager != null) {
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                // Only the CONNECTED state loads the page; CONNECTING or no active network shows
                // the bundled error page.
                if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    webview.loadUrl(url);
                } else {
                    // 標準エラー表示
                    webview.loadUrl("file:///android_asset/gmocheckin/error.html");
                }
            }
        } catch (Throwable t) {
            ErrorReporter.reportError(this, t);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // The layout and WebView are created once here. onResume only loads URLs into them,
            // and if creation throws, webview stays null and loadWebView's catch reports it.
            ll = new LinearLayout(this);
            webview = new WebView(this);
            setContentView(ll);
            ll.addView(webview);
        } catch (Throwable t) {
            ErrorReporter.reportError(this, t);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            Intent intent = getIntent();
            // getIntent keeps returning the launching Intent, so a timer URL is reloaded on every
            // resume. Without the "timer" flag the url extra is ignored.
            String timerUrl = intent.getBooleanExtra("timer", false) ? intent.getStringExtra("url") : null;
            if (timerUrl != null && isWebBaseUrl(this, timerUrl)) {
                ShopListActivity.this.loadWebView(timerUrl);
            } else {
                // l stays null unless all three location features exist. buildUrl adds lat/lon
                // only when a location comes back.
                LocationManager l = null;
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)
                        && getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
                        && getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)) {
                    l = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                }
                ShopListActivity.this.loadWebView(buildUrl(this, LocationUtil.getBestLastKnownLocation(l, getApplicationContext())));
            }
        } catch (Throwable t) {
            ErrorReporter.reportError(this, t);
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
        } catch (Throwable t) {
            ErrorReporter.reportError(this, t);
        }
    }

    /**
     * Path and query are not compared. Ports are compared as given, so an explicit :443 (443) does
     * not match a base with no port (-1).
     */
    private static boolean isWebBaseUrl(Context context, String url) {
        Uri base = Uri.parse(AppConfig.getWebBaseUrl(context));
        Uri target = Uri.parse(url);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    /**
     * Same "?"/"&" handling and parameter order as ReafTrigger.getTopUrl, but for /shops. Example:
     * medium id 3 and a stored user give base/shops?medium_id=3&hashed_cuid=<hash>. Returns null
     * if the base URL lookup throws.
     */
    private static String buildUrl(Context context, Location location) {
        String url = null;
        try {
            String base_url = AppConfig.getWebBaseUrl(context);
            url = base_url + "/shops";

            String media_id = AppConfig.getMediumId(context);
            String user_id = Prefs.getString(context, "user_id");

            boolean first = true;

            if (media_id != null) {
                url += "?"; first = false;
                url += "medium_id=" + media_id;
            }

            if (user_id != null) {
                // Same salt literal as ReafTrigger.getHashedCuid.
                String hashed_cuid = SaltedHasher.hash(user_id, "YOUR_HASHED_CUID_SALT");
                if (first) {
                    url += "?";
                    first = false;
                } else {
                    url += "&";
                }
                url += "hashed_cuid=" + hashed_cuid;
            }

            if (location != null) {
                if (first) {
                    // first is not updated because lat and lon are the last parameters.
                    url += "?";
                } else {
                    url += "&";
                }
                url += "lat=" + Double.toString(location.getLatitude());
                url += "&lon=" + Double.toString(location.getLongitude());
            }

        } catch (Throwable t) {
            ErrorReporter.reportError(context, t);
        }
        return url;
    }

    /**
     * buildUrl catches its own errors and may return null. Only failures in the feature checks or
     * the location lookup reach this catch and return "".
     */
    public static String getUrl(Context context) {
        try {
            LocationManager l = null;
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)
                    && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
                    && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)) {
                l = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }
            return buildUrl(context, LocationUtil.getBestLastKnownLocation(l, context));
        } catch (Throwable t) {
            ErrorReporter.reportError(context, t);
        }
        return "";
    }

}
