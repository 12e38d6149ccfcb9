/*
 * A timer task that, on each run, starts ranging ReafService.reafRegion on the service's beacon
 * manager.
 */
package com.alvorix.reaf.sdk.ibeacon;

import java.util.TimerTask;

final class ScanTimerTask extends TimerTask {

	final ReafService service;

	ScanTimerTask(ReafService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		service.beaconManager.startRanging(ReafService.reafRegion);
	}
}
