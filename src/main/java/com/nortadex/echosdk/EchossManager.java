/*
 * Authenticates the host app with a server and sends touch logs that carry device, cell and
 * location data. initLib collects telephony details and picks a server tier, then posts an
 * encrypted device identity through postRequest, whose NetworkThread reports back to
 * DefaultHandler. A "0000" reply whose rec list holds the host package fills the static
 * thresholds, pattern flags and DPI values that the protected getters read later. A missing
 * network or a failed request goes to retryInit, which can schedule the same request again after
 * retryDelay. sendTouchLog gathers its fields on a worker thread and hands them to postLog on the
 * caller's thread, using the coordinates that setLoc stores between startUpdateLocation and
 * endUpdateLocation.
 */
package com.nortadex.echosdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Base64;
import android.widget.ImageView;

import com.nortadex.echosdk.net.NetworkCheck;
import com.nortadex.echosdk.net.NetworkThread;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Initializes the SDK against the authentication server with encrypted
 * parameters and sends touch logs to the log server.
 *
 */
public class EchossManager {

	/**
	 * The one shared instance, created lazily by getInstance or obtainInstance; most other state
	 * is static and shared with it.
	 */
	private static EchossManager instance;
	protected static boolean initialized;
	protected static boolean enabled = true;

	protected static int defaultDotCount = 5;

	/**
	 * Cell fields stay empty until readCellLocation fills them, and every touch log sends their
	 * current values.
	 */
	protected static String mobileCountryCode = "";
	protected static String mobileNetworkCode = "";
	protected static String cellId = "";
	protected static String locationAreaCode = "";
	protected static String networkType = "";
	protected static String baseStationId = "";
	protected static String baseStationLatitude = "";
	protected static String baseStationLongitude = "";

	/**
	 * Upper bound for indexes into patternEnabled and fingerDotEnabled.
	 */
	protected static int patternDotCount =  5;
	protected static String serviceCode = "";

	/**
	 * When false, encryptParams returns its input list unchanged.
	 */
	private static boolean encryptEnabled = true;
	/**
	 * Chooses which host table getServerUrl and postLog read.
	 */
	private static String nation = "nationJapan";
	/**
	 * Base64 SHA digest of the app's first signing certificate, passed to AES.encrypt in
	 * encryptParams; stays empty if the lookup fails.
	 */
	private static String appSignature = "";

	/**
	 * Sent as "version" on init and as "sdkVer" in logs, and fed into the request hash in
	 * encryptParams.
	 */
	private static String sdkVersion = "050001"; 

	/**
	 * Both DPI values stay 0 until a success response supplies non-empty "xdpi" and "ydpi".
	 */
	private static float xDpi;
	private static float yDpi;
	/**
	 * Sent as sysGbn: "D" when true, "R" otherwise.
	 */
	private static boolean systemGubun = true;
	private static boolean magicEquipType = false;
	/**
	 * Set true only when the rec list holds the host package, and reset on an excluded device or a
	 * -1/-2 network result.
	 */
	private static boolean appIdMatched = false;
	/**
	 * "X" until a success response supplies locUseTyp and crdlUseTyp.
	 */
	private static String locationUseType = "X";
	private static String credentialUseType = "X";

	private static boolean exceptModel = false;
	/**
	 * Default thresholds, replaced only by server values greater than 1.
	 */
	private static int touchDetectDotCount = 3;
	private static int authProcDotCount = 5;
	/**
	 * Only index 0 is enabled by the constructor; a "ptnTyp" field in the response rewrites every
	 * entry.
	 */
	private static boolean[] patternEnabled = new boolean[5];
	private static int logSendDotCount = 3;
	private static int effectApplyDotCount = 3;

	private static enum ServerType {
		DEV_SERVER,
		TEST_SERVER,
		LIVE_SERVER
	};
	/**
	 * Set by initLib: 0 gives DEV, 1 gives TEST and any other value gives LIVE; the public entry
	 * points pass only 1 or 2.
	 */
	private static ServerType serverType;
	private static String appPackageName;
	private static Context appContext;
	private static OnEchossManagerListener listener;
	/**
	 * Auto-retry mode, armed only by initEchossLibAutoRetry; retryDelay is the wait in
	 * milliseconds between attempts.
	 */
	private static boolean autoRetry;
	private static long retryDelay;
	/**
	 * Makes auto-retry report A001 once; nothing shown resets it.
	 */
	private static boolean initErrorShown;
	/**
	 * Set by stopEchossLibAutoRetry, which stops retryInit from scheduling new attempts.
	 */
	private static boolean autoRetryStopped;
	/**
	 * Registered once, so repeated init calls don't stack listeners on TelephonyManager.
	 */
	private static PhoneStateListener cellLocationListener;

