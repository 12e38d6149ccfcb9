/*
 * Posts a throwable's stack trace, with a medium id and fixed version, to the "/error" path under
 * the configured web URL.
 */
package com.alvorix.reaf.sdk.gcp.support;

import android.content.Context;

import com.alvorix.reaf.sdk.net.LogUploader;

import java.util.HashMap;
import java.util.Map;

public final class GcpErrorReporter {

  /**
   * Every failure here is swallowed, so reporting never throws.
   */
  public static void report(Context context, Throwable t) {
    try {
      String webUrl = GcpEndpoints.getWebUrl(context);
      String url = webUrl + "/error";
      Map<String, String> params = new HashMap<>();
      params.put("medium_id", GcpEndpoints.getMediumId(context));
      params.put("version", "2.1.0");
      params.put("log", LogUploader.stackTraceToString(t));
      LogUploader.post(params, url);
      // Reached only if the post did not throw.
      t.printStackTrace();
    } catch (Throwable e) {
      // Ignore error at this exception handler
    }
  }
}
