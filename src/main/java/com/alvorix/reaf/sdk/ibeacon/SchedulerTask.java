/*
 * The timer task used by MonitoringScheduler: each period it calls
 * ReafService.startRegionMonitoring and reports any throwable, so no exception escapes to the
 * java.util.Timer thread.
 */
package com.alvorix.reaf.sdk.ibeacon;

import java.util.TimerTask;

import com.alvorix.reaf.sdk.util.ErrorReporter;

final class SchedulerTask extends TimerTask {

	final MonitoringScheduler scheduler;

	SchedulerTask(MonitoringScheduler scheduler) {
		this.scheduler = scheduler;
	}

	@Override
	public final void run() {
		try {
			ReafService.startRegionMonitoring(scheduler.service);
		} catch (Throwable e) {
			ErrorReporter.reportError(scheduler.service, e);
		}
	}

}
