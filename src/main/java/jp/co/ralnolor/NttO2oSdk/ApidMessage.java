package jp.co.ralnolor.NttO2oSdk;

import org.json.JSONObject;

/**
 * 店舗から届く接続メッセージ。
 */
class ApidMessage {
	final JSONObject json;
	final int shopId;
	int id;
	int type;
	String text;
	String url;
	int isWebView;
	String tag;
	int delay;

	ApidMessage(JSONObject json, int shopId) {
		this.json = json;
		this.shopId = shopId;
		id = json.optInt("ID");
		type = json.optInt("MsgType");
		text = json.optString("MsgText", null);
		url = json.optString("MsgUrl", null);
		isWebView = json.optInt("isWebView");
		tag = json.optString("messageTag", null);
		delay = json.optInt("DelayTime");
	}
}
