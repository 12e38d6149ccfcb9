/*
 * Gates logcat output and optional in-process broadcasts behind the static enabled switch, which
 * loadEnabledFlag sets from the app manifest's meta-data. Each level (debug, info, verbose, warn,
 * error) has a short form that passes null context and action, so it writes only to logcat. The
 * four-argument form also calls sendLogBroadcast, which posts the same text under an action
 * string, such as the one getLogBroadcastAction reads. Until loadEnabledFlag stores true, every
 * logging call does nothing.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

class Logger {
	private static final String logTag = "c";
	static boolean enabled = false;

	/**
	 * Returns null when the package lookup fails, when the app has no meta-data bundle, or when
	 * the key is absent, since Bundle.getString gives null for a missing key.
	 */
	static String getLogBroadcastAction(final Context appContext) {
		PackageManager packageManager = appContext.getPackageManager();
		ApplicationInfo appInfo;
		try {
			appInfo = packageManager.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			// ないことはあり得ない
			return null;
		}
		if (appInfo.metaData == null) {
			return null;
		}
		return appInfo.metaData.getString("NTT_O2O_SDK_LOG_BROADCAST_ACTION");
	}

	/**
	 * Builds a newline-separated dump of a message for logging. Types 1 and 2 print type, text,
	 * url and isWebView, and type 3 adds DelayTime. Any other type prints only the type and a
	 * no-message marker, and a null message gives an empty string. Example: a type 3 message
	 * yields five key=value lines.
	 */
	static String formatMessage(ApidMessage message) {
		if (message == null) {
			return "";
		}

		StringBuffer messagebuf = new StringBuffer();

		switch(message.type) {
		case 1:
		case 2:
			messagebuf.append("MsgType=" + message.type);
			messagebuf.append("\n");
			messagebuf.append("MsgText=" + message.text);
			messagebuf.append("\n");
			messagebuf.append("MsgUrl=" + message.url);
			messagebuf.append("\n");
			messagebuf.append("isWebView=" + message.isWebView);
			break;
		case 3:
			messagebuf.append("MsgType=" + message.type);
			messagebuf.append("\n");
			messagebuf.append("MsgText=" + message.text);
			messagebuf.append("\n");
			messagebuf.append("MsgUrl=" + message.url);
			messagebuf.append("\n");
			messagebuf.append("isWebView=" + message.isWebView);
			messagebuf.append("\n");
			messagebuf.append("DelayTime=" + message.delay);
			break;
		default:
			// メッセージなし
			messagebuf.append("MsgType=" + message.type);
			messagebuf.append("\n");
			messagebuf.append("メッセージなし");
			break;
		}
		// Every non-empty result ends with a newline, so dumps that are joined together stay on
		// separate lines.
		messagebuf.append("\n");

		return messagebuf.toString();
	}

	/**
	 * Returns early without a context or with an empty action, and the short logging overloads
	 * rely on this by passing null for both. The text travels in the "log_broadcast" extra through
	 * LocalBroadcastManager, so only receivers in this process get it.
	 */
	static void sendLogBroadcast(final Context appContext, final String action, final String message) {
		if (appContext == null || HttpUtil.isEmpty(action)) {
			return;
		}
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("log_broadcast", message);
		localBroadcastManager.sendBroadcast(intent);
	}

	final static void debug(final String tag, final String message) {
		debug(tag, message, null, null);
	}
	
	final static void debug(final String tag, final String message, final Context appContext, final String action) {
		if(enabled) {
			Log.d(tag, message);
			sendLogBroadcast(appContext, action, message);
		}
	}
	
	/**
	 * Formats only while logging is enabled, so disabled calls skip the String.format work. If the
	 * format and arguments do not match, the exception is caught and the raw format string is
	 * logged instead.
	 */
	static void infoFormatted(String tag, String format, Object... args) {
		if(enabled) {
			try {
				String message = String.format(format, args);
				Log.i(tag, message);
			} catch(Exception e) {
				// The fallback format has one %s and gets one argument, so this recursive call
				// does not fail again and the recursion stops after one level.
				infoFormatted(logTag, "****String.format err: %s", format);
			}
		}
	}

	final static void error(final String tag, final Throwable tr) {
		error(tag, tr, null, null);
	}
	
	final static void error(final String tag, final Throwable tr, final Context appContext, final String action) {
		if(enabled) {
			Log.e(tag, Log.getStackTraceString(tr));
			sendLogBroadcast(appContext, action, Log.getStackTraceString(tr));
		}
	}

	final static void error(final String tag, final String message) {
		error(tag, message, null, null);
	}

	final static void error(final String tag, final String message, final Context appContext, final String action) {
		if(enabled) {
			Log.e(tag, message);
			sendLogBroadcast(appContext, action, message);
		}
	}

	public static boolean loadEnabledFlag(Context appContext) {
        // Cleared first so that a failed lookup leaves logging off instead of keeping an earlier
        // value.
        enabled = false;
		PackageManager packageManager = appContext.getPackageManager();
        ApplicationInfo appInfo;
        try {
            appInfo = packageManager.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (appInfo.metaData == null) {
            return false;
        }
        // A missing entry defaults to false, and the stored value is also what this method
        // returns.
        enabled = appInfo.metaData.getBoolean("NTT_O2O_SDK_LOG_ENABLED", false);
        return enabled;
    }
	
	final static void info(final String tag, final String message) {
		info(tag, message, null, null);
	}

	final static void info(final String tag, final String message, final Context appContext, final String action) {
		if(enabled) {
			Log.i(tag, message);
			sendLogBroadcast(appContext, action, message);
		}
	}

	final static void verbose(final String tag, final String message) {
		verbose(tag, message, null, null);
	}

	final static void verbose(final String tag, final String message, final Context appContext, final String action) {
		if(enabled) {
			Log.v(tag, message);
			sendLogBroadcast(appContext, action, message);
		}
	}

	final static void warn(final String tag, final String message) {
		warn(tag, message, null, null);
	}

	final static void warn(final String tag, final String message, final Context appContext, final String action) {
		if(enabled) {
			Log.w(tag, message);
			sendLogBroadcast(appContext, action, message);
		}
	}
}
