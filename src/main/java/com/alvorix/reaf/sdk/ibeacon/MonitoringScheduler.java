/*
 * Runs region monitoring on a cycle, using a daemon java.util.Timer that fires a SchedulerTask,
 * which calls ReafService.startRegionMonitoring. start cancels any earlier timer and task before
 * it creates new ones, so one instance keeps at most one schedule running. stop cancels both and
 * resets the intervals to -1, and all three public methods are synchronized on the instance.
 */
package com.alvorix.reaf.sdk.ibeacon;

import java.util.Timer;
import java.util.TimerTask;

import com.alvorix.reaf.sdk.util.ErrorReporter;

final class MonitoringScheduler { // iBeaconのスキャン制御専用タイマー

	final ReafService service;
	private long intervalMs;
	private long scanDurationMs;
	@SuppressWarnings("unused")
	private boolean running;
	private Timer timer;
	private TimerTask task;

	MonitoringScheduler(ReafService service, long intervalMs, long scanDurationMs) {
		this.service = service;
		// -1 means unset; start schedules nothing while either value is zero or below.
		this.intervalMs = -1;
		this.scanDurationMs = -1;
		running = false;
		this.intervalMs = intervalMs;
		this.scanDurationMs = scanDurationMs;
	}

	/**
	 * スケジュールを開始する。
	 */
	public synchronized void start() {
		try {
			// After stop both values are -1, so start does nothing until setIntervals supplies
			// positive values.
			if (intervalMs > 0 && scanDurationMs > 0) {
				if (task != null) {
					task.cancel();
					task = null;
				}
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				task = new SchedulerTask(this);
				// The daemon flag keeps this timer thread from holding the process open, and the
				// hash code gives each instance its own thread name.
				timer = new Timer("MonitoringScheduling" + hashCode(), true);
				// 最初に10ミリ秒待機して開始+スキャン間隔ごとにタスクを起動する。
				// スケジューリングタイマーは、周期ごとに監視を動作・停止する。
				timer.scheduleAtFixedRate(task, 10, intervalMs + scanDurationMs);
				running = true;
			}
		} catch (Throwable e) {
			ErrorReporter.reportError(service, e);
		}
	}

	/**
	 * スケジュールを変更する。
	 * @param intervalMs 間隔ミリ秒
	 * @param scanDurationMs スキャン時間ミリ秒
	 */
	public synchronized void setIntervals(long intervalMs, long scanDurationMs) {
		// New values are only stored; the running timer keeps its old period until start is called
		// again.
		this.intervalMs = intervalMs;
		this.scanDurationMs = scanDurationMs;
	}

	/**
	 * スケジュールを停止する。
	 */
	public synchronized void stop() {
		try {
			if (task != null) {
				task.cancel();
				task = null;
			}

			if (timer != null) {
				// スレッドを停止する。
				timer.cancel();
				timer = null;
			}
			running = false;
			intervalMs = -1;
			scanDurationMs = -1;
		} catch (Throwable e) {
			ErrorReporter.reportError(service, e);
		}
	}
}
