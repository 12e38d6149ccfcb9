package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.location.LocationManager;

class SdkUtil {
	/**
	 * 位置情報（GPSまたはネットワーク）が有効かを返します。
	 */
	static boolean isLocationEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}
}
