package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.pp.android.sdk.PPSdkManager;
import jp.pp.android.sdk.entity.UserLocation;
import jp.pp.android.sdk.entity.UserProfile;
import jp.pp.android.sdk.entity.WeekDay;
import jp.pp.android.sdk.listener.ObtainUserProfileCallback;

/**
 * キーパフォーマンス指標に係る、ログ送信管理クラスです。
 * 
 */
public class NttO2oKpi {

	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	private static Timer  poiTimer = null;

	private NttO2oKpi()	{

	}
	
	static {
		KPI_SDK_SERVER_URL = Servers.DEFAULT_LOG_SERVER; // KPI SDK

	}
	
	public static String KPI_SDK_SERVER_URL;

	/**
	 * 位置情報付きのログ情報を保持します。
	 * 
	 * @param cxt コンテキスト
	 * @param logId_0 処理種別
	 * @param logId_1 ログ項目1
	 * @param logId_2 ログ項目2
	 * @param logId_3 ログ項目3
	 * @param logId_4 緯度
	 * @param logId_5 経度
	 * @param shopCode 店舗ID
	 * @param reserve1 予備１
	 * @param reserve2 予備２
	 * @param reserve3 予備３
	 * @param status 状態
	 * @param locationTime 位置ログ項目
	 * @param lat 位置ログ項目
	 * @param lng 位置ログ項目
	 * @param genreCode 位置ログ項目
	 * @param locationStatus 位置情報の種類
	 * @param Ll 緯度
	 * @param Lln 経度
	 * @param visitCount 滞留回数
	 * @param hours 滞在した時間
	 * @param weekDays 滞在した曜日
	 * @param addedInfo 追加の情報
	 */
	static void addLogWithLocation(Context cxt,
			String logId_0, String logId_1, String logId_2, String logId_3,
			String logId_4, String logId_5, String shopCode, String reserve1,
			String reserve2, String reserve3, String status, String locationTime,
			String lat, String lng, String genreCode, UserLocation.UserLocationType locationStatus, Double Ll,
			Double Lln, Integer visitCount, Integer[] hours, WeekDay[] weekDays, String addedInfo) {
		LogDataManager logDataManager = new LogDataManager(cxt);
		logDataManager.addLog(logId_0, logId_1, logId_2, logId_3, logId_4,
				logId_5, shopCode, reserve1, reserve2, reserve3, status, locationTime, lat, lng, genreCode, locationStatus, Ll,
				Lln, visitCount, hours, weekDays, addedInfo);
	}

	/**
	 * 位置情報のログを追加します。
	 *
	 * @param cxt コンテキスト
	 * @param logId_0 処理種別
	 * @param locationTime 位置ログ項目
	 * @param lat 位置ログ項目
	 * @param lng 位置ログ項目
	 * @param genreCode 位置ログ項目
	 * @param locationStatus 位置情報の種類
	 * @param Ll 緯度
	 * @param Lln 経度
	 * @param visitCount 滞留回数
	 * @param hours 滞在した時間
	 * @param weekDays 滞在した曜日
	 * @param addedInfo 追加の情報
	 */
	static void addLocationLog(Context cxt,
			String logId_0, String locationTime,
			String lat, String lng, String genreCode,
			UserLocation.UserLocationType locationStatus, Double Ll,
			Double Lln, Integer visitCount, Integer[] hours, WeekDay[] weekDays, String addedInfo) {
		LogDataManager logDataManager = new LogDataManager(cxt);
		logDataManager.addLog(logId_0, "", "", "", "",
				"", "", "", "", "", "", locationTime, lat, lng, genreCode, locationStatus, Ll,
				Lln, visitCount, hours, weekDays, addedInfo);
	}

	/**
	 * KPI 用ログ情報を追加します。
	 * 
	 * @param cxt コンテキスト
	 * @param logId_0 処理種別
	 * @param logId_1 ログ項目1
	 * @param logId_2 ログ項目2
	 * @param logId_3 ログ項目3
	 * @param logId_4 緯度
	 * @param logId_5 経度
	 * @param shopCode 店舗ID
	 * @param reserve1 予備１
	 * @param reserve2 予備２
	 * @param reserve3 予備３
	 * @param reserve4 予備４
	 */
	public static void addLog(Context cxt,
			String logId_0, String logId_1, String logId_2, String logId_3,
			String logId_4, String logId_5, String shopCode, String reserve1,
			String reserve2, String reserve3, String reserve4) {
		addLogWithLocation(cxt, logId_0, logId_1, logId_2, logId_3, logId_4, logId_5, shopCode, reserve1, reserve2, reserve3, reserve4, "", "", "", "", null, null, null, null, null, null, null);
	}