	/**
	 * Sized from patternDotCount when the class loads (5 entries) and rebuilt from mgcFgrDotInfo
	 * on each success response.
	 */
	private static boolean[] fingerDotEnabled = new boolean[patternDotCount];

	/**
	 * Filled lazily by getMessage; a non-empty expoMsg replaces S001.
	 */
	private HashMap<String, String> messages = null;
	private NetworkThread networkThread = null;
	/**
	 * Cached after the first non-empty lookup in getDeviceId.
	 */
	private String deviceId = "";

	private Location lastLocation = null;
	/**
	 * Both stay 0 until setLoc receives a non-null fix.
	 */
	private double latitude, longitude;

	private LocationManager locationManager = null; 

	/**
	 * Sends each fix to setLoc; the provider callbacks do nothing.
	 */
	private LocationListener locationListener = new LocationListener() { 
		public final void onLocationChanged(Location loc) { 
			setLoc(loc); 
		}
		public final void onProviderDisabled(String provider) { 
		} 
		public final void onProviderEnabled(String provider) { 
		} 
		public final void onStatusChanged(String provider, int status, Bundle extras) { 
		} 
	};

	/**
	 * Bitmaps keyed by name, filled from both classpath resources and the host's drawables.
	 */
	private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

	protected EchossManager() {
		patternEnabled[0] = true;
	}

	/**
	 * Unlike getInstance, this replaces appContext with the given context on every call.
	 */
	protected static EchossManager obtainInstance(Context cont){
		appContext = cont;
		if(instance==null)
		{
			synchronized(EchossManager.class)
			{
				instance= new EchossManager();
			}
		}
		return instance;
	}

	/**
	 * Caches telephony data, stores the config, then posts the init request, or goes to retryInit
	 * when no network is available; the reply is handled asynchronously by DefaultHandler.
	 */
	private static void initLib(Context cont, String strCode, int serverTestDev, boolean sysGubun, boolean magicEquip, String pkgName, OnEchossManagerListener Listener)
	{
		obtainInstance(cont);

		try{
			// Asks for a fresh cell fix so the listener below gets an update.
			CellLocation.requestLocationUpdate();
			TelephonyManager tmanager = (TelephonyManager)cont.getSystemService(Context.TELEPHONY_SERVICE);
			CellLocation cel = tmanager.getCellLocation();

			String networkOperator = tmanager.getNetworkOperator();

			// The operator string is MCC then MNC: "310260" gives MCC "310" and MNC "260".
			if (networkOperator != null && !networkOperator.equals(""))
			{
				mobileCountryCode = networkOperator.substring(0, 3);
				mobileNetworkCode = networkOperator.substring(3);
			}

			readCellLocation(cel);

			// Keeps the cell fields current after init, calling readCellLocation on each non-null
			// change.
			if (cellLocationListener == null) {
				cellLocationListener = new PhoneStateListener(){
					@Override
					public void onCellLocationChanged(CellLocation location) {
						super.onCellLocationChanged(location);
						if (location != null){
							readCellLocation(location);
						}   
					}     
				};
				tmanager.listen(cellLocationListener, PhoneStateListener.LISTEN_CELL_LOCATION);
			}
		}catch (Exception ex) {
		}

		// The signature must be set before encryptParams runs, because it is passed to
		// AES.encrypt.
		appSignature = getAppSignature(cont);
		appContext = cont;
		serviceCode = strCode;
		systemGubun = sysGubun;
		magicEquipType = magicEquip;

		// Maps 0/1/other to DEV/TEST/LIVE for getServerUrl and postLog.
		if(serverTestDev == 0) {
			serverType = ServerType.DEV_SERVER;
		}
		else if(serverTestDev == 1) {
			serverType = ServerType.TEST_SERVER;
		}
		else {
			serverType = ServerType.LIVE_SERVER;
		}

		listener = Listener;
		// Cleared so the handler reads the package name from appContext.
		appPackageName = null;

		// With no network no request is sent; retryInit reports A001 and, in auto mode, schedules
		// a later attempt.
		if (!NetworkCheck.isAvailable(appContext)) {
			EchossManager.getInstance().retryInit();
			return;
		}

		// Only equipNo and modlNm go into the encrypted payload; the fields added after
		// encryptParams are sent in plain form.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("equipNo", getInstance().getDeviceId()));
		params.add(new BasicNameValuePair("modlNm", android.os.Build.MODEL));

		params = getInstance().encryptParams(params);

		params.add(new BasicNameValuePair("version", sdkVersion));
		params.add(new BasicNameValuePair("sysGbn" , systemGubun == true ? "D" : "R" ));
		params.add(new BasicNameValuePair("equipTyp", magicEquipType == true ? "MA" : "SA" ));
		params.add(new BasicNameValuePair("svcCd", serviceCode));

		// The response comes back to a new DefaultHandler on this thread's looper.
		getInstance().postRequest("/auth/SB4010.action", params);
	}

