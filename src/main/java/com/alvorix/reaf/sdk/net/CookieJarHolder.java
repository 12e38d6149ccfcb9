/*
 * The cookie jar the GCP HTTP client shares across logins.
 */
package com.alvorix.reaf.sdk.net;

import okhttp3.CookieJar;

public final class CookieJarHolder {

    public static CookieJar cookieJar;
}
