/*
 * Issues and stores a per-install identity and registers it with a server. setID makes a random
 * UUID and stores it with the business code, building the user ID as uuid@businessCode, but only
 * while no user ID is stored; delID clears both, so the next setID issues a new pair. sendID reads
 * these stored values, builds a query string and hands it to LogSender on a worker thread,
 * retrying once after five seconds. Whenever the server mode is not 0, setID also starts a
 * repeating notification.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * UUIDの自動発行などを行うクラスです。
 * 
 */
public class NttO2oUserid {
	
	/**
	 * These fields are shared across calls. When the countdown ends, the task and timer are set
	 * back to null, so a later scheduleNotice can start a fresh round.
	 */
	private static TimerTask noticeTask;
	private static Timer noticeTimer;
	private static int notifyCount;

	/**
	 * OnSuccess receives the user ID from getID, in the uuid@businessCode form, not the bare UUID.
	 */
	public interface ResultListener {
		void OnSuccess(String UUID);

		void OnFailed(String CODE, String MSG, Throwable thr);
	}
	
	private NttO2oUserid()
	{
		
	}
	
	/**
	 * UUIDとIDを削除します。
	 * 
	 * @param ctx コンテキスト
	 */
	public static void delID(Context ctx) {
		AppPrefs.setUuid(ctx, null);
		AppPrefs.setUserId(ctx, null);
	}
	
	/**
	 * 業務コードを取得します。
	 * @param ctx コンテキスト
	 * @return 業務コード
	 */
	public static  String getBusinessCode(Context ctx)
	{
		return AppPrefs.getBusinessCode(ctx);
	}

	/**
	 * IDを取得します。
	 * 
	 * @param ctx コンテキスト
	 * @return ID
	 */
	public static String getID(Context ctx) {
		return AppPrefs.getUserId(ctx);
	}

	/**
	 * UUIDを取得します
	 * 
	 * @param ctx コンテキスト
	 * @return uuid
	 */
	public static String getUUID(Context ctx) {
		return AppPrefs.getUuid(ctx);
	}

	/**
	 * UUIDをサーバへ登録します。
	 *
	 * @param context コンテキスト
	 * @param listener 結果通知先
	 */
	public static void sendID(final Context context,
							  final ResultListener listener) {
		// With no UUID stored, no request is made, and OnFailed gets a null code and a null
		// throwable.
		if (HttpUtil.isEmpty(AppPrefs.getUuid(context))) {
			if (listener != null) {
				listener.OnFailed(null, "UUID is not set", null);
			}
			return;
		}
		final String ORGID = AppPrefs.getBusinessCode(context);
		final String osType = AppPrefs.OS_TYPE;
		final String osVer = AppPrefs.getOsVersion();
		final String app_Version = AppPrefs.getAppVersion(context);
		final String dNm = AppPrefs.getDeviceName();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String date = sdf.format(new Date());

		StringBuffer searchParam = new StringBuffer()
				.append("?UUID=" + AppPrefs.getUuid(context)).append("&ORGID=" + ORGID)
				.append("&appVer=" + app_Version).append("&dNm=" + dNm)
				.append("&osType=" + osType).append("&osVer=" + osVer)
				.append("&upd=" + date).append("&authKey="+AppPrefs.getAuthKey(context));
		final StringBuffer query = searchParam;
		
		Thread r = new Thread(new Runnable() {
			@Override
			public void run() {
				final LogSender logSender = LogSender.getInstance(context);
				
				logSender.registerId(context, query.toString(), new LogSender.RegistIDlistener() {
					
					@Override
					public void onFailed(String msg, String error, Throwable thr) {

						// 失敗時は5秒待ってから一度だけ再送する
						try {
							// An interrupted sleep is only logged and the second attempt still
							// runs; its outcome goes straight to the listener with no further
							// retry.
							Thread.sleep(5000);
						} catch(InterruptedException e) {
							Logger.error("", e);		
						}
					
						logSender.registerId(context, query.toString(), new LogSender.RegistIDlistener() {
						
							@Override
							public void onRegistered() {
								if (listener != null) {
									listener.OnSuccess(getID(context));
								}
							}
							
							@Override
							public void onFailed(String msg, String error, Throwable thr) {
								if (listener != null) {
									listener.OnFailed(msg, error, thr);
								}
							}
						});
					}
					
					@Override
					public void onRegistered() {
						if (listener != null) {
							listener.OnSuccess(getID(context));
						}
					}
				});
			}
		});
	
		r.start();
	 }

	/**
	 * UUIDを設定します。
	 * 
	 * @param ctx コンテキスト
	 * @param businessCode 業務コード
	 */
	public static void setID(Context ctx, String businessCode) {
		scheduleNotice(ctx);
		if (HttpUtil.isEmpty(AppPrefs.getUserId(ctx))) {
			// Example: business code "B01" gives a user ID of the form "<random UUID>@B01". An
			// existing user ID keeps its UUID and business code even if a different code is
			// passed.
			UUID uuid = UUID.randomUUID();
			AppPrefs.setUuid(ctx, uuid.toString());
			AppPrefs.setBusinessCode(ctx, businessCode);
			AppPrefs.setUserId(ctx,
					new StringBuffer(uuid.toString()).append("@")
						.append(AppPrefs.getBusinessCode(ctx)).toString());
		}
	}
	
	private static void scheduleNotice(final Context cxt) {
		if (Servers.getServerMode() == 0) {
			return;
		}
		if (noticeTask == null) {
			noticeTask = new TimerTask() {
				
				@Override
				public void run() {
					// notifyCount starts at 12 and drops by one per post, with a run every five
					// minutes. Counts 12 down to 2 post eleven notifications, and the run that
					// finds 1 cancels the task and the timer.
					if (notifyCount == 1) {
						noticeTask.cancel();
						noticeTask = null;
						noticeTimer.cancel();
						noticeTimer = null;
						return;
					}
					// The resource id is used as both the tag and the id, so each new post
					// replaces the previous one.
					int iconId = cxt.getResources().getIdentifier("ic_launcher", "drawable", cxt.getPackageName());
					Notification notification = new NotificationCompat.Builder(cxt)
				            .setContentText("現在、STGもしくはDEV向きのSDKを利用しています。")
				            .setWhen(System.currentTimeMillis())
				            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
				            .setAutoCancel(true)
				            .setSmallIcon(iconId)
				            .build();
					NotificationManager nm = (NotificationManager)cxt.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.notify(String.valueOf(iconId), iconId, notification);
					notifyCount--;
				}
			};
		}
		// The timer and count are set up only once per round, so repeated setID calls during a
		// round do not restart the countdown.
		if (noticeTimer == null) {
			noticeTimer = new Timer();
			notifyCount = 12;
			noticeTimer.schedule(noticeTask, 0, 1000 * 60 * 5);
		}
	}
}
