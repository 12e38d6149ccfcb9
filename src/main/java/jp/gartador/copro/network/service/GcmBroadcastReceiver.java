/*
 * Routes an incoming push or wake-up broadcast to one of three wakeful services after waking the
 * screen. With RootActivityImpl.callQueueDone set it starts GcmIntentService; otherwise the action
 * chooses between GcmSleepIntentService and iBeaconIntentService. Each target is started through
 * startWakefulService, so it holds a wake lock until it calls completeWakefulIntent. Any exception
 * is caught and ends onReceive with nothing further started.
 */
package jp.gartador.copro.network.service;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.beacon.service.iBeaconIntentService;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		try{

			// Makes sure the shared package-named channel exists before any notification is posted
			// on API 26 and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				String channelId =  context.getPackageName() + ".Notification";
				NotificationChannel channel = new NotificationChannel(channelId, "Notice", NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(channel);
			}

			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.FULL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "PalletBiz");
			// The timeout releases the lock by itself after 1500 ms, so no release call is needed.
			wakeLock.acquire(1500);

			if (RootActivityImpl.callQueueDone) {

				startWakefulService(context,
						intent.setComponent(new ComponentName(context.getPackageName(),
								GcmIntentService.class.getName())));

				if (isOrderedBroadcast()) {
					setResultCode(Activity.RESULT_OK);
				}

			} else {
				// Broadcasts sent with this receiver's class name as action go to the beacon service
				if (!GcmBroadcastReceiver.class.getName().equals(intent.getAction()) || RootActivityImpl.callQueueDone) {

					// In this branch callQueueDone is already false, so the action alone chose
					// this path: actions other than the receiver's class name land here.
					startWakefulService(context,
							intent.setComponent(new ComponentName(context.getPackageName(),
									GcmSleepIntentService.class.getName())));

					if (isOrderedBroadcast()) {
						setResultCode(Activity.RESULT_OK);
					}

				} else {

					startWakefulService(context,
							intent.setComponent(new ComponentName(context.getPackageName(),
									iBeaconIntentService.class.getName())));

					// Ordered senders get RESULT_CANCELED here, against RESULT_OK on the two other
					// paths.
					if (isOrderedBroadcast()) {
						setResultCode(Activity.RESULT_CANCELED);
					}

				}
			}

		}catch (Exception e){
		}
	}
}
