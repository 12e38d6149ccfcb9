/*
 * Broadcast receiver that schedules and handles reminder alarms for the reservations held by
 * RootActivityImpl.beaconScanner. scheduleAlarms cancels earlier alarms, rebuilds the static
 * alarmTimes list through computeNextAlarmTime and addAlarmTime, and sets one RTC alarm per future
 * time, using each time's list index as its request code. When an alarm fires, onReceive shows a
 * notification only during ALARM_HOUR, briefly wakes the screen, and opens the alert dialog
 * activity unless callQueueDone is set. A boot broadcast only takes and releases a partial wake
 * lock.
 */
package jp.gartador.copro.common.method;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.config.ReserveData;
import jp.gartador.copro.beacon.service.iBeaconAlertDialogActivity;

public class ReceiveActivity extends BroadcastReceiver {
	
	static String TAG = "ReceiveActivity";
	private void showNotification (Context context)
	{
		Calendar nowCal = Calendar.getInstance();
		nowCal.setTimeInMillis(System.currentTimeMillis());
		// Only the hour is checked, so a delivery at any minute from 20:00 to 20:59 shows the
		// notification.
		int currentHour = nowCal.get(Calendar.HOUR_OF_DAY);
		
		//アラーム時刻(20時)以外のとき、処理を抜ける
		if(currentHour != ALARM_HOUR){
	 		return;
	 	}
		
		String appName = context.getString(R.string.app_name)+context.getString(R.string.from);
		String msg = context.getString(R.string.notice_mes);
		
		Intent intent = new Intent(context, RootActivityImpl.class);
		// FLAG_UPDATE_CURRENT with request code 0 reuses one pending intent that opens
		// RootActivityImpl.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);		
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context);

