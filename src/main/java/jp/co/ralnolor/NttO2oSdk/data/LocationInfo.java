package jp.co.ralnolor.NttO2oSdk.data;

/**
 * 店舗の位置情報。
 */
public class LocationInfo {
	public double latitude;
	public double longitude;
}
