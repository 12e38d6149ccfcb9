/*
 * Handles local notification broadcasts that carry extras. On Android 6.0 and later, an intent
 * marked isNotification=false opens ShowDialogActivity when isShowDialog is set and is otherwise
 * dropped. Every other intent goes to MessageDisplayHelper.handleClick.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class LocalNotificationReceiver extends BroadcastReceiver {
	private static String logTag = "LocalNotificationReceiver";

	public static final String NOTIFICATION = "jp.co.ralnolor.NttO2oSdk.LocalNotificationReceiver.NOTIFICATION";

	@Override
	public void onReceive(final Context context, Intent intent) {
		Logger.verbose(logTag, "onReceive");
		// Intents without extras are ignored entirely.
		if (intent != null && intent.getExtras() != null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Bundle bundle = intent.getExtras();
				// A missing isNotification counts as true, so such intents reach handleClick; a
				// missing isShowDialog counts as false.
				boolean isNotification = bundle.getBoolean("isNotification", true);
				boolean isShowDialog = bundle.getBoolean("isShowDialog", false);
				// 通知が出ない場合のみ
				if(!isNotification){
					if(isShowDialog){
						try {
							Intent intentDialog = new Intent();
							intentDialog.setClass(context, ShowDialogActivity.class);
							intentDialog.putExtras(intent);
							// NEW_TASK is needed to start an activity from a receiver context;
							// NO_HISTORY keeps the dialog off the back stack.
							intentDialog.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intentDialog);
						} catch(ActivityNotFoundException e){
							// ignored
						}
					}
					return;
				}
			}
			// Below Android 6.0 the flags are not checked at all; a missing "id" extra is read as
			// 0.
			MessageDisplayHelper.getInstance().handleClick(context, intent.getExtras(), intent.getExtras().getInt("id"));
		}
	}
}