		notification.setContentIntent(pendingIntent);
		notification.setTicker(appName);
		notification.setSmallIcon(R.drawable.info_icon);
		notification.setContentTitle(appName);
        notification.setContentText(msg);
        notification.setLargeIcon(bmp);
        notification.setWhen(System.currentTimeMillis());
        notification.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_LIGHTS);
        notification.setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the previous one.
        notificationManager.notify(0, notification.build());
	}
	
	static final int ALARM_HOUR		= 20; // 20時のアラーム

	/**
	 * Static, so the list lasts only as long as the process; its indexes double as PendingIntent
	 * request codes.
	 */
	static ArrayList<Long> alarmTimes = new ArrayList<Long>();
	private static void addAlarmTime(String year, String month, String day){
		
		Calendar alarmCal = Calendar.getInstance();
	 	alarmCal.setTimeInMillis(System.currentTimeMillis());
	 	alarmCal.set(Calendar.YEAR , Integer.valueOf(year));
	 	alarmCal.set(Calendar.MONTH, Integer.valueOf(month)-1);
	 	// Month is made 0-based for Calendar, and the alarm falls on the day before the
	 	// reservation; since Calendar is lenient by default, day 1 of month 3 becomes the last day
	 	// of month 2 at 20:00.
	 	alarmCal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(day)-1); // 前日
	 	alarmCal.set(Calendar.HOUR_OF_DAY, ALARM_HOUR);
	 	alarmCal.set(Calendar.MINUTE, 0);
	 	alarmCal.set(Calendar.SECOND, 0);
	 	
	 	alarmTimes.add(alarmCal.getTimeInMillis());
	}
	
	
	public static void scheduleAlarms(RootActivityImpl app)
	{
		System.out.println("setNotification");
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(app, ReceiveActivity.class);
		intent.setAction("ALARM ACTION");
		PendingIntent pi = PendingIntent.getBroadcast(app, 0, intent, 0);
		
		//前回のアラーム時刻をクリア
		if(alarmTimes != null && alarmTimes.size() > 0){
			// Request codes 0 to size-1 match the indexes used when these alarms were set, so each
			// cancel finds its alarm.
			for(int i = 0; i < alarmTimes.size(); i++){
				am.cancel(PendingIntent.getBroadcast(app, i, intent, 0));
			}
			alarmTimes.clear();	
			alarmTimes = new ArrayList<Long>();
		}
		
		// The return value is not used; only the alarmTimes entries it adds matter here.
		computeNextAlarmTime(app);
		
		am.cancel(pi);
		for(long alarmTime : alarmTimes){
			// Past times are skipped, e.g. a reservation tomorrow whose eve alarm at 20:00 today
			// has already gone by.
			if(alarmTime < System.currentTimeMillis()){
				continue;
			}
			// indexOf returns the first match, so two reservations on the same day share one
			// request code and therefore one alarm.
			am.set(AlarmManager.RTC, alarmTime, PendingIntent.getBroadcast(app, alarmTimes.indexOf(alarmTime), intent, 0));
		}
	}
 

	 private static long computeNextAlarmTime(RootActivityImpl app)
	 {

	 	//今日より後の予約日について、アラーム時刻を追加する
		Calendar nowCal = Calendar.getInstance();
		nowCal.setTimeInMillis(System.currentTimeMillis());
		int currentYear = nowCal.get(Calendar.YEAR);
		int currentMonth = nowCal.get(Calendar.MONTH) + 1;
		int currentDay = nowCal.get(Calendar.DATE);

	 	// With no reservations alarmTimes stays empty, so scheduleAlarms sets nothing.
	 	if(RootActivityImpl.beaconScanner.getReservations() == null || RootActivityImpl.beaconScanner.getReservations().isEmpty() 
	 			|| RootActivityImpl.beaconScanner.getReservations().size() == 0 ){
	 		
	 	 	return(-1);
	 	}
	 	
		// 年/月/日の順で分割するため、常にこの形式を使う
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		
	 	for(ReserveData.Reservation reservation : RootActivityImpl.beaconScanner.getReservations()){
	 		//有効である場合、登録をしない
	 		if(reservation.getEnabled() || reservation.getAuthor().equals("manage")){
	 			continue;
	 		}
	 		// Formatting and splitting gives year, month (1 to 12) and day strings in that order.
	 		String[] dates = dateFormat.format(reservation.getReserveDate()).split("/");
	 		
			// Year, then month, then day are compared, so only reservation days strictly after
			// today get an alarm; a reservation for today gets none.
			if(currentYear < Integer.valueOf(dates[0])){

	 			addAlarmTime(dates[0], dates[1], dates[2]);
	 		} else if(currentYear > Integer.valueOf(dates[0])) {
	 			
	 		} else {// 今年の場合
	 			if(currentMonth < Integer.valueOf(dates[1])){
					addAlarmTime(dates[0], dates[1], dates[2]);

		 		} else if(currentMonth > Integer.valueOf(dates[1])) {
		 			
		 		} else{// 今月の場合
		 			if(currentDay < Integer.valueOf(dates[2])){
		 				addAlarmTime(dates[0], dates[1], dates[2]);
			 		}
		 		}
	 		}
	 	}
	 	
	 	if(nowCal.getTimeInMillis() < System.currentTimeMillis()){
	 		return(-1);

	 	} else {
		 	return(nowCal.getTimeInMillis());
	 	}
	 }

	@Override
	public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		// On boot only a partial wake lock is taken and released; no alarms are set on this path.
		if( action != null && action.equals( Intent.ACTION_BOOT_COMPLETED ) )
		{
			 PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			 PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"PalletBiz");
			 wl.acquire();
			 wl.release();
			 return;
		}

		showNotification(context);
		
		 PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		 // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, the 1500 ms timeout
		 // releases the lock, and ON_AFTER_RELEASE keeps the screen on a little longer afterwards.
		 PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "PalletBiz");
		wl.acquire(1500);
		
		// The dialog opens for every non-boot broadcast, even when the hour check suppressed the
		// notification.
		if(!RootActivityImpl.callQueueDone){
			String msg = context.getString(R.string.notice_mes);
	 		 Intent dialogIntent = new Intent(context, iBeaconAlertDialogActivity.class);
	 		 dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 		 // NEW_TASK is required to start an activity from a receiver's context.
	 		 dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	 		 dialogIntent.setType("notification");
	 		 dialogIntent.putExtra("message", msg);
	 		 context.startActivity(dialogIntent);
		}
	}
}
