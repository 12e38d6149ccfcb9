/*
 * Shows a message held in a Bundle (keys such as ID, MsgText, MsgUrl, isWebView) and opens its
 * URL. showDialog first posts a status-bar notification and then builds a yes/no popup from the
 * app's ntto2o_popup layout. On Android M and later it does not show that popup and instead
 * broadcasts the bundle to LocalNotificationReceiver. On older versions it shows the popup as a
 * system alert window. The yes button and the notification tap both send the intent that
 * createIntent builds. handleClick is the open step: it logs a KPI event, starts the intent from
 * buildOpenIntent, and then dismisses the dialog or cancels the notification.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

class MessageDisplayHelper {

	final static String logTag = "AlertDialogOnSystem";
	private static MessageDisplayHelper instance = null;
	private static Class<?> receiverClass;
	private Dialog dialog = null;
	
	/**
	 * Builds the explicit broadcast to LocalNotificationReceiver that the notification, the yes
	 * button and the M+ dialog path all use. It writes "id" and "isNotification" into the caller's
	 * bundle, so that bundle is changed. The message ID as the data Uri makes intents for
	 * different messages unequal, so the PendingIntents for messages 5 and 6 stay separate and do
	 * not overwrite each other's extras.
	 */
	static Intent createIntent(Context context, Bundle bundle, int layoutId, boolean isNotification) {
		// LocalNotificationReceiver宛てのIntent
		Intent dialogIntent = new Intent();
		dialogIntent.setClass(context, LocalNotificationReceiver.class);
		dialogIntent.setAction("jp.co.ralnolor.NttO2oSdk.LocalNotificationReceiver.NOTIFICATION");
		bundle.putInt("id", layoutId);
		bundle.putBoolean("isNotification", isNotification);
		dialogIntent.putExtras(bundle);
		// メッセージIDをデータUriに設定
		dialogIntent.setData(Uri.parse(String.valueOf(bundle.getInt("ID"))));
		return dialogIntent;
	}

	/**
	 * Lazily creates the shared instance, whose dialog field lets later calls dismiss the popup
	 * currently showing.
	 */
	static MessageDisplayHelper getInstance() {
		if (instance == null) {
			instance = new MessageDisplayHelper();
		}
		return instance;
	}

	static void setTargetClass(final Context context,final Class<?> cls) {
		AppPrefs.setTargetClass(context,cls);
	}

	/**
	 * Sends the yes-button broadcast with isNotification true; the int argument is stored as the
	 * "id" extra, and the shown callers pass the popup layout id.
	 */
	static void sendMessageBroadcast(Context context, Bundle bundle, int iconResId) 
	{
		context.sendBroadcast(createIntent(context, bundle, iconResId, true));
	}
	// dialog
	void showDialog(final Context context, final Bundle bundle) {
		
		// Only one popup is kept: one that is still showing is dismissed before the field is
		// replaced.
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
		
		// Views are looked up by resource name at runtime, so the host app must supply the
		// ntto2o_popup layout with the views app_name, icon, message, show and finish.
		final int layoutId = context.getResources().getIdentifier(
				"ntto2o_popup", "layout", context.getPackageName());

		// Notification StatusBar
		showNotification(context, bundle, layoutId);
		
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layoutId);
		// タイトル
		{
			int asId = context.getResources().getIdentifier("app_name", "id",
					context.getPackageName());
			TextView appText = (TextView) dialog.findViewById(asId);
			String title = context.getString(context.getResources()
					.getIdentifier("ntto2o_popup_title", "string",
							context.getPackageName()));

			// An empty ntto2o_popup_title string falls back to the application's label.
			if (HttpUtil.isEmpty(title)) {
				title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
			}
			appText.setText(title);
		}
		// アプリのアイコン
		{
			int iconId = context.getResources().getIdentifier("icon", "id",
					context.getPackageName());
			ImageView imageView = (ImageView) dialog.findViewById(iconId);
			int popupIconId = context.getResources().getIdentifier(
					"ntto2o_popup_icon", "drawable", context.getPackageName());
			// getIdentifier returns 0 when no ntto2o_popup_icon drawable exists, and the app's own
			// icon is used instead.
			if (popupIconId == 0) {
				PackageManager pMgr = context.getPackageManager();
				try {
					imageView.setImageDrawable(pMgr.getApplicationIcon(
							context.getPackageName()));
				} catch (PackageManager.NameNotFoundException e) {
					Logger.error(logTag, e);
				}
			} else {
				imageView.setImageResource(popupIconId);
			}
		}
		
		// テキスト設定
		{
			int messageId = context.getResources().getIdentifier("message",
					"id", context.getPackageName());
			TextView messageText = (TextView) dialog.findViewById(messageId);

			messageText.setText(bundle.getString("MsgText"));
		}
		// はいボタン
		{
			final int showId = context.getResources().getIdentifier("show",
					"id", context.getPackageName());
			Button button = (Button) dialog.findViewById(showId);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Yes does not open the URL here; it sends the same broadcast as a
					// notification tap.
					sendMessageBroadcast(context, bundle, layoutId);
					dialog.dismiss();
				}
			});
		}
		// いいえボタン
		{
			final int finishId = context.getResources().getIdentifier(
					"finish", "id", context.getPackageName());
			Button button = (Button) dialog.findViewById(finishId);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					dialog.dismiss();
				}
			});
		}
		dialog.setCanceledOnTouchOutside(false);
		
		// From Android M on, the system alert window type is not used. The bundle is flagged with
		// isShowDialog and sent with isNotification false to LocalNotificationReceiver, and the
		// dialog built above stays hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			bundle.putBoolean("isShowDialog",true);
			context.sendBroadcast(createIntent(context, bundle, layoutId,false));
			
		}else{
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
		}
	}
	// メッセージのURLを開く
	void handleClick(Context context, Bundle bundle, int layoutId) {

		// Records the open as a MSG2 KPI event, the pair of the MSG1 event that showNotification
		// logs.
		NttO2oKpi.addLog(context, "MSG2", String.valueOf(bundle.get("ID")), "", "", "",
				   	 "", "", "", "", "", "");
		Intent intent = buildOpenIntent(context, bundle);
		if (intent != null) {
			try {
				context.startActivity(intent);
				// If the intent came from the notification and this instance's dialog is showing,
				// only the dialog is dismissed. Otherwise the status-bar entry is cancelled with
				// the same tag (message ID as text) and id (layout id) that showNotification
				// passed to notify.
				if(bundle.getBoolean("isNotification", false) && dialog != null && dialog.isShowing()) { 
					dialog.dismiss();
				}
				else {
					Logger.error(logTag,
							"cancelNotification.messageTag:"
									+ bundle.getString("messageTag"));
					Logger.error(logTag,
							"cancelNotification.ID:" + bundle.getInt("ID"));
					NotificationManager notificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(String.valueOf(bundle.getInt("ID")),
												layoutId);
				}
			} catch (ActivityNotFoundException e) {
				// No activity could take the intent, for example a URL that no installed app
				// handles; the failure is logged and a toast is shown.
				Logger.error(logTag, e);
				Toast.makeText(context,"WebViewクラスが表示出来ません。",
					Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * isWebView 0, which is also the default when the key is absent, opens MsgUrl with ACTION_VIEW
	 * in any app that handles it. Any other value starts the activity class registered in AppPrefs
	 * and passes the URL in the "url" extra. FLAG_ACTIVITY_NEW_TASK is needed because the context
	 * may not be an Activity. If no class is registered, a toast is shown and null is returned.
	 */
	Intent buildOpenIntent(Context context, Bundle bundle) {
		Bundle webViewParam = new Bundle();
		if (bundle.getInt("isWebView", 0) == 0) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(bundle.getString("MsgUrl")));
			intent.putExtras(webViewParam);
			return intent;
		} else {
			
			receiverClass = AppPrefs.getWebViewClass(context);
			if(receiverClass != null) {
				Intent intent = new Intent();
				intent.setClass(context, receiverClass);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				webViewParam.putString("url", bundle.getString("MsgUrl"));
				intent.putExtras(webViewParam);
				return intent;
			}
			else {
				Toast.makeText(context,"表示対象のWebViewクラスが設定されていません。",
					Toast.LENGTH_SHORT).show();
			}
		}
		return null;
	}

	/**
	 * Posts the status-bar entry whose tap fires the same broadcast as the yes button, then logs a
	 * MSG1 KPI event. The tag is the message ID as text and the id is the layout id, so a second
	 * notify for the same message replaces the first, and handleClick cancels it with the same
	 * pair.
	 */
	void showNotification(final Context context, final Bundle bundle, int layoutId) {
		Logger.error(logTag, "showNotification");
		
		Intent dialogIntent = createIntent(context, bundle, layoutId, true);
		if(dialogIntent == null) {
			return;
		}

		// Request code 0 is shared by all messages; the data Uri from createIntent keeps each
		// message's PendingIntent separate, and FLAG_UPDATE_CURRENT refreshes the extras for a
		// repeat of the same ID.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		String title = context.getString(context.getResources().getIdentifier("ntto2o_popup_title", "string", context.getPackageName()));
		if (HttpUtil.isEmpty(title)) {
			title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
		

		int appIcon = context.getResources().getIdentifier("ic_launcher", 
				"drawable", context.getPackageName());
		
		/*
		 * notification情報設定
		 */
		Notification notification = new NotificationCompat.Builder(
				context).setContentTitle(title) //アプリ名
				.setContentText(bundle.getString("MsgText")) //本文
				.setTicker(title) //通知発行時テロップ
				.setWhen(System.currentTimeMillis()) //通知時間
				.setContentIntent(contentIntent) //ブロードキャストパラメ-ター
				.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND) //振動+サウンド
				.setAutoCancel(true) //タッチすると消える
				.setSmallIcon(appIcon) //アイコン
				.build();
		
		Logger.error(logTag, "url:"+bundle.getString("MsgUrl"));
		Logger.error(logTag,
				"showNotification.messageTag:"
						+ bundle.getString("messageTag"));
		Logger.error(logTag,
				"showNotification.ID:" + bundle.getInt("ID"));
		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(String.valueOf(bundle.getInt("ID")), layoutId, notification);
		
		
		
		NttO2oKpi.addLog(context, "MSG1", String.valueOf(bundle.get("ID")), "", "", "",
						 "", "", "", "", "", "");

	}

}
