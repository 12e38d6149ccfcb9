/*
 * Runs once a second on the service's daemon poll timer and hands each tick to the captured
 * Handler. The beacon and ids fixed at check-in start are kept here for LocationPollRunnable to
 * read.
 */
package com.alvorix.reaf.sdk.ibeacon;

import android.os.Handler;

import java.util.TimerTask;

import jp.melvilia.sdk.core.scan.BeaconProximity;

final class LocationTimerTask extends TimerTask {

	final ReafService service;
	final Handler handler;
	final BeaconProximity beacon;
	final String mediumId;
	final String cuid;
	final String mid;
	final int versionCode;

	LocationTimerTask(ReafService service, Handler handler, BeaconProximity beacon, String mediumId, String cuid, String mid, int versionCode) {
		this.service = service;
		this.handler = handler;
		this.beacon = beacon;
		this.mediumId = mediumId;
		this.cuid = cuid;
		this.mid = mid;
		this.versionCode = versionCode;
	}

    @Override
    public final void run() {
		// Posting moves the service state changes off the timer thread onto the handler's looper
		// thread.
		handler.post(new LocationPollRunnable(this));
	}
}