	@SuppressWarnings("static-access")
	static void readCellLocation(CellLocation location) {
		GsmCellLocation gsmCellLocation = null;
		CdmaCellLocation cdmaCellLocation = null;

		try {
			try {
				gsmCellLocation = (GsmCellLocation)location;
				int gcid = gsmCellLocation.getCid();
				System.out.println(gcid);
				cellId = String.valueOf(gcid);
				locationAreaCode  = String.valueOf(gsmCellLocation.getLac());
				networkType = "GSM";
			} catch (ClassCastException e) {
				cdmaCellLocation = (CdmaCellLocation)location;
				int networkId = cdmaCellLocation.getNetworkId();
				int systemId = cdmaCellLocation.getSystemId();
				baseStationId = String.valueOf(cdmaCellLocation.getBaseStationId());
				baseStationLatitude = String.valueOf(cdmaCellLocation.getBaseStationLatitude());
				baseStationLongitude = String.valueOf(cdmaCellLocation.getBaseStationLongitude());
				networkType = "CDMA";
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Search order: the cache or a classpath resource named name, then the host's R.drawable field
	 * of that name, then the classpath resource "default_<name>.png"; a null name does nothing.
	 */
	protected static void loadImage(String packageName, ImageView imageView, String name) {
		if (name == null)
			return;

		Bitmap bitmap = EchossManager.getInstance().loadBitmap(name);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			EchossLog.d("Image Load From EchossManager : " + name);
			return;
		}

		int resid = 0;
		try{
			Class<?> drawable = null;
			// Reflection on the host's R class, so a package name without one leaves resid at 0.
			Class<?>[] classes = Class.forName(packageName + ".R").getClasses();

			for(int i = 0 ; i < classes.length ; i++){
				// Inner class names look like "pkg.R$drawable", so the part after "$" selects the
				// drawable class.
				if(classes[i].getName().split("\\$")[1].equals("drawable")){
					drawable = classes[i];
					break;
				}
			}

			if(drawable != null){
				// Reads the static int field, whose value is the resource id.
				resid = drawable.getField(name).getInt(drawable);
			}
		}
		catch(ClassNotFoundException e){
			resid = 0;
		}
		catch(IllegalArgumentException e){
			resid = 0;
		}
		catch(SecurityException e){
			resid = 0;
		}
		catch(IllegalAccessException e){
			resid = 0;
		}
		catch(NoSuchFieldException e){
			resid = 0;
		} 

		// resid 0 means any lookup failure, so the bundled default is used instead.
		if(resid > 0){
			bitmap = BitmapFactory.decodeResource(appContext.getResources(), resid);
			imageView.setImageBitmap(bitmap);

			if (bitmap != null)
				getInstance().bitmapCache.put(name, bitmap);

			EchossLog.d("Image Load From Resource : " + resid);
		}
		else{
			// For example "stamp" becomes "default_stamp.png".
			name = "default_" + name + ".png";
			imageView.setImageBitmap(getInstance().loadBitmap(name));
		}
	}

	@SuppressLint("HandlerLeak")
	protected class DefaultHandler extends Handler {
		public String _url = "";

		@SuppressWarnings("unused")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				JSONObject resultJson = (JSONObject) msg.obj;
				String trxCode;

				try {
					// Without trxCd, the code is taken from the URL after the server prefix, e.g.
					// "/auth/SB4010.action", which still contains "SB4010".
					if (resultJson.isNull("trxCd"))
						trxCode = resultJson.getString("url").substring(getServerUrl().length());
					else
						trxCode = resultJson.getString("trxCd");
				} catch (JSONException e) {
					e.printStackTrace();
					trxCode = "";
				}

				if( trxCode.equals("SB4010") || trxCode.indexOf("SB4010") >=0 ) {
					try {
						String gubunCd = resultJson.getString("resCd");
						// Any resCd other than "0000" goes to the listener with the server's
						// message, and no settings change.
						if(!StringUtils.equals(gubunCd, "0000")) {
							String gubunMsg = resultJson.getString("resMsg");
							if (listener != null)
								listener.OnInitError(gubunCd, gubunMsg);

							return;
						}
						JSONObject resultObject = resultJson.getJSONObject("result");
						EchossLog.d("SB4010.action Result : " + resultObject.toString());
						JSONArray subResultJson = resultObject.getJSONArray("rec");

						if(subResultJson == null) {
							if (listener != null)
								listener.OnInitError("A002", getMessage("A002"));
							return;
						}

						if(appPackageName == null)
							appPackageName = appContext.getPackageName();

						// Stops at the first rec entry whose appId equals the host package name.
						for (int i = 0; i < subResultJson.length(); i++) {
							JSONObject joResult = subResultJson.getJSONObject(i);
							String appIdStr = joResult.getString("appId");
							if(appIdStr != null && appIdStr.equals(appPackageName)) {
								appIdMatched = true;
								break;
							}
						}

						if(appIdMatched == false) {
							if (listener != null)
								listener.OnInitError("A002", getMessage("A002"));
							return;
						}

						// 제외단말기 여부 체크
						if(resultObject.has("excptModlYn")) {
							// "Y" marks the device as excluded: init fails with A003 and
							// appIdMatched is cleared.
							String exceptYn = resultObject.getString("excptModlYn");
							if(exceptYn != null && exceptYn.equals("Y")){
								appIdMatched = false;
								exceptModel = true;

								if (listener != null)
									listener.OnInitError("A003", getMessage("A003"));
								return;
							}
						}

						// getString throws if either key is missing, so the outer catch reports
						// 9999.
						locationUseType = resultObject.getString("locUseTyp");
						credentialUseType = resultObject.getString("crdlUseTyp");

						if(resultObject.has("ptnTyp"))
						{
							String ptnTyp = resultObject.getString("ptnTyp");
							// Index i is enabled when its digit appears in ptnTyp: "024" enables
							// 0, 2 and 4 and disables 1 and 3.
							for(int i=0; i < patternDotCount; i++) {
								patternEnabled[i] = ptnTyp.indexOf(String.valueOf(i)) >= 0;
							}
						}

						// Each dot count is taken only when present, non-null and greater than 1;
						// otherwise the earlier value stays.
						if( resultObject.has("tchDtectDotCnt") && !resultObject.isNull("tchDtectDotCnt") ) {
							int touchDotCnt = Integer.valueOf(resultObject.getInt("tchDtectDotCnt"));
							if(touchDotCnt > 1) {
								touchDetectDotCount = touchDotCnt;
							}
						}

						if( resultObject.has("authProcDotCnt") && !resultObject.isNull("authProcDotCnt") ) {
							int authProcDotCnt = Integer.valueOf(resultObject.getInt("authProcDotCnt"));
							if(authProcDotCnt > 1) {
								authProcDotCount = authProcDotCnt;
							}
						}

						if( resultObject.has("logTrsmDotCnt") && !resultObject.isNull("logTrsmDotCnt") ) {
							int logTrsmDotCnt = Integer.valueOf(resultObject.getInt("logTrsmDotCnt"));
							if(logTrsmDotCnt > 1) {
								logSendDotCount = logTrsmDotCnt;
							}
						}

						if( resultObject.has("efectAplyDotCnt") && !resultObject.isNull("efectAplyDotCnt") ) {
							int efectAplyDotCnt = Integer.valueOf(resultObject.getInt("efectAplyDotCnt"));
							if(efectAplyDotCnt > 1) {
								effectApplyDotCount = efectAplyDotCnt;
							}
						}

						// A non-empty expoMsg replaces the S001 text returned by getMessage.
						if( resultObject.has("expoMsg") && !resultObject.isNull("expoMsg") ) {
							String exposeMessage = resultObject.getString("expoMsg");
							if(!exposeMessage.equals("")) {
								if(messages == null)
									messages = new HashMap<String, String>();
								messages.put("S001", exposeMessage);
							}
						}

						// Used when mgcFgrDotInfo is missing, null or empty.
						String fingerDotInfo = "3,4";
						if( resultObject.has("mgcFgrDotInfo") && !resultObject.isNull("mgcFgrDotInfo") ) {
							String temp = resultObject.getString("mgcFgrDotInfo");
							if(!temp.equals(""))
								fingerDotInfo = temp;
						}

						// Cleared first so the entries from an earlier response don't carry over.
						for(int i = 0; i<fingerDotEnabled.length; i++) {
							fingerDotEnabled[i] = false;
						}

						// "3,4" enables indexes 3 and 4; values not below patternDotCount are
						// ignored, and a non-numeric item throws and is reported as 9999.
						String[] dotInfoList = fingerDotInfo.split(",");
						for(int i=0; i < dotInfoList.length; i++) {
							int fingerDot = Integer.valueOf(dotInfoList[i]);
							if( fingerDot < patternDotCount ) {
								fingerDotEnabled[fingerDot] = true;
							}
						}

						// Both keys are required, since getString throws when one is missing; an
						// empty value keeps the previous DPI.
						String xDpiStr = resultObject.getString("xdpi");
						String yDpiStr = resultObject.getString("ydpi");

						if(xDpiStr != null && !xDpiStr.equals("")) {
							xDpi = (float)resultObject.getDouble("xdpi");
						}	
						if(yDpiStr != null && !yDpiStr.equals("")) {
							yDpi = (float)resultObject.getDouble("ydpi");
						}	

						if(credentialUseType != null && credentialUseType.equals("M")) {

						} else if(credentialUseType != null && credentialUseType.equals("O")) {

						} else {

						}

						EchossLog.d("DPI : (" + xDpiStr + "," + yDpiStr + ")" + 
								"\n터치 인식 허용 점수 : " + touchDetectDotCount + "점 이상" + 
								"\n승인처리 점수 : " + authProcDotCount + "점 이상" + 
								"\n로그 전송 점수 : " + logSendDotCount + "점 이상" + 
								"\n메시지 점수 : " + effectApplyDotCount + "점 이상" + 
								"\n매직핑거 실행 점수들 : " + fingerDotInfo + 
								"\n전송메시지 : " + getMessage("S001")
								);

						// Success is reported only after every setting above is stored.
						if (listener != null)
							listener.OnInit(credentialUseType, locationUseType);

					} catch (Exception e) {
						e.printStackTrace();

						if (listener != null)
							listener.OnInitError("9999", e.getMessage());
					}
				}
				break;
			case 0:
				break;
			case -1:
			case -2:
				appIdMatched = false;
				EchossManager.getInstance().retryInit();
				break;
			}
		}
	}

