/*
 * Copies one cookie from the HTTP client's cookie jar into the WebView cookie store. It picks the
 * cookie by name and domain, writes it as name=value under the configured URL, and then persists
 * the store. Any failure is caught and sent to GcpErrorReporter.
 */
package com.alvorix.reaf.sdk.gcp.support;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.alvorix.reaf.sdk.core.net.CookieSetting;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.OkHttpClient;

public final class CookieSyncer {

  public static void syncCookies(Context context, OkHttpClient client) {

    try {
      String apiHost = GcpEndpoints.getApiHost(context);
      String webHost = GcpEndpoints.getWebHost(context);

      int index;
      Object[] params = new Object[2];
      index = 0;
      params[index++] = apiHost;
      params[index++] = webHost;

      // Cookie name / domain / URL to store it for
      CookieSetting cookieSetting = new CookieSetting("gcpid", apiHost,
          webHost);

      // loadForRequest is given null instead of a URL, so which cookies come back depends on the
      // jar implementation.
      List<Cookie> cookieList = client
              .cookieJar()
              .loadForRequest(null);
      for (final Cookie cookie : cookieList) {

        Object[] paramsCookie = new Object[1];
        index = 0;
        paramsCookie[index++] = cookie.domain();

        Object[] paramsCookieSetting = new Object[1];
        index = 0;
        paramsCookieSetting[index++] = cookieSetting.name;

        // The domain test is a substring match against the API host, so a cookie domain that
        // contains that host, such as a subdomain of it, also passes; the name must match exactly.
        if (cookie.domain().contains(cookieSetting.domain) && cookieSetting.name.equals(cookie.name())) {
          final String cookieString = cookie.name() + '=' + cookie.value();

          Object[] arg1 = new Object[1];
          index = 0;
          arg1[index++] = cookieString;

          Object[] arg2 = new Object[1];
          index = 0;
          arg2[index++] = cookie.domain();

          CookieManager.getInstance().setCookie(cookieSetting.url, cookieString);

          // Required for API under 21
          if (Build.VERSION.SDK_INT < 21) {
            // CookieSyncManager.getInstance throws unless createInstance ran earlier; that failure
            // is caught and reported below.
            CookieSyncManager.getInstance().sync();
          } else {
            CookieManager.getInstance().flush();
          }
        }
      }
    } catch (Throwable t) {
      GcpErrorReporter.report(context, t);
    }

  }

}
