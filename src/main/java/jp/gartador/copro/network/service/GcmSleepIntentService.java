/*
 * Handles a push that GcmBroadcastReceiver routes here when RootActivityImpl.callQueueDone is not
 * set and the action differs from the receiver's class name. Its flow mirrors GcmIntentService. On
 * API 26 and later the payload is scheduled as an AlertJobService job and the method returns.
 * Older releases get a notification posted here, followed by an in-app broadcast and
 * completeWakefulIntent.
 */
package jp.gartador.copro.network.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.prefs.AppPreferences;

public class GcmSleepIntentService extends IntentService {

	private Notification notification;
	private NotificationManager notificationManager;
	private MediaPlayer mediaPlayer = null;

	public GcmSleepIntentService() {
		super("GcmSleepIntentService");
	}

	private int getNotificationIcon() {
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.info_icon_transfer : R.drawable.info_icon;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();
		// Reads "apps_name" and "apps_id" but forwards them as "app_name" and "app_id", the keys
		// AlertJobService reads.
		String app_name = extras.getString("apps_name");
		String app_id = extras.getString("apps_id");
		String push_msg = extras.getString("message");
		String push_id = extras.getString("push_messages_id");
		String news_id = extras.getString("news_id");
		String coupons_id = extras.getString("coupons_id");
		String ticket_id = extras.getString("tickets_id");
		AppPreferences appPref = AppPreferences.getInstance(getApplicationContext());
		appPref.setStartActivitySuccess(true);

		Resources res = getResources();
		String push_title = res.getString(R.string.dialog_notification_title);
		String close_str = res.getString(R.string.dialog_button_close);

		// On API 26 and later the work is deferred to AlertJobService, which posts the
		// notification and opens the dialog itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PersistableBundle bundle = new PersistableBundle();
			bundle.putString("message", push_msg);
			bundle.putString("app_name", app_name);
			bundle.putString("app_id", app_id);
			bundle.putString("news_id", news_id);
			bundle.putString("coupons_id", coupons_id);
			bundle.putString("tickets_id", ticket_id);

			if (push_id != null && push_id.length() > 0) {
				bundle.putString("push_messages_id", push_id);
			}
			JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
			// Shares job id 100000 with the other schedulers, so the newest payload from any of
			// them replaces a pending job.
			JobInfo.Builder builder = new JobInfo.Builder(100000, new ComponentName(this, AlertJobService.class));
			// At least a 5 s delay; the 60 s deadline forces a run even without an unmetered
			// network or an idle device.
			builder.setMinimumLatency(5000);
			builder.setOverrideDeadline(60000);

			builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
			builder.setRequiresDeviceIdle(true);

			builder.setExtras(bundle);
			builder.setRequiresCharging(false);

			jobScheduler.schedule(builder.build());
			// The job now owns the work, so the receiver's wake lock is released before returning.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
			return;

		} else {
			Intent mIntent = new Intent(getApplicationContext(), RootActivityImpl.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mIntent.setType("notification");
			mIntent.putExtra("title", push_title);
			mIntent.putExtra("app_name", app_name);
			mIntent.putExtra("app_id", app_id);
			mIntent.putExtra("button", close_str);
			mIntent.putExtra("message", push_msg);

			mIntent.putExtra("push_messages_id", push_id);
			mIntent.putExtra("news_id", news_id);
			mIntent.putExtra("coupons_id", coupons_id);
			mIntent.putExtra("tickets_id", ticket_id);

			// A shared PendingIntent (request code 0, FLAG_UPDATE_CURRENT) means tapping any of
			// these notifications opens RootActivityImpl with the latest push's extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					this, 0, mIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// Check order matters: "vi" wins over "en", and any other value puts from after the
			// app name with no space.
			String prefsStr = AppPreferences.getInstance(this).getLanguage("1");
			String app_name_s = "";
			if (prefsStr.contains("vi")) {
				app_name_s = res.getString(R.string.app_name);
			} else if (prefsStr.contains("en")) {
				app_name_s = res.getString(R.string.from) + " "
						+ res.getString(R.string.app_name);
			} else {
				app_name_s = res.getString(R.string.app_name)
						+ res.getString(R.string.from);
			}
			String tickerText = app_name_s;

			tickerText += res.getString(R.string.dialog_notification_title);

			Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/"
					+ R.raw.salmon_trim);

			// The content text is "[" + app_name + "]" + message, e.g. "[Shop]Sale".
			notification = new Notification.Builder(getApplicationContext())
					.setContentIntent(pendingIntent)
					.setSmallIcon(getNotificationIcon())
					.setTicker(tickerText)
					.setContentTitle(app_name_s)
					.setContentText("[" + app_name +"]" + push_msg)
					.setWhen(System.currentTimeMillis())
					.setOngoing(false)
					.setAutoCancel(true)
					.setSound(soundUri, 5)
					.build();

			// The vibration pattern alternates wait and vibrate durations in milliseconds: start
			// at once, 100 ms on, 300 ms off, 1000 ms on.
			notification.vibrate = new long[]{0, 100, 300, 1000};
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.notify(R.string.app_name, notification);
		}

		// Reached only before API 26, because the API 26 branch returns early; the "reciever"
		// extra carries the value AlertStart checks.
		Intent sleepIntent = new Intent();
		sleepIntent.putExtra("reciever", "reciever");
		sleepIntent.putExtra("message", push_msg);

		sleepIntent.putExtra("app_name", app_name);
		sleepIntent.putExtra("app_id", app_id);
		sleepIntent.putExtra("news_id", news_id);
		sleepIntent.putExtra("coupons_id", coupons_id);
		sleepIntent.putExtra("tickets_id", ticket_id);

		sleepIntent.setAction(getPackageName() + ".sleep.recieve");
		sleepIntent.setPackage(getPackageName());
		sendBroadcast(sleepIntent);
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
