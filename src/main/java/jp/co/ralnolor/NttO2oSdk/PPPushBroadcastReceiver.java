/*
 * Receives push events from the PPSdkManager library and adds them to the location log.
 * CONTENT_PUSH marks a notification arriving ("1" in the fifth argument), CONTENT_CLICK marks one
 * being opened ("1" in the sixth), and any other action is ignored. Catching NoClassDefFoundError
 * lets the receiver run in apps built without that library.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.pp.android.sdk.PPSdkManager;

public class PPPushBroadcastReceiver extends BroadcastReceiver {

	// 通知発生
	public static final String CONTENT_PUSH = "jp.pp.action.CONTENT_PUSH";
	// 通知開封
	public static final String CONTENT_CLICK = "jp.pp.action.CONTENT_CLICK";

	private static String logTag = "PPPushBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		Logger.debug("","PPPushBroadcastReceiver:onReceive");
		if(intent == null){
			return;
		}
		try {

			String action = intent.getAction();
			String contentId = intent.getStringExtra("content_id");
			String uuid = PPSdkManager.getUUID(context);
			String message = intent.getStringExtra("title");
			Logger.debug("","PPPushBroadcastReceiver:"+action+","+contentId+","+message);

			String pp1 = "";
			String app1 = "";
			// The action is checked for null before equals, so an intent without an action ends at
			// the silent return.
			if (action != null && action.equals(CONTENT_PUSH)) {
				pp1 = "1";//通知発生
				Logger.debug(logTag, "通知発生："+contentId);
			}
			else if (action != null && action.equals(CONTENT_CLICK)) {
				app1 = "1";//通知開封
				Logger.debug(logTag, "通知開封："+contentId);
			}
			else {
				//不明な場合
				return;
			}


			// 位置情報ログにログ追加
			NttO2oKpi.addLocationLog(context, "PP1", uuid, contentId, pp1,app1, null, null, null, null, null, null, message);
			


		} catch (NoClassDefFoundError e) {
			// Profile Passport SDK がない場合もあるのでエラーは無視
			Logger.verbose("", "Profile Passport SDK not found");
		}
	}
}
