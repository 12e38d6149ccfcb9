/*
 * Runs a Bluetooth LE scan for beacons, keeps the beacons seen that match the registered filters,
 * grouped by UUID, and ages them out. Scan callbacks parse each record in handleScanResult, store
 * it in BeaconMap and notify the ScanListener. All timed work (expiry ticks, the scan timeout,
 * adapter and screen events, and low-power restarts) is posted as numbered messages to one
 * ScanHandler on the caller's looper. startScan and stopScan add and remove filters: the real scan
 * starts with the first filter and stops when the last one is removed. In low-power mode the scan
 * cycles through stop, pause and restart, using durations from BeaconTiming.
 */
package jp.melvilia.sdk.core.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

final class BeaconScanner {
	private static final String TAG;
	/**
	 * Static, so it is shared by every instance. It is set once any matching beacon reports low
	 * power and is cleared only in stopScanInternal.
	 */
	private static boolean lowPowerMode;
	/**
	 * Copied from BeaconTiming at class load; when true, the low-power restart messages 1010 and
	 * 1011 are never acted on.
	 */
	private static final boolean problemDevice;
	private boolean scanning;
	private final PowerManager powerManager;
	private final AdapterWrapper adapter;
	private HandsetEventReceiver eventReceiver;
	private ExpiryTimer expiryTimer;
	/**
	 * True between a restart's stop of the LE scan and its resume; it blocks a second, overlapping
	 * restart.
	 */
	private volatile boolean paused;
	private BluetoothAdapter.LeScanCallback scanCallback;
	/**
	 * Elapsed-realtime ms after which the scan stops; every startScan call moves it forward.
	 */
	private long scanDeadline;
	private long scanTimeout;
	/**
	 * Counts scan callbacks down to the next deadline check.
	 */
	private int callbackCountdown;
	private final ScanListener listener;
	private final Context context;
	private final BeaconFilterList filters;
	private final BeaconMap beacons;
	private final Handler handler;
	/**
	 * Holds the data of one scan callback. With shareRecord false the record bytes are copied, so
	 * later writes by the caller do not reach them.
	 */
	private class ScanResult2 {
		BluetoothDevice device;
		int rssi;
		byte[] scanRecord;

		ScanResult2(BluetoothDevice device, int rssi, byte[] scanRecord, boolean shareRecord) {
			super();
			this.device = device;
			this.rssi = rssi;
			if (shareRecord) {
				this.scanRecord = scanRecord;
			} else {
				this.scanRecord = new byte[scanRecord.length];
				System.arraycopy(scanRecord, 0, this.scanRecord, 0, scanRecord.length);
			}

		}
	}
	/**
	 * Sends start, stop and enabled checks to MockScanner when LogConfig reports it available and
	 * returns a scanner; otherwise they go to the platform adapter.
	 */
	private class AdapterWrapper {
		/**
		 * Stays -1 until the first start. It is reset on every start, including low-power
		 * restarts, so scanElapsedMs measures from the latest restart.
		 */
		private volatile long scanStartTime;
		private final boolean useMock;
		private final BluetoothAdapter bluetoothAdapter;

		AdapterWrapper(Context ctx) {
			super();
			this.scanStartTime = -1L;
			this.useMock = LogConfig.isAvailable();
			if (this.useMock && LogConfig.debugEnabled) {
				Log.i("BeaconSdk", new StringBuilder(String.valueOf(BeaconScanner.TAG)).append("::::: USE_MOCK :::::").toString());
			}

			// A null BluetoothManager means there is no Bluetooth support, and construction fails.
			BluetoothManager manager = (BluetoothManager)ctx.getSystemService("bluetooth");
			if (manager == null) {
				throw new RuntimeException("Bluetooth not available.");
			} else {
				this.bluetoothAdapter = manager.getAdapter();
			}
		}

		public boolean isAdapterEnabled() {
			if (this.useMock) {
				MockScanner mock = LogConfig.getScanner();
				if (mock != null) {
					return mock.isScanning();
				}
			}

			return this.bluetoothAdapter.isEnabled();
		}

		public boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
			this.scanStartTime = BeaconTiming.elapsedMillis();
			if (this.useMock) {
				MockScanner mock = LogConfig.getScanner();
				if (mock != null) {
					return mock.startScan(callback);
				}
			}

