package com.nortadex.echosdk;

import android.util.Log;

public class EchossLog {

	private static final String TAG = "echosdk";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		Log.d(tag, msg, tr);
	}
}
