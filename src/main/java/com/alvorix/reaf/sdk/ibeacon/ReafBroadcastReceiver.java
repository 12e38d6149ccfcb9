/*
 * Handles three broadcasts: a beacon check-in result, device boot, and Bluetooth adapter state
 * changes. A check-in result with code 200 posts a notification that opens a check-in history
 * screen. Code 400 posts one that opens a shop list. In both cases the GCP screen is chosen when
 * the medium id is 1000 or more. Boot and Bluetooth-on restart scanning through ReafTrigger only
 * when the stored "beacon" flag is set. Preferences are re-read on every broadcast, and any
 * throwable is reported instead of propagating.
 */
package com.alvorix.reaf.sdk.ibeacon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import com.alvorix.reaf.sdk.gcp.dto.GcpCheckinInfo;
import com.alvorix.reaf.sdk.gcp.dto.Shop;
import com.alvorix.reaf.sdk.gcp.view.GCPCheckinHistoryActivity;
import com.alvorix.reaf.sdk.gcp.view.GCPShopListActivity;
import com.alvorix.reaf.sdk.util.AppConfig;
import com.alvorix.reaf.sdk.util.ErrorReporter;
import com.alvorix.reaf.sdk.util.Prefs;
import com.alvorix.reaf.sdk.view.CheckinHistoryActivity;
import com.alvorix.reaf.sdk.view.ReafTrigger;
import com.alvorix.reaf.sdk.view.ShopListActivity;

public class ReafBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Static counter shared by every receiver instance in the process. It is sent to the history
	 * screen as "notice_number", starts again at 1 when the process restarts, and is advanced only
	 * by the 200 branch.
	 */
	protected static int noticeNumber = 1;
	/**
	 * Reassigned from the system service before each use, so nothing is carried between broadcasts
	 * through this field.
	 */
	private NotificationManager notificationManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// All comparisons call equals on the constant, so a broadcast with no action just
			// matches no branch.
			String action = intent.getAction();

			String userId = Prefs.getString(context, "user_id");
			boolean beacon = Prefs.getBoolean(context, "beacon");
			boolean fakePush = Prefs.getBoolean(context, "fake_push");

			if ("com.alvorix.reaf.sdk.broadcast.CATCH_BEACON".equals(action)) {
				String responseCode = intent.getStringExtra("response_code");
				// With the "beacon" flag off, check-in results are dropped whatever their response
				// code.
				if (beacon) {
					BeaconCheckinParams params = (BeaconCheckinParams)intent.getSerializableExtra("api_param");
					GcpCheckinInfo data = (GcpCheckinInfo)intent.getSerializableExtra("beacon_response");

					Object[] logArgs = { responseCode };
					// Only "200" and "400" produce a notification; any other code, or a missing
					// extra, does nothing.
					if ("200".equals(responseCode)) {
						try {
							params.toMap().toString();
							Shop shop = data.shop;
							StringBuilder sb = new StringBuilder(shop.shopName).append("にてチェックインできます。");
							String message = sb.toString();
							// The notification id comes from the shop id, so a later check-in at
							// the same shop replaces the earlier notification. A non-numeric
							// shopID throws here, is reported below, and no notification is shown.
							int notifyId = Integer.parseInt(shop.shopID);
							notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
							Intent next;
							String mediumId = AppConfig.getMediumId(context);
							// For example, medium id "1200" opens GCPCheckinHistoryActivity and
							// "5" opens CheckinHistoryActivity. A non-numeric medium id throws and
							// is reported.
							int mediumIntVal = Integer.valueOf(mediumId);
							if (mediumIntVal >= 1000) {
								next = new Intent(context, GCPCheckinHistoryActivity.class);
							} else {
								next = new Intent(context, CheckinHistoryActivity.class);
							}
							// The shop id is set before params is attached, so the history screen
							// receives the shop that was just announced.
							params.setShopId(shop.shopID);
							next.putExtra("api_param", params);
							next.putExtra("dialog", true);
							next.putExtra("notice_number", noticeNumber);
							PendingIntent pend =
									PendingIntent.getActivity(context, notifyId, next, PendingIntent.FLAG_UPDATE_CURRENT);
							NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
							builder.setContentIntent(pend);
							builder.setTicker(message);
							builder.setSmallIcon(AppConfig.getNotificationIconId(context));
							builder.setLargeIcon(AppConfig.getLargeIconBitmap(context));
							builder.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()));
							builder.setContentText(message);
							builder.setWhen(System.currentTimeMillis());
							builder.setDefaults(Notification.DEFAULT_VIBRATE);
							builder.setLights(Color.BLUE, 100, 100);
							builder.setAutoCancel(true);
							builder.setOngoing(true);
							notificationManager.notify(notifyId, builder.build());
							// The counter moves only after notify returns; if anything above
							// throws, the same number is used next time.
							noticeNumber++;
						} catch (Throwable e) {
							ErrorReporter.reportError(context, e);
						}
					}
					else if ("400".equals(responseCode)) {
						// The 400 branch uses neither params nor data. Only the target screen and
						// the message text depend on the medium id.
						try {
							notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
							NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
							Intent next;
							String intentTitle;
							String mediumId = AppConfig.getMediumId(context);
							int mediumIntVal = Integer.valueOf(mediumId);
							if (mediumIntVal >= 1000) {
								next = new Intent(context, GCPShopListActivity.class);
								intentTitle = "現在チェックイン得点を付与しておりません。";
								builder.setTicker(intentTitle);
							} else {
								next = new Intent(context, ShopListActivity.class);
								intentTitle = "現在チェックインポイントを付与しておりません。";
								builder.setTicker(intentTitle);
							}
							builder.setContentText(intentTitle);
							builder.setContentIntent(PendingIntent.getActivity(context, 50000 * Integer.valueOf(AppConfig.getMediumId(context)), next, PendingIntent.FLAG_UPDATE_CURRENT));
							builder.setSmallIcon(AppConfig.getNotificationIconId(context));
							builder.setLargeIcon(AppConfig.getLargeIconBitmap(context));
							builder.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()));
							builder.setWhen(System.currentTimeMillis());
							builder.setAutoCancel(true);
							// A fixed id means repeated 400 results replace one notification
							// instead of stacking.
							notificationManager.notify(-1, builder.build());
						} catch (Throwable e) {
							ErrorReporter.reportError(context, e);
						}
					}
				}
			} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				// The scan and the fake-push scheduler are restarted independently, each under its
				// own stored flag.
				if (beacon) {
					ReafTrigger.startScan(context, userId);
				}
				if (fakePush) {
					ReafTrigger.restartFakePushScheduler(context, userId);
				}
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Intermediate states such as turning on or off match no case and are ignored.
				// Bundle.getInt returns 0 for a missing extra, which also matches nothing.
				switch (intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE)) {
				case BluetoothAdapter.STATE_OFF:
					// Stopping ignores the "beacon" flag, while starting on STATE_ON requires it.
					ReafTrigger.stopScanWithNonBreakingFlag(context, userId);
					break;
				case BluetoothAdapter.STATE_ON:
					if (beacon) {
						ReafTrigger.startScan(context, userId);
					}
					break;
				}
			}
		} catch (Throwable e) {
			// Catches failures outside the inner try blocks, such as reading preferences or
			// extras.
			ErrorReporter.reportError(context, e);
		}
	}

}
