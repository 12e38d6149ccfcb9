package com.alvorix.reaf.sdk.gcp;

import android.content.Context;

import com.alvorix.reaf.sdk.gcp.login.LoginManager;
import com.alvorix.reaf.sdk.gcp.support.GcpEndpoints;
import com.alvorix.reaf.sdk.gcp.view.GCPCheckinHistoryActivity;
import com.alvorix.reaf.sdk.gcp.view.GCPShopListActivity;
import com.alvorix.reaf.sdk.view.ReafTrigger;

public class GCPLib extends ReafTrigger {

    public static String getGCITopUrl(Context context) {
        return ReafTrigger.getTopUrl(context);
    }

    public static String getGCITopUrlWithoutParams(Context context) {
        return ReafTrigger.getTopUrlWithoutParams(context);
    }

    public static String getGCPTopUrl(Context context) {
        return GcpEndpoints.getWebUrl(context) + "/top";
    }

    public static String getGiftCodeUrl(Context context) {
        return GcpEndpoints.getWebUrl(context) + "/giftcodes";
    }

    public static String getHeaderUrl(Context context) {
        return GcpEndpoints.getWebUrl(context) + "/header";
    }

    public static String getShopListUrl(Context context) {
        return GCPShopListActivity.getUrl(context);
    }

    public static String getCheckinHistoryUrl(Context context) {
        return GCPCheckinHistoryActivity.getUrl(context);
    }

    public static void syncLogin(Context context) {
        LoginManager.login(context);
    }

    public static void asyncLogin(Context context, GCPHandler handler) {
        LoginManager.loginAsync(context, handler);
    }
}
