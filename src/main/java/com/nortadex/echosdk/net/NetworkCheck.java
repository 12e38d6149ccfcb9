/*
 * Reports whether the device has a Wi-Fi or mobile data connection that is both available and
 * connected. It asks ConnectivityManager about each network type in turn.
 */
package com.nortadex.echosdk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkCheck {
	
    private static boolean isWifiConnected (Context context) {
            final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without the connectivity service there is nothing to query, so the answer is false.
            if (cm == null) return false;
            try {
                final NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // A device without this network type can return null here. The resulting exception
                // is caught and reported as false.
                if ( ni.isAvailable() && ni.isConnected()) return true;
            } catch (Exception e) {
            }
            return false;
    }

    private static boolean isMobileConnected (Context context) {
        final ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        try {
            final NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if ( ni.isAvailable() && ni.isConnected()) return true;
        } catch (Exception e) {
        }
        return false;
    }
	
	public static boolean isAvailable (Context context) {
    	// The check short-circuits: the mobile check runs only when Wi-Fi is not connected.
    	boolean state = (isWifiConnected(context) || isMobileConnected(context));
		return state;
    }
	
}
