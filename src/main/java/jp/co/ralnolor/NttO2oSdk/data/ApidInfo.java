package jp.co.ralnolor.NttO2oSdk.data;

/**
 * 店舗のアクセスポイント情報（apid_table の1行）。
 */
public class ApidInfo {
	public int ID;
	public String NTTShopID;
	public double Latitude;
	public double Longitude;
	public String SSID;
	public int WifiSec;
	public String WifiPass;
	public String BSSID;
	public int Priority;
}
