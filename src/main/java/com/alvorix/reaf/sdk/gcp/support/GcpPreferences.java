/*
 * Reads and writes string values under the fixed gcp namespace of SecurePrefs. Failures are
 * reported and swallowed, and get then returns null, so a null result can also mean a failed read.
 */
package com.alvorix.reaf.sdk.gcp.support;

import android.content.Context;

import com.alvorix.reaf.sdk.net.SecurePrefs;

public final class GcpPreferences {

  public static String get(Context context, String key) {

    try {

      return SecurePrefs.getString(context, "gcp", key);
    } catch (Throwable t) {
      GcpErrorReporter.report(context, t);
    }
    return null;
  }

  public static void put(Context context, String key, String value) {

    try {

      SecurePrefs.putString(context, "gcp", key, value);
    } catch (Throwable t) {
      GcpErrorReporter.report(context, t);
    }
  }
}