	/**
	 * ログの自動送信の有効チェックを設定します。
	 * 
	 * @param cxt コンテキスト
	 * @param isAutoEnable 自動送信のチェック判定値
	 */
	public static void enableAutoSend(Context cxt, boolean isAutoEnable) {
		AppPrefs.setAutoSendEnabled(cxt, isAutoEnable);
		if (!isAutoEnable) {
			// OFFにした段階で、送信準備中の送信を停止
			LogSender logSender = LogSender.getInstance(cxt);
			logSender.cancelSchedule();
		} else {
			// ON にした時点で必ず起動する。
			sendLog(cxt);
		}
	}
	/**
	 * KPIログを有効または無効にします。
	 *
	 * @param cxt コンテキスト
	 * @param enableLog 有効フラグ
	 */
	public static void enableLog(Context cxt, boolean enableLog) {
		AppPrefs.setLogEnabled(cxt, enableLog);
	}

	/**
	 * 送信周期の取得を行います。
	 * 
	 * @param cxt コンテキスト
	 * @return 送信周期間隔
	 */
	public static long getInterval(Context cxt) {
		return AppPrefs.getSendInterval(cxt);
	}
	
	/**
	 * ログの送信先のサーバURL１を取得します。
	 * 
	 * @param cxt コンテキスト
	 * @return log送信先1
	 */
	public static String getLogServer1(Context cxt) {
		return AppPrefs.getLogServer1(cxt);
	}

	/**
	 * ログの送信先のサーバURL２を取得します。
	 * 
	 * @param cxt コンテキスト
	 * @return log送信先2
	 */
	public static String getLogServer2(Context cxt) {
		return AppPrefs.getLogServer2(cxt);
	}

	/**
	 * ログの送信先のサーバURL３を取得します。
	 * 
	 * @param cxt コンテキスト
	 * @return log送信先3
	 */
	public static String getLogServer3(Context cxt) {
		return AppPrefs.getLogServer3(cxt);
	}

	/**
	 * ユーザプロファイルを取得し、ホーム/職場・学校/POIの位置情報をログに追加します。
	 * 
	 * @param context コンテキスト
	 * @param userID ユーザID
	 */
    public static void getUserProfile(final Context context, final String userID) {
		try {
		    AppPrefs.setPpUserId(context, userID);
		    final String uuid = PPSdkManager.getUUID(context);
		    Logger.debug("", "ユーザプロファイル取得");
		    mainHandler.post(new Runnable() {
	            @Override
	            public void run() {
	                PPSdkManager.obtainUserProfile(context, userID, new ObtainUserProfileCallback() {
	                    
	                    @Override
	                    public void onObtainUserProfile(UserProfile profile, int resultCode) {
	                        for (UserLocation userLocation : (List<UserLocation>) (List) profile.getUserLocation(UserLocation.UserLocationType.HOME, UserLocation.UserLocationType.WORKSCHOOL, UserLocation.UserLocationType.POIS)) {
	                            addLocationLog(context,
                                               "PP2",
                                               uuid,
                                               "",
                                               "",
                                               "", 
                                               userLocation.getType(), 
                                               Double.valueOf(userLocation.getLatitude()), 
                                               Double.valueOf(userLocation.getLongitude()), 
                                               Integer.valueOf(userLocation.getVisitCount()), 
                                               userLocation.getHoursOfDay(), 
                                               userLocation.getDaysOfWeek(), 
                                               null);
				        }
	                }
	            });
	        }
	    });
		} catch(NoClassDefFoundError e) {
			Logger.verbose("", "Profile Passport SDK not found");
		}
	}

   /**
     * ユーザプロファイルの取得周期の取得を行います。単位は分です
     * 
     * @param cxt コンテキスト
     * @return ユーザプロファイルの取得周期間隔
     */
    public static long getPOIInterval(Context cxt) {
        return AppPrefs.getPoiInterval(cxt);
    }
	
