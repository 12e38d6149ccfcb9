/*
 * A service that, when created, opens the ScanLogStore, clears all stored entries, closes the
 * store and stops itself. Any error on the way is reported.
 */
package com.alvorix.reaf.sdk.timer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alvorix.reaf.sdk.util.ErrorReporter;
import com.alvorix.reaf.sdk.util.ScanLogStore;

public class LogDropService extends Service {

	public LogDropService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		try {
			super.onCreate();
			try {
				ScanLogStore db = new ScanLogStore(this);
				db.open();
				db.clearAll();
				db.close();
				stopSelf();
			} catch (Throwable e) {
				ErrorReporter.reportError(this, e);
			}
		} catch (Throwable e) {
			ErrorReporter.reportError(this, e);
		}
	}

	@Override
	public void onDestroy() {
		return;
	}


}
