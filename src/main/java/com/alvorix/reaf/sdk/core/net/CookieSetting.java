/*
 * Which cookie to copy from the HTTP client to the WebView: its name, the domain it must come
 * from and the URL it is set for.
 */
package com.alvorix.reaf.sdk.core.net;

public final class CookieSetting {

  public final String name;
  public final String domain;
  public final String url;

  public CookieSetting(String name, String domain, String url) {
    this.name = name;
    this.domain = domain;
    this.url = url;
  }
}