	@SuppressLint("HandlerLeak")
	protected class LogHandler extends Handler {
		public String _url = "";

		@Override
		public void handleMessage(Message msg) {
			EchossLog.d("Log Result : " + msg.what);
		}
	}

	protected static boolean isExceptModel() {
		return exceptModel;
	}

	/**
	 * Indexes at or beyond patternDotCount report false.
	 */
	protected static boolean isPatternEnabled(int startPoint) {
		if( startPoint < patternDotCount ) {
			return patternEnabled[startPoint];
		}

		return false;
	}

	protected static int getTouchDetectDotCount() {
		return touchDetectDotCount;
	}

	/**
	 * Checks the cache first, then decodes a classpath resource; if the resource is missing it
	 * returns null and caches nothing.
	 */
	private Bitmap loadBitmap(String name) {
		Bitmap bitmap = bitmapCache.get(name);
		if (bitmap == null) {
			InputStream is = EchossManager.class.getClassLoader().getResourceAsStream(name);
			if (is != null) {
				try {
					bitmap = BitmapFactory.decodeStream(is);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				bitmapCache.put(name, bitmap);
			}
		}

		return bitmap;
	}

	/**
	 * Returns the digest of the first signature; returns "" if the package lookup fails.
	 */
	private static String getAppSignature(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);

			for (Signature signature : packageInfo.signatures)
			{
				try
				{
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					return Base64.encodeToString(md.digest(), Base64.DEFAULT);
				} 
				catch (NoSuchAlgorithmException e)
				{
					e.printStackTrace();
				}     
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	protected static int getAuthProcDotCount() {
		return authProcDotCount;
	}

	protected static int getEffectApplyDotCount() {
		return effectApplyDotCount;
	}

	protected static float getXDpi() {
		return xDpi;
	}

	/**
	 * Does nothing if startUpdateLocation never created the location manager.
	 */
	public static void endUpdateLocation() {
		EchossManager emManager = getInstance();
		if(emManager.locationManager != null) {
			emManager.locationManager.removeUpdates(emManager.locationListener);
		}
	}

	protected static float getYDpi() {
		return yDpi;
	}

	protected static boolean isAppIdMatched() {
		return appIdMatched;
	}

	protected static Context getContext() {
		return appContext;
	}

	/**
	 * Unlike obtainInstance, this leaves appContext unchanged.
	 */
	protected static EchossManager getInstance(){
		if(instance==null)
		{
			synchronized(EchossManager.class)
			{
				instance= new EchossManager();
			}
		}
		return instance;
	}

	// SDK 테스트 & 라이브 서버 연결 분리
	public static void initEchossLib(Context context, String appId, boolean serverTestDev, boolean sysGbn, OnEchossManagerListener listener) {
		int serverStep = serverTestDev == true ? 1 : 2;
		initLib(context, appId, serverStep, sysGbn, false, null, listener);
	}

	/**
	 * Arms auto-retry; timeOut is the delay in milliseconds passed to postDelayed.
	 */
	public static void initEchossLibAutoRetry(Context context, String appId, boolean serverTestDev, boolean sysGbn, OnEchossManagerListener listener, long timeOut) {
		autoRetryStopped = false;
		autoRetry = true;
		retryDelay = timeOut;
		int serverStep = serverTestDev == true ? 1 : 2;
		initLib(context, appId, serverStep, sysGbn, false, null, listener);
	}

	/**
	 * Same as initEchossLib but sends equipTyp "MA" instead of "SA".
	 */
	public static void initEchossMngrLib(Context context, String appId, boolean serverTestDev, boolean sysGbn, OnEchossManagerListener listener) {
		int serverStep = serverTestDev == true ? 1 : 2;
		initLib(context, appId, serverStep, sysGbn, true, null, listener);
	}

	/**
	 * The echosdk.base_url system property overrides the table and gets "/auth" appended;
	 * combinations with no host return "".
	 */
	private static String getServerUrl() {

		if (System.getProperty("echosdk.base_url") != null)
			return System.getProperty("echosdk.base_url") + "/auth";
		if( nation == "nationJapan" ) {
			if(serverType == ServerType.DEV_SERVER) {
				return "";
			} else if(serverType == ServerType.TEST_SERVER) {
				return "http://203.0.113.10:12210/auth";
			} else if(serverType == ServerType.LIVE_SERVER) {
				return "http://login-jp.example/auth";
			}
		} else if( nation == "nationChina" ) {
			if(serverType == ServerType.DEV_SERVER) {
				return "";
			} else if(serverType == ServerType.TEST_SERVER) {
				return "http://203.0.113.20:12200";
			} else if(serverType == ServerType.LIVE_SERVER) {
				return "";
			}
		} else {
			if(serverType == ServerType.DEV_SERVER) {
				return "http://203.0.113.30:12200";
			}
			else if(serverType == ServerType.TEST_SERVER) {
				return "http://login-test.example";
			}
			else if(serverType == ServerType.LIVE_SERVER) {
				return "http://login.example";
			}
		}
		return "";

	}

	/**
	 * Reports A001. In auto mode the listener hears it only once, and each call schedules the init
	 * request again after retryDelay unless stopped. A failed attempt reaching DefaultHandler's
	 * -1/-2 case calls this again, so attempts repeat until stopEchossLibAutoRetry runs.
	 */
	private void retryInit() {
		String errorMsg = EchossManager.getInstance().getMessage("A001");

		if(autoRetry) {
			if(!initErrorShown) {
				if (listener != null)
					listener.OnInitError("A001", errorMsg);
				initErrorShown = true;
			}
			if(!autoRetryStopped) {
				
				final EchossManager manager = this;
				
				// new Handler() binds to the calling thread's looper, so the retry runs on that
				// thread.
				new Handler().postDelayed(new Runnable() {
					
					public void run() {
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

						params.add(new BasicNameValuePair("equipNo", manager.getDeviceId()));
						params.add(new BasicNameValuePair("modlNm", android.os.Build.MODEL));

						params = manager.encryptParams(params);

						params.add(new BasicNameValuePair("version", sdkVersion));
						params.add(new BasicNameValuePair("sysGbn" , systemGubun == true ? "D" : "R" ));
						params.add(new BasicNameValuePair("equipTyp", magicEquipType == true ? "MA" : "SA" ));
						params.add(new BasicNameValuePair("svcCd", serviceCode));

						EchossManager.getInstance().postRequest("/auth/SB4010.action", params);
					}
				}, retryDelay);
			}
		} else {
			if (listener != null)
				listener.OnInitError("A001", errorMsg);
		}
	}

	/**
	 * Builds the default messages on first use; an unknown code returns "".
	 */
	protected final String getMessage(String code) {
		if (messages == null) {
			messages = new HashMap<String, String>();
			messages.put("A001", "接続中のネットワークがありません Wi-Fiかモバイルデータを実行してからリトライしてください。");
			messages.put("A002", "App IDが正しくないため SDKはご利用いただけません。初期化を実施し、再度お試しください。");
			messages.put("A003", "支援されていない携帯電話です 利用に不便をお掛けして申し訳ありません。");
			messages.put("S001", "正確な承認のために再入力が必要です 改めて押してください。");
			messages.put("S002", "認証中です。結果を確認した後スタンプをください。");
			messages.put("S003", "ネットワーク状態が不安定です。ネットワーク状態を再確認し再度試してください。");
			messages.put("B001", "SDKが正常に初期化されず、SDK使用できません。");
			messages.put("B002", "支援されていない携帯電話です 利用に不便をお掛けして申し訳ありません。");
		}
		String message = messages.get(code);
		return message == null ? "" : message;
	}

	/**
	 * Joins the params as "name=value&..." without URL encoding, e.g. "equipNo=abc&modlNm=X", and
	 * replaces them with four fields: version, s (hex digest of time plus device id), p (encrypted
	 * time-prefixed params) and c (hex hash).
	 */
	protected final ArrayList<NameValuePair> encryptParams(ArrayList<NameValuePair> srcParams) {
		if (!encryptEnabled)
			return srcParams;

		String paramString = "";
		for (int i = 0; i < srcParams.size(); i++) {
			if (i == 0)
				paramString += srcParams.get(i).getName() + "=" + srcParams.get(i).getValue();
			else
				paramString += "&" + srcParams.get(i).getName() + "=" + srcParams.get(i).getValue();
		}

		String version = EchossManager.sdkVersion;
		String imei = getDeviceId();
		String time = String.valueOf(System.currentTimeMillis());
		byte[] checksum = null;
		byte[] checksum1 = SecureUtil.cloneDigest().digest((time + imei).getBytes());
		checksum = SecureUtil.cloneDigest().digest(checksum1);
		MessageDigest digest = SecureUtil.cloneDigest();
		digest.update(checksum);
		byte[] key = digest.digest(version.getBytes());
		String encryptedParam = "";
		try {
			// The current time is prefixed to the params before encryption, and the signature is
			// passed as the key; on failure "p" is sent as "".
			encryptedParam = AES.encrypt(time + paramString, appSignature);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The hash covers time, params, checksum1 and version in that order, so changing the order
		// changes "c".
		digest = SecureUtil.cloneDigest();
		digest.update(time.getBytes());
		digest.update(paramString.getBytes());
		digest.update(checksum1);
		byte[] hash = digest.digest(version.getBytes());

		String cString = SecureUtil.toHexString(checksum1);
		String hashString = SecureUtil.toHexString(hash);

		ArrayList<NameValuePair> rtvParams = new ArrayList<NameValuePair>();
		rtvParams.add(new BasicNameValuePair("version", version));
		rtvParams.add(new BasicNameValuePair("s", cString));
		rtvParams.add(new BasicNameValuePair("p", encryptedParam));
		rtvParams.add(new BasicNameValuePair("c", hashString));

		return rtvParams;
	}
	/**
	 * Touches with fewer dots than logSendDotCount are dropped. Fields are gathered on a new
	 * thread, and postLog is then run through a Handler on the calling thread's looper.
	 */
	protected final void sendTouchLog(Context context, int orgCount, boolean magicFlag, String code) {
		if (orgCount < logSendDotCount)
			return;

		long nowMillis = System.currentTimeMillis();
		// The first 8 characters become tchDt and the last 6 become tchTm.
		final String nowDate = DateFormatUtils.format(nowMillis, "yyyyMMddHHmmss");

		EchossLog.d("LOG -- max Count : " + orgCount + " Magic Finger : " + magicFlag + " code : " + code);

		try{
			final EchossManager manager = this;
			final Context tmpContext = context;
			final int maxCount = orgCount;
			final boolean useMagicFinger = magicFlag;
			final String authCode = code;

			final Handler callerHandler = new Handler();
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("svcCd", serviceCode));
						params.add(new BasicNameValuePair("equipNo", manager.getDeviceId()));
						params.add(new BasicNameValuePair("osTyp", "A"));
						params.add(new BasicNameValuePair("osVer", android.os.Build.VERSION.RELEASE));
						params.add(new BasicNameValuePair("modlNm", android.os.Build.MODEL));
						params.add(new BasicNameValuePair("sdkVer", EchossManager.sdkVersion));
						params.add(new BasicNameValuePair("tchTyp", authCode));
						params.add(new BasicNameValuePair("inputDotCnt", String.valueOf(maxCount)));
						params.add(new BasicNameValuePair("mgcFgrYn", useMagicFinger == true ? "Y" : "N"));

						params.add(new BasicNameValuePair("tchDt", nowDate.substring(0, 8)));
						params.add(new BasicNameValuePair("tchTm", nowDate.substring(8, 14)));

						params.add(new BasicNameValuePair("netTyp", networkType));

						params.add(new BasicNameValuePair("mcc", mobileCountryCode));
						params.add(new BasicNameValuePair("mnc", mobileNetworkCode));
						params.add(new BasicNameValuePair("lac", locationAreaCode));
						params.add(new BasicNameValuePair("cellId", cellId));
						params.add(new BasicNameValuePair("basestationId", baseStationId));
						params.add(new BasicNameValuePair("cdmaLati", baseStationLatitude));
						params.add(new BasicNameValuePair("cdmaLongti", baseStationLongitude));

						// Coordinates stay 0 when GPS and network providers are both off;
						// otherwise the last values stored by setLoc are used, which are 0 before
						// any fix.
						LocationManager locationManager = (LocationManager) EchossManager.appContext.getSystemService(Context.LOCATION_SERVICE);
						boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

						double latitude = 0;
						double longitude = 0;

						if (isGPSEnabled || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
							latitude = EchossManager.obtainInstance(EchossManager.getContext()).getLatitude();
							longitude = EchossManager.obtainInstance(EchossManager.getContext()).getLongitude();
						}

						params.add(new BasicNameValuePair("lati", String.valueOf(latitude)));
						params.add(new BasicNameValuePair("longti", String.valueOf(longitude)));

						callerHandler.post(new Runnable() {
							public void run() {
								manager.postLog(tmpContext, "/log/SL0010.action", params);
							}
						});
					} catch (Exception e) {
					}
				}
			});
			thread.start();


		} catch (Exception e) {
		}
	}

	/**
	 * Uses the TelephonyManager device id, trimmed, and falls back to ANDROID_ID when it is null.
	 */
	protected final String getDeviceId() {
		if (deviceId.equals("")) {
			TelephonyManager tmanager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (tmanager != null && tmanager.getDeviceId() != null)
				deviceId = tmanager.getDeviceId().trim();
			else
				deviceId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		return deviceId;
	}

	/**
	 * Each request gets a new DefaultHandler bound to the current thread's looper, and
	 * networkThread is overwritten.
	 */
	private void postRequest(String url, ArrayList<NameValuePair> params) {
		DefaultHandler handler = new DefaultHandler();
		handler._url = url;

		networkThread = new NetworkThread(getServerUrl() + url, params, handler);
		networkThread.start();
	}

	/**
	 * Drops the log silently when no network is available. The log hosts are a separate table, and
	 * the base_url property, when set, overrides it with "/log" before the path is appended.
	 */
	final void postLog(Context context, String url, ArrayList<NameValuePair> params) {
		if (!NetworkCheck.isAvailable(context))
			return;

		LogHandler handler = new LogHandler();
		handler._url = url;

		String realUrl = "";

		if( nation == "nationJapan" ) {
			if(serverType == ServerType.DEV_SERVER) {
				realUrl = "";
			} else if(serverType == ServerType.TEST_SERVER) {
				realUrl = "http://203.0.113.10:12210/log";
			} else if(serverType == ServerType.LIVE_SERVER) {
				realUrl = "http://login-jp.example/log";
			}
		} else if( nation == "nationChina" ) {
			if(serverType == ServerType.DEV_SERVER) {
				realUrl = "";
			} else if(serverType == ServerType.TEST_SERVER) {
				realUrl = "http://203.0.113.20:12300";
			} else if(serverType == ServerType.LIVE_SERVER) {
				realUrl = "";
			}
		} else {
			if(serverType == ServerType.DEV_SERVER) {
				realUrl = "http://203.0.113.30:12300";
			}
			else if(serverType == ServerType.TEST_SERVER) {
				realUrl = "http://stats-test.example";
			}
			else if(serverType == ServerType.LIVE_SERVER) {
				realUrl = "http://stats.example";
			}
		}

		if (System.getProperty("echosdk.base_url") != null)
			realUrl = System.getProperty("echosdk.base_url") + "/log";
		realUrl = realUrl + url;

		networkThread = new NetworkThread(realUrl, params, handler);
		networkThread.start();
	}

	protected final double getLatitude() {
		return latitude;
	}

	protected final double getLongitude() {
		return longitude;
	}

	/**
	 * OnInit gets the credential and location use types from a successful reply; OnInitError gets
	 * a code (A001, A002, A003, 9999 or the server's resCd) and a message.
	 */
	public interface OnEchossManagerListener {
		public void OnInit(String credentialUseType, String locationUseType);
		public void OnInitError(String code, String message);
	}

	/**
	 * Asks the best enabled coarse provider for updates every 1000 ms or 50 m; with no enabled
	 * provider nothing is requested.
	 */
	public static void startUpdateLocation(Context mContext) {
		EchossManager emManager = getInstance();
		if(emManager.locationManager == null)
			emManager.locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);

		String provider = emManager.locationManager.getBestProvider(criteria, true);
		if (provider != null)
			emManager.locationManager.requestLocationUpdates(provider, 1000, 50.0f, emManager.locationListener, null); 
	}

	/**
	 * A null fix is ignored and the previous coordinates are kept.
	 */
	public static void setLoc(Location loc) { 
		EchossManager emManager = getInstance();
		emManager.lastLocation = loc;
		if (emManager.lastLocation != null) { 
			emManager.latitude = emManager.lastLocation.getLatitude();
			emManager.longitude = emManager.lastLocation.getLongitude();
		} 
	} 

	/**
	 * Stops new retries from being scheduled; an attempt that is already posted still runs.
	 */
	public static void stopEchossLibAutoRetry() {
		autoRetryStopped = true;
	}
}
