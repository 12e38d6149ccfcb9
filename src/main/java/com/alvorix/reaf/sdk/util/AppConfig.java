/*
 * The SDK's own settings: the medium id from the manifest meta-data, the Reaf server's base URL
 * (api and web pages share it), the GCP server's base URL when it is not one of the hosts chosen
 * by GCPEnvironment, and what the notifications show. A base URL is read from the system property
 * ("reaf.base_url", "gcp.base_url") before the manifest meta-data ("ReafBaseUrl", "GCPBaseUrl").
 */
package com.alvorix.reaf.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

public final class AppConfig {

    private static Bundle metaData(Context context) throws PackageManager.NameNotFoundException {
        Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData;
        return metaData != null ? metaData : new Bundle();
    }

    private static String setting(Context context, String property, String metaKey) {
        String value = System.getProperty(property);
        if (value == null) {
            try {
                value = metaData(context).getString(metaKey);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        return value;
    }

    /** The medium id of the manifest's GCPMediumID, or null when it is not set. */
    public static String getMediumId(Context context) {
        try {
            int mediumId = metaData(context).getInt("GCPMediumID", 0);
            return mediumId == 0 ? null : Integer.toString(mediumId);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getEnvironment(Context context) {
        return "sandbox";
    }

    public static String getApiBaseUrl(Context context) {
        return setting(context, "reaf.base_url", "ReafBaseUrl");
    }

    public static String getWebBaseUrl(Context context) {
        return setting(context, "reaf.base_url", "ReafBaseUrl");
    }

    /** The GCP server's base URL, or null to use the hosts of GCPEnvironment. */
    public static String getGcpBaseUrl(Context context) {
        return setting(context, "gcp.base_url", "GCPBaseUrl");
    }

    /** The activity the app starts with. */
    public static Class<?> getTopActivityClass(Context context) throws ClassNotFoundException {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Class.forName(launch.getComponent().getClassName());
    }

    public static int getNotificationIconId(Context context) {
        int icon = context.getApplicationInfo().icon;
        return icon != 0 ? icon : android.R.drawable.sym_def_app_icon;
    }

    public static Bitmap getLargeIconBitmap(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), getNotificationIconId(context));
    }

    public static int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000L);
    }
}
