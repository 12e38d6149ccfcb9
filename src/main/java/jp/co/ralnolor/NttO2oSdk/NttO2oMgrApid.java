package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;
import jp.co.ralnolor.NttO2oSdk.data.LocationInfo;

/**
 * 店舗アクセスポイント情報の取得を行います。
 */
public class NttO2oMgrApid {

	/**
	 * 店舗データをサーバから取得し、端末のDBへ同期します。
	 */
	public static void getApidListFromNetwork(Context context, NetworkDataListner listener) {
		NetworkDataManager.getInstance(context).updateShopData(listener);
	}

	/**
	 * 店舗IDから店舗の位置情報を求めます。
	 */
	public static void requestLocation(Context context, String shopId, LocationResultListner listener) {
		new ShopDataManager(context).startLocationLookup("ShopId", shopId, listener);
	}

	/**
	 * 店舗IDから店舗の位置情報を求めます。
	 */
	public static void getLocationInfo(Context context, String shopId, LocationResultListner listener) {
		requestLocation(context, shopId, listener);
	}

	public interface NetworkDataListner {
		void OnStart();

		void OnSuccess(ApidInfo[] apidInfo);

		void OnFailure(Throwable e);
	}

	public interface LocationResultListner {
		void OnSuccess(LocationInfo[] locationInfo);

		void OnFailure(Throwable e);
	}

	public interface DBResultListner {
		void OnSuccess(ApidInfo[] apidInfo);

		void OnFailure(Throwable e);
	}
}