	/**
	 * ログの自動送信の有効チェックを取得します。
	 * 
	 * @param cxt コンテキスト
	 */
	public static boolean isAutoEnable(Context cxt) {
		return AppPrefs.isAutoSendEnabled(cxt);
	}
	
	/**
	 * KPIログの有効無効を取得します。
	 *
	 * @param cxt コンテキスト
	 * @return KPIログの有効無効
	 */
	public static boolean isEnableLog(Context cxt) {
		return AppPrefs.isLogEnabled(cxt);
	}

	/**
	 * ログデータを送信します。
	 * 
	 * @param cxt コンテキスト
	 */
	public static void sendLog(Context cxt) {
		LogSender logSender = LogSender.getInstance(cxt);
		logSender.startSchedule();
	}

	/**
	 * PPSDKのログを有効または無効にします。
	 *
	 * @param context コンテキスト
	 * @param enableLog 有効フラグ
	 * @param userId ユーザID
     * 
     */
	public static void setEnablePPSDKLog(Context context, boolean enableLog, String userId) {
		AppPrefs.setPpUserId(context, userId);
		AppPrefs.setPpSdkLogEnabled(context, enableLog);
	}

	/**
	 * KPISDKの送信周期変更を行います。
	 * 
	 * @param cxt コンテキスト
	 * @param interval 送信周期間隔
	 */
	public static void setInterval(Context cxt, long interval) {
		LogSender logSender = LogSender.getInstance(cxt); 
		logSender.setSendInterval(interval);
	}
	
	/**
	 * ログの送信先のサーバURL１を設定します。
	 * 
	 * @param cxt コンテキスト
	 * @param url ログの送信先一つ目
	 */
	public static void setLogServer1(Context cxt, String url) {
		AppPrefs.setLogServer1(cxt, url);
	}

	/**
	 * ログの送信先のサーバURL２を設定します。
	 * 
	 * @param cxt コンテキスト
	 * @param url ログの送信先二つ目
	 */
	public static void setLogServer2(Context cxt, String url) {
		AppPrefs.setLogServer2(cxt, url);
	}

	/**
	 * ログの送信先のサーバURL３を設定します。
	 * 
	 * @param cxt コンテキスト
	 * @param url ログの送信先三つ目
	 */
	public static void setLogServer3(Context cxt, String url) {
		AppPrefs.setLogServer3(cxt, url);
	}

	public static void setLogServers(Context cxt, String url1, String url2, String url3) {
		setLogServer1(cxt, url1);
		setLogServer2(cxt, url2);
		setLogServer3(cxt, url3);
	}
	
    /**
     * ユーザプロファイルの取得周期を設定します。単位は分です
     * 
     * @param cxt コンテキスト
     * @param interval 取得周期間隔
     */
    public static void setPOIInterval(Context cxt, long interval) {
        AppPrefs.setPoiInterval(cxt, interval);
    }

    /**
     * プロファイルの取得のタイマースタート
     * 
     * @param context コンテキスト
     * @param userID ユーザID
     */
    public static void startPOITimer(final Context context, final String userID) {
        long poiTimerInitTime = AppPrefs.getLastPoiTime(context);
        if (poiTimerInitTime < 0) {
            AppPrefs.setLastPoiTime(context, System.currentTimeMillis());
        }
        
        if (poiTimer != null) {
            poiTimer.cancel();
        }
        poiTimer = new Timer();
        Logger.debug("", "タイマースタート");
        poiTimer.schedule(new TimerTask() {
            
            @Override
            public void run() {
                long last_interval = AppPrefs.getLastPoiTime(context);
                long now = System.currentTimeMillis();
                long minutes = now - last_interval;
                long interval = AppPrefs.getPoiInterval(context) * 60 * 1000;
                if (minutes > interval) {
                    AppPrefs.setLastPoiTime(context, now);
                    getUserProfile(context, userID);
                }
            }
        }, 0l, 1000l * 60);
    }

    /**
     * プロファイルの取得のタイマーを停止する。
     * 
     * @param context コンテキスト
     */
    public static void stopPOITimer(Context context) {
        if (poiTimer != null) {
            poiTimer.cancel();
        }
        poiTimer = null;
    }

}