			return this.bluetoothAdapter.startLeScan(callback);
		}

		public long scanElapsedMs() {
			if (this.scanStartTime < 0L) {
				return -1L;
			}

			return BeaconTiming.elapsedMillis() - this.scanStartTime;
		}

		public void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
			if (this.useMock) {
				MockScanner mock = LogConfig.getScanner();
				if (mock != null) {
					mock.stopScan(callback);
					return;
				}
			}

			this.bluetoothAdapter.stopLeScan(callback);
		}
	}
	/**
	 * Beacons grouped by UUID. Every method is synchronized because scan callbacks add entries
	 * while handler messages expire and query them.
	 */
	private class BeaconMap extends HashMap<UUID, ArrayList<ScannedBeacon>> {

		synchronized void removeExpired(long now) {
			// A value of -1 disables the restart check. In low-power mode it becomes the next rest
			// duration (900 ms plus the next pause, e.g. 1100), but only once the current scan has
			// run at least that long.
			long restDuration = -1L;
			boolean restartRequested = false;
			if (!BeaconScanner.problemDevice && BeaconScanner.lowPowerMode && BeaconScanner.this.scanning && BeaconScanner.this.adapter != null) {
				// Each call advances BeaconTiming's shared pause index, so it also shifts the
				// pause that restartScan picks next.
				long candidate = BeaconTiming.nextRestDuration(BeaconScanner.lowPowerMode);
				if (candidate <= BeaconScanner.this.adapter.scanElapsedMs()) {
					restDuration = candidate;
				}
			}

			// Empty UUID keys are collected and removed after the loop, because removing from the
			// map while iterating its keySet would throw ConcurrentModificationException.
			ArrayList<UUID> emptyKeys = null;
			for (UUID uuid : this.keySet()) {
				ArrayList<ScannedBeacon> list = this.get(uuid);
				if (list != null) {
					Iterator<ScannedBeacon> iterator = list.iterator();

					while (iterator.hasNext()) {
						ScannedBeacon beacon = iterator.next();
						// Example in low-power mode: the timeout is 20000 and the warning 11000,
						// so a beacon 12000 ms old is marked expiring and one 21000 ms old is
						// removed.
						long age = now - beacon.getTimestamp();
						if (BeaconTiming.getExpiryTimeout(BeaconScanner.lowPowerMode) < age) {
							iterator.remove();
						} else if (BeaconTiming.getExpiryWarning(BeaconScanner.lowPowerMode) < age) {
							beacon.markExpiring();
						}

						// A beacon unseen for longer than the rest period triggers one scan restart
						if (!BeaconScanner.problemDevice && BeaconScanner.lowPowerMode && !restartRequested && 0L <= restDuration
								&& restDuration < age && !BeaconScanner.this.handler.hasMessages(1011)) {
							restartRequested = true;
							BeaconScanner.this.handler.sendEmptyMessage(1011);
						}
					}

					if (list.isEmpty()) {
						if (emptyKeys == null) {
							emptyKeys = new ArrayList<>();
						}

						emptyKeys.add(uuid);
					}
				}
			}

			if (emptyKeys != null) {
				for (UUID uuid : emptyKeys) {
					this.remove(uuid);
				}
			}
		}

		/**
		 * An entry already in the list that equals the new beacon by ScannedBeacon.equals is
		 * updated in place; otherwise the beacon is appended.
		 */
		synchronized void addBeacon(ScannedBeacon beacon) {
			UUID uuid = beacon.uuid;
			ArrayList<ScannedBeacon> list = this.get(uuid);
			if (list == null) {
				list = new ArrayList<>();
				list.add(beacon);
				this.put(uuid, list);
			} else {
				int index = list.indexOf(beacon);
				if (index < 0) {
					list.add(beacon);
				}
				else {
					list.get(index).update(beacon);
				}
			}
		}

		/**
		 * A null filter asks whether any beacon is stored at all; otherwise only the list for the
		 * filter's UUID is searched.
		 */
		synchronized boolean hasMatch(BeaconFilter filter) {
			if (filter == null) {
				return !this.isEmpty();
			}

			ArrayList<ScannedBeacon> list = this.get(filter.uuid);
			if (list != null) {
				Iterator<ScannedBeacon> iterator = list.iterator();
				while (iterator.hasNext()) {
					if (filter.matches(iterator.next())) {
						return true;
					}
				}
			}

			return false;
		}

		/**
		 * Returns a new list of BeaconProximity wrappers. A null filter yields an empty list,
		 * unlike hasMatch.
		 */
		synchronized ArrayList<BeaconProximity> getMatches(BeaconFilter filter) {
			ArrayList<BeaconProximity> result = new ArrayList<>();
			if (filter == null) {
				return result;
			}

			ArrayList<ScannedBeacon> list = this.get(filter.uuid);
			if (list != null) {
				for (ScannedBeacon beacon : list) {
					if (filter.matches(beacon)) {
						result.add(new BeaconProximity(beacon));
					}
				}
			}

			return result;
		}
	}
	/**
	 * Posts message 1002 to the handler once a second, so expiry runs on the handler thread rather
	 * than the timer thread.
	 */
	private class ExpiryTimer extends TimerTask {
		private Timer timer;

		/**
		 * A TimerTask can be scheduled only once, so updateExpiryTimer creates a new ExpiryTimer
		 * for each start instead of restarting this one. The Timer runs as a daemon thread, and
		 * the first tick comes after 1000 ms.
		 */
		public void start() {
			this.timer = new Timer("BeaconExpiredTimer" + this.hashCode(), true);
			this.timer.scheduleAtFixedRate(this, 1000L, 1000L);
		}

		public void stop() {
			if (this.timer != null) {
				this.timer.cancel();
			}

			this.timer = null;
		}

		@Override
		public void run() {
			BeaconScanner.this.handler.sendEmptyMessage(1002);
		}
	}
	private class HandsetEventReceiver extends BroadcastReceiver {

		public IntentFilter createFilter() {
			IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
			filter.addAction("android.intent.action.SCREEN_ON");
			filter.addAction("android.intent.action.SCREEN_OFF");
			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
				// 12 is STATE_ON and leads to a restart check (1006). 10 (STATE_OFF) and 13
				// (STATE_TURNING_OFF) end the scan via 1004. Other states, and the MIN_VALUE
				// default for a missing extra, are ignored.
				int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -2147483648);
				if (state == 12) {
					BeaconScanner.this.handler.sendEmptyMessage(1006);
				}
				else {
					if (state != 10) {
						if (state != 13) {
							return;
						}
					}

					BeaconScanner.this.handler.sendEmptyMessage(1004);
				}
			}
			else {
				if ("android.intent.action.SCREEN_ON".equals(action)) {
					BeaconScanner.this.handler.sendEmptyMessage(1003);
					return;
				}

				if ("android.intent.action.SCREEN_OFF".equals(action)) {
					return;
				}

			}
		}
	}
	/**
	 * Runs on the looper of the handler given to the constructor, so all message handling is
	 * serialized on that thread.
	 */
	private class ScanHandler extends Handler {
		public ScanHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			// Exceptions are logged and swallowed, so a failing message never propagates to the
			// looper.
			try {
				if (message.what == 1002) {
					this.checkExpiry();
					return;
				}
				if (message.what == 1004) {
					this.onBluetoothOff();
					return;
				}
				if (message.what == 1003) {
					this.onScreenOn();
					return;
				}
				if (message.what == 1005) {
					this.checkTimeout();
					return;
				}

				// When problemDevice is false and lowPowerMode is set, 1010 and 1011 restart the
				// scan, and 1011 first drops a pending 1010. Otherwise only 1006 restarts. Any
				// other code is ignored.
				if (!BeaconScanner.problemDevice && BeaconScanner.lowPowerMode) {
					switch (message.what) {
						case 1010:
							break;
						case 1011:
							this.removeMessages(1010);
							break;
						default:
							return;
					}
				} else if (message.what != 1006) {
					return;
				}
				BeaconScanner.this.restartScan();
			} catch (Exception e1) {
				if (LogConfig.available) {
					Log.e("BeaconSdk", "handler caught " + e1, e1);
				}
			}
		}

		private void checkExpiry() {
			long now = BeaconTiming.elapsedMillis();
			BeaconScanner.this.beacons.removeExpired(now);
			if (BeaconScanner.this.listener != null) {
				BeaconScanner.this.listener.onTimerTick();
			}

			// Stops the timer once nothing is left to expire; handleScanResult starts it again on
			// the next sighting.
			if (BeaconScanner.this.beacons.isEmpty()) {
				BeaconScanner.this.updateExpiryTimer();
			}
		}

		private void checkTimeout() {
			if (!BeaconScanner.this.scanning) {
				return;
			}
			// The 1005 message armed at start can arrive before a deadline that startScan later
			// pushed back. Example: with the 1800000 ms timeout and a second startScan 600000 ms
			// in, the first message finds 600000 ms remaining and re-posts itself for that long.
			long remaining = BeaconScanner.this.scanDeadline - BeaconTiming.elapsedMillis();
			if (remaining <= 0L) {
				if (LogConfig.available) {
					Log.w("BeaconSdk", "Automatically stops LeScan for timeout.");
				}

				ScanListener scanListener = BeaconScanner.this.listener;
				if (scanListener != null) {
					// -3 tells the listener the scan timed out.
					scanListener.onError(null, -3);
				}
				BeaconScanner.this.stopScanInternal();
			} else {
				this.sendEmptyMessageDelayed(1005, remaining);
			}
		}

		private void onBluetoothOff() {
			if (BeaconScanner.this.scanning) {
				ScanListener scanListener = BeaconScanner.this.listener;
				if (scanListener != null) {
					// -2 tells the listener Bluetooth went off during a scan.
					scanListener.onError(null, -2);
				}

				BeaconScanner.this.stopScanInternal();
			}
		}

		private void onScreenOn() {
			// The screen state is re-read from PowerManager before notifying, and the listener is
			// notified only while a scan runs.
			if (BeaconScanner.this.powerManager.isScreenOn()) {
				if (BeaconScanner.this.scanning) {
					ScanListener scanListener = BeaconScanner.this.listener;
					if (scanListener != null) {
						scanListener.onDisplay();
					}
				}

			}
		}

	}
	static {
		TAG = new StringBuilder(String.valueOf(BeaconScanner.class.getSimpleName())).append(".").toString();
		problemDevice = BeaconTiming.problemDevice;
	}

	/**
	 * context must be non-null. handler only supplies the looper, but it must be non-null too.
	 */
	BeaconScanner(Context context, ScanListener listener, Handler handler) {
		super();
		this.paused = false;
		this.filters = new BeaconFilterList();
		this.beacons = new BeaconMap();
		// Default scan timeout: 1800000 ms, which is 30 minutes.
		this.scanTimeout = 1800000L;
		this.callbackCountdown = 64;
		// The record array is passed on without copying (shareRecord true), because
		// handleScanResult parses it synchronously inside the callback.
		this.scanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				// The scan deadline is only checked once every 64 callbacks
				if (--BeaconScanner.this.callbackCountdown <= 0) {
					// Once the deadline passes the countdown is not reset. Every later callback
					// then re-checks, posts another 1005 and drops its result until checkTimeout
					// stops the scan.
					if (BeaconScanner.this.scanDeadline < BeaconTiming.elapsedMillis()) {
						if (LogConfig.debugEnabled) {
							Log.w("BeaconSdk", "Automatically stops LeScan for timeout.");
						}
						BeaconScanner.this.handler.sendEmptyMessage(1005);
						return;
					}

					BeaconScanner.this.callbackCountdown = 64;
				}

				if (BeaconScanner.this.scanning && scanRecord != null) {
					BeaconScanner.this.handleScanResult(new ScanResult2(device, rssi, scanRecord, true));
				}
			}
		};
		assert context != null;
		this.context = context;
		this.adapter = new AdapterWrapper(context);
		if (this.adapter == null) {
			throw new RuntimeException("BluetoothAdapter not available.");
		}

		this.powerManager = (PowerManager)context.getSystemService("power");
		this.listener = listener;
		this.handler = new ScanHandler(handler.getLooper());
	}

	/**
	 * Ignores records that ScannedBeacon.parse rejects (null) and beacons whose identifier matches
	 * no registered filter.
	 */
	private void handleScanResult(ScanResult2 result) {
		if (!this.scanning) {
			return;
		}

		ScannedBeacon beacon = ScannedBeacon.parse(result.device, result.rssi, result.scanRecord);
		if (beacon != null && this.filters.containsIdentifier(beacon)) {
			// One low-power beacon switches the static mode on for every scanner until a scan stop
			// clears it.
			if (beacon.isLowPower()) {
				BeaconScanner.lowPowerMode = true;
			}

			// Each matching sighting pushes the pending 1010 restart back by a fresh scan
			// duration. A restart therefore follows only a gap of that length with no sightings,
			// e.g. 800 ms when the index is first advanced.
			if (!BeaconScanner.problemDevice && BeaconScanner.lowPowerMode) {
				this.handler.removeMessages(1010);
				this.handler.sendEmptyMessageDelayed(1010, BeaconTiming.nextScanDuration(BeaconScanner.lowPowerMode));
			}

			this.beacons.addBeacon(beacon);
			if (this.listener != null) {
				this.listener.onSighting(beacon);
			}

			this.updateExpiryTimer();
		}
	}

	/**
	 * Also clears lowPowerMode and all stored beacons, so the next start begins in normal mode
	 * with an empty map. The receiver is unregistered in finally even if stopping throws.
	 */
	private synchronized void stopScanInternal() {
		if (!this.scanning) {
			return;
		}

		try {
			this.adapter.stopLeScan(this.scanCallback);
			this.scanning = false;
			BeaconScanner.lowPowerMode = false;
			if (this.expiryTimer != null) {
				this.expiryTimer.stop();
				this.expiryTimer = null;
			}

			this.beacons.clear();
		}
		catch (Exception e1) {
			if (LogConfig.available) {
				Log.e("BeaconSdk", new StringBuilder("stopScanInternal - caught ").append(e1).toString(), e1);
			}
		}
		finally {
			this.stopHandsetEventReceiver();
		}
	}

	/**
	 * The scan keeps running while any filter remains. The return value tells whether it is still
	 * scanning, so false means it stopped.
	 */
	boolean stopScan(BeaconFilter filter) {
		this.filters.removeIdentifier(filter);
		if (this.filters.isEmpty()) {
			this.stopScanInternal();
		}

		return this.scanning;
	}

	boolean hasBeacons(BeaconFilter filter) {
		return this.beacons.hasMatch(filter);
	}

	ArrayList<BeaconProximity> getBeacons(BeaconFilter filter) {
		return this.beacons.getMatches(filter);
	}

	/**
	 * Returns true if already scanning, and false if the adapter is disabled or the start fails or
	 * throws. The receiver and the 1005 timeout are set up before starting. On failure, finally
	 * unregisters the receiver, and checkTimeout ignores the leftover 1005 message because
	 * scanning is false.
	 */
	private synchronized boolean startScanInternal() {
		if (this.scanning) {
			return true;
		}

		if (!this.adapter.isAdapterEnabled()) {
			if (LogConfig.available) {
				Log.w("BeaconSdk", "startLeScan - BT device not enabled.");
			}
			return false;
		}

		try {
			this.startHandsetEventReceiver();
			this.handler.removeMessages(1005);
			this.handler.sendEmptyMessageDelayed(1005, this.scanTimeout);
			if (!this.adapter.startLeScan(this.scanCallback)) {
				if (LogConfig.available) {
					Log.w("BeaconSdk", "startScanInternal - failed.");
				}
				return false;
			}

			this.scanning = true;
			// A successful start ends any restart that was mid-pause, so that restart's delayed
			// resume sees paused false and does nothing.
			if (!BeaconScanner.problemDevice && BeaconScanner.lowPowerMode && this.paused) {
				this.paused = false;
				this.handler.removeMessages(1010);
			}
		}
		catch (Exception e1) {
			if (LogConfig.available) {
				Log.e("BeaconSdk", new StringBuilder("startScanInternal - caught ").append(e1).toString(), e1);
			}
			return this.scanning;
		}
		finally {
			if (!this.scanning) {
				this.stopHandsetEventReceiver();
			}
		}

		return true;
	}

	/**
	 * Any earlier receiver is unregistered first, so only one stays registered. The application
	 * context is used both to register and to unregister.
	 */
	private void startHandsetEventReceiver() {
		if (this.eventReceiver != null) {
			this.stopHandsetEventReceiver();
		}

		try {
			this.eventReceiver = new HandsetEventReceiver();
			this.context.getApplicationContext().registerReceiver(this.eventReceiver, this.eventReceiver.createFilter());
		}
		catch (Exception e1) {
			if (!LogConfig.available) return;
			Log.e("BeaconSdk", new StringBuilder("startHandsetEventReceiver(): ").append(e1).toString(), e1);
		}

	}

	/**
	 * The field is cleared in finally even if unregistering throws.
	 */
	private void stopHandsetEventReceiver() {
		if (this.eventReceiver != null) {
			try {
				this.context.getApplicationContext().unregisterReceiver(this.eventReceiver);
			}
			catch (Exception e1) {
				if (LogConfig.available) {
					Log.e("BeaconSdk", new StringBuilder(String.valueOf(BeaconScanner.TAG)).append("stopHandsetEventReceiver(): ").append(e1).toString(), e1);
				}
			}
			finally {
				this.eventReceiver = null;
			}

		}
	}

	// Stops the LE scan for a short pause and then starts it again
	private void restartScan() {
		// paused stays true while the scan is stopped, so a restart requested during the pause is
		// skipped. The delayed resume checks paused again and does nothing if startScanInternal
		// has already resumed.
		synchronized (this) {
			if (!this.scanning || this.adapter == null) {
			} else if (this.paused) {
			} else {
				this.paused = true;
				this.handler.removeMessages(1010);
				this.adapter.stopLeScan(this.scanCallback);
				final long scanDuration = BeaconTiming.nextScanDuration(BeaconScanner.lowPowerMode);
				long pauseDuration = BeaconTiming.nextPauseDuration(BeaconScanner.lowPowerMode);
				// BeaconTiming returns -1 for both durations on a problem device outside low-power
				// mode; the scan then restarts at once.
				if (0L <= pauseDuration) {
					this.handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							synchronized (BeaconScanner.this) {
								if (BeaconScanner.this.paused) {
									BeaconScanner.this.paused = false;
									if (BeaconScanner.this.scanning && BeaconScanner.this.adapter != null) {
										BeaconScanner.this.adapter.startLeScan(BeaconScanner.this.scanCallback);
										// Schedules the next restart after the scan duration, e.g.
										// 1000 ms at the second table index.
										BeaconScanner.this.handler.sendEmptyMessageDelayed(1010, scanDuration);
									}
								}

							}
						}
					}, pauseDuration);
				} else {
					this.paused = false;
					this.adapter.startLeScan(this.scanCallback);
					this.handler.sendEmptyMessageDelayed(1010, scanDuration);
				}
			}
		}
	}

	/**
	 * Keeps the expiry timer running only while the map holds beacons.
	 */
	private synchronized void updateExpiryTimer() {
		if (!this.beacons.isEmpty()) {
			if (this.expiryTimer == null) {
				this.expiryTimer = new ExpiryTimer();
				this.expiryTimer.start();
			}
		}
		else if (this.expiryTimer != null) {
			this.expiryTimer.stop();
			this.expiryTimer = null;
		}
	}

	/**
	 * Each call resets the deadline to now plus scanTimeout. If a scan is already running in
	 * low-power mode, it requests an immediate restart unless one is queued. Returns 0 on success,
	 * -2 if the start failed with the adapter disabled, and -1 for any other failure; the filter
	 * is added only on success.
	 */
	int startScan(BeaconFilter filter) {
		this.scanDeadline = BeaconTiming.elapsedMillis() + this.scanTimeout;
		if (this.scanning) {
			if (!BeaconScanner.problemDevice) {
				if (BeaconScanner.lowPowerMode) {
					if (!this.handler.hasMessages(1011)) {
						this.handler.sendEmptyMessage(1011);
					}
				}
			}
		}
		else if (!this.startScanInternal()) {
			if (!this.adapter.isAdapterEnabled()) {
				return -2;
			}

			return -1;
		}

		this.filters.addIdentifier(filter);
		return 0;
	}
}
