/*
 * Runs a scheduled job that turns a push payload, carried in the job's extras, into a status-bar
 * notification and an immediate iBeaconAlertDialogActivity launch. onStartJob hands the work to a
 * new thread and returns at once. That thread reads the extras, builds the tap intent and a
 * localized title, posts the notification on a package-named channel, starts the dialog activity
 * and then calls jobFinished. GcmIntentService, GcmSleepIntentService and
 * MyFirebaseMessagingService schedule this job only on API 26 and later, where NotificationChannel
 * exists.
 */
package jp.gartador.copro.network.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.prefs.AppPreferences;
import jp.gartador.copro.beacon.service.iBeaconAlertDialogActivity;

public class AlertJobService extends JobService {

	public AlertJobService() {
	}

	/**
	 * Picks the small-icon drawable: info_icon_transfer on API 21 and later, info_icon on older
	 * releases.
	 */
	private int getNotificationIcon() {
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build
				.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.info_icon_transfer : R.drawable.info_icon;
	}

	/**
	 * Returning true tells JobScheduler the work goes on after this method returns; the job counts
	 * as running until the worker thread reaches jobFinished.
	 */
	@Override
	public boolean onStartJob(final JobParameters params) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				PersistableBundle bundle = params.getExtras();
				String push_msg = bundle.getString("message");
				String app_name = bundle.getString("app_name");
				String app_id = bundle.getString("app_id");
				String news_id = bundle.getString("news_id");
				String coupons_id = bundle.getString("coupons_id");
				String ticket_id = bundle.getString("tickets_id");
				// Stays empty unless the key is present; the schedulers leave push_messages_id out
				// when the push had none or an empty one.
				String push_id = "";
				if (bundle.containsKey("push_messages_id")) {
					push_id = bundle.getString("push_messages_id");
				}
				AppPreferences appPref = AppPreferences.getInstance(getApplicationContext());
				appPref.setStartActivitySuccess(true);

				Resources res = getResources();
				String push_title = res
						.getString(R.string.dialog_notification_title);
				String close_str = res.getString(R.string.dialog_button_close);

				Intent mIntent = new Intent(getApplicationContext(),
						RootActivityImpl.class);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The "notification" type takes part in intent matching, so with request code 0
				// and FLAG_UPDATE_CURRENT every notification from here shares one PendingIntent
				// whose extras are replaced by the newest push.
				mIntent.setType("notification");

				mIntent.putExtra("title", push_title);
				mIntent.putExtra("app_name", app_name);
				mIntent.putExtra("app_id", app_id);
				mIntent.putExtra("button", close_str);
				mIntent.putExtra("message", push_msg);

				if (push_id != null && push_id.length() > 0) {
					mIntent.putExtra("push_messages_id", push_id);
				}

				mIntent.putExtra("news_id", news_id);
				mIntent.putExtra("coupons_id", coupons_id);
				mIntent.putExtra("tickets_id", ticket_id);

				PendingIntent pendingIntent = PendingIntent.getActivity(
						getApplicationContext(), 0, mIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				// The language string is tested in order: a value containing "vi" gives the bare
				// app name, else one containing "en" gives from + " " + app_name, else app_name +
				// from with no space; a value containing both takes the "vi" form.
				String prefsStr = AppPreferences.getInstance(getApplicationContext()).getLanguage("1");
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

				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.salmon_trim);
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				// Same channel id that GcmBroadcastReceiver creates, so both post to one channel;
				// calling createNotificationChannel again with an existing id keeps a single
				// channel.
				String channelId = getPackageName() + ".Notification";
				NotificationChannel channel = new NotificationChannel(channelId, push_title, importance);
				channel.setDescription(getPackageName());
				channel.enableLights(true);
				channel.setSound(soundUri, null);
				channel.setShowBadge(false);
				notificationManager.createNotificationChannel(channel);

				Notification notification = new Notification.Builder(
						getApplicationContext()).setContentIntent(pendingIntent)
						.setSmallIcon(getNotificationIcon())
						.setTicker(tickerText).setContentTitle(app_name_s)
						.setContentText(push_msg)
						.setWhen(System.currentTimeMillis()).setOngoing(false)
						.setChannelId(channelId)
						.setAutoCancel(true).build();

				notification.vibrate = new long[] { 0, 100, 300, 1000 };
				notification.defaults |= Notification.DEFAULT_LIGHTS;
				// The fixed id R.string.app_name means each new push replaces the previous
				// notification instead of stacking.
				notificationManager.notify(R.string.app_name, notification);

				Intent sleepIntent = new Intent(getApplicationContext(), iBeaconAlertDialogActivity.class);
				sleepIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				sleepIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sleepIntent.setType("notification");
				sleepIntent.putExtra("message", push_msg);

				sleepIntent.putExtra("app_name", app_name);
				sleepIntent.putExtra("app_id", app_id);
				sleepIntent.putExtra("news_id", news_id);
				sleepIntent.putExtra("coupons_id", coupons_id);
				sleepIntent.putExtra("tickets_id", ticket_id);

				// The dialog opens right away, alongside the notification, with the same ids but
				// without title, button or push_messages_id.
				startActivity(sleepIntent);

				jobFinished(params,false);
			}
		}).start();

		return true;
	}

	/**
	 * Called when the job is stopped early; returning false asks JobScheduler not to retry it.
	 */
	@Override
	public boolean onStopJob(JobParameters params) {
		jobFinished(params,false);
		return false;
	}
}
