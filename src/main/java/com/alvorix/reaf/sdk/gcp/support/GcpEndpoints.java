/*
 * Resolves the medium and service ids, the environment, and the API and web hosts and URLs. Values
 * come from manifest metadata, with fallbacks to AppConfig. A base URL from AppConfig overrides
 * the rest and gives both hosts its host; otherwise the environment picks the production, develop
 * or sandbox hosts. Each method catches failures, reports them and falls back to a default.
 */
package com.alvorix.reaf.sdk.gcp.support;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.alvorix.reaf.sdk.util.AppConfig;
import com.alvorix.reaf.sdk.util.ErrorReporter;

public final class GcpEndpoints {

  public static String getMediumId(Context context) {
    int mediumId = 1;

    try {
      Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
          PackageManager.GET_META_DATA).metaData;
      // A missing key or missing metadata yields 0, which counts as unset and defers to AppConfig.
      // If getApplicationInfo throws, mediumId is still 1 and "1" is returned.
      mediumId = metaData != null ? metaData.getInt("GCPMediumID", 0) : 0;
      if (mediumId == 0) {
        // Not set in the manifest
        return AppConfig.getMediumId(context);
      }
    } catch (Throwable t) {
      // Reported through ErrorReporter because GcpErrorReporter.report itself calls getMediumId,
      // so using it here would re-enter this method.
      ErrorReporter.reportError(context, t);
    }

    return Integer.toString(mediumId);
  }

  public static String getServiceId(Context context) {
    int serviceId = 0;

    try {
      Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
          PackageManager.GET_META_DATA).metaData;
      // Missing metadata or a missing key gives 1, but a thrown lookup leaves the initial 0, so a
      // failure returns "0".
      serviceId = metaData != null ? metaData.getInt("GCPServiceID", 1) : 1;
    } catch (Throwable t) {
      ErrorReporter.reportError(context, t);
    }

    return Integer.toString(serviceId);
  }

  public static String getApiUrl(Context context) {
    try {
      String baseUrl = AppConfig.getGcpBaseUrl(context);
      return (baseUrl != null ? baseUrl : "https://" + getApiHost(context)) + '/' + "v1";
    } catch (Throwable t) {
      GcpErrorReporter.report(context, t);
    }
    // Fallback
    return "https://" + "api-sandbox.rewards.example" + '/' + "v1";
  }

  public static String getWebUrl(Context context) {
    try {
      String baseUrl = AppConfig.getGcpBaseUrl(context);
      // Unlike getApiUrl, the base URL is returned as is, with no /v1 suffix.
      return baseUrl != null ? baseUrl : "https://" + getWebHost(context);
    } catch (Throwable t) {
      GcpErrorReporter.report(context, t);
    }
    // Fallback
    return "https://" + "sandbox.rewards.example";
  }

  public static String getApiHost(Context context) {
    try {
      if (AppConfig.getGcpBaseUrl(context) != null) {
        return Uri.parse(AppConfig.getGcpBaseUrl(context)).getHost();
      }
      // A null environment makes this String switch throw NullPointerException, which lands in the
      // catch and yields the sandbox host.
      switch (getEnvironment(context)) {
        case "production":
          return "api.rewards.example";
        case "develop":
          return "api-develop.rewards.example";
        case "sandbox":
          // Fall through
        default:
          return "api-sandbox.rewards.example";
      }
    } catch (Throwable t) {
      GcpErrorReporter.report(context, t);
    }

    // Fallback
    return "api-sandbox.rewards.example";
  }

  public static String getWebHost(Context context) {
    try {
      if (AppConfig.getGcpBaseUrl(context) != null) {
        return Uri.parse(AppConfig.getGcpBaseUrl(context)).getHost();
      }
      switch (getEnvironment(context)) {
        case "production":
          return "www.rewards.example";
        case "develop":
          return "develop.rewards.example";
        case "sandbox":
          // Fall through
        default:
          return "sandbox.rewards.example";
      }
    } catch (Throwable t) {
      GcpErrorReporter.report(context, t);
    }

    return "sandbox.rewards.example";
  }

  private static String getEnvironment(Context context) {
    String environment = "sandbox";
    try {
      Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
          PackageManager.GET_META_DATA).metaData;
      // A missing key leaves null and defers to AppConfig. If getApplicationInfo throws, the
      // initial sandbox value is returned.
      environment = metaData != null ? metaData.getString("GCPEnvironment") : null;
      if (environment == null) {
        // Not set in the manifest
        return AppConfig.getEnvironment(context);
      }
    } catch (Throwable t) {
      GcpErrorReporter.report(context, t);
    }

    return environment;
  }
}
