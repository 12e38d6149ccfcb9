/*
 * Gives apps Bluetooth LE beacon monitoring (enter, exit and state of regions) and ranging (sorted
 * proximity samples per region) through BeaconManager instances that all share one lazily created
 * BeaconAgent. Public calls run on the caller's thread and update the agent's synchronized
 * collections: a monitor map, a pending state-request list, a per-manager range map and a list of
 * listening managers. They then post messages to an AgentHandler. That handler runs on a dedicated
 * looper thread, or on the main looper if that thread does not start within 500 ms, and it starts
 * and stops BeaconScanner filters and delivers every listener callback. The scanner reports back
 * through AgentCallback with sightings, timer ticks that drive sweeps, errors and display events.
 * Managers are held only through weak references tied to reference queues, which finalize() asks
 * the agent to drain.
 */
package jp.melvilia.sdk.core.scan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Each instance only forwards to the shared agent, so monitored regions are agent-wide: a region
 * started through one manager is listed, stopped and reported through every manager. Ranged
 * regions are the exception and stay per manager.
 */
public final class BeaconManager {

    /**
     * Exposes Bluetooth Error
     */
    public static class ErrorInfo {
        /**
         * Constructor
         *
         * @param errCode Unique error code
         */
        ErrorInfo(int errCode) {
            // The agent builds these from a non-zero scanner startScan result, from the error code
            // passed to the scanner's onError callback, or -1 when starting a scan threw an
            // exception.
            this.errorCode = errCode;
        }

        /**
         * Variable for storing unique error code.
         */
        private final int errorCode;

        /**
         * Get unique error code.
         *
         * @return Unique error code
         */
        public int getErrorCode() {
            return this.errorCode;
        }
    }

	//      --- Public methods -------------------------------------------------
    /**
     * Listener specified in order to get monitoring results.
     */    
	public void setListener(BeaconListener listener) {
		// The listener field is read at each callback, so a replacement takes effect at once.
		// Adding or removing this manager in the agent's listening list is queued to the agent
		// thread instead, and monitoring callbacks only reach managers in that list.
		this.listener = listener;
		// Unregistering the last listening manager makes the agent stop every monitored region,
		// including regions started through other managers.
		this.agent.setManagerEnabled(this, listener != null);
	}

    /**
     * Get Beacon which is under monitor
     * @return Monitored Beacon list
     */
	public Set<BeaconRegion> getMonitoredBeacons() {
		// The set is a fresh snapshot of clones of every monitored region held by the agent,
		// whichever manager started them.
		return this.agent.getMonitoredBeacons2();
	}

    /**
     * Beacon value passed as an arguments is copied using clone(),
     * the copied Beacon is used in sampling.
     * Therefore, changes such as values will not be reflected on the Beacon passed as an argument.
     */
	public void startMonitoring(BeaconRegion region) {
        // Monitors are keyed by region identifier, so starting a region whose identifier is
        // already monitored replaces the old monitor and queues a stop for it unless the two
        // states compare equal.
        BeaconRegion copy = (BeaconRegion)region.clone();
		this.agent.startMonitoring(copy);
	}

    /**
     * Stop monitoring the given region.
     * @param region Region to stop monitoring
     */
	public void stopMonitoring(BeaconRegion region) {
		// Only the region's identifier is used for the lookup. An identifier that is not monitored
		// does nothing, and the scanner filter is stopped only when no other monitor, pending
		// request or range still uses an equal filter.
		this.agent.stopMonitoring(region);
	}

    /**
     * Get Beacon currently Ranging
     * @return Ranged beacon list
     */
	public Set<BeaconRegion> getRangedBeacons() {
		// Only ranges started through this manager are returned, as clones, so editing them
		// changes nothing in the agent.
		return this.agent.getRangedBeaconsFor(this);
	}

    /**
     * Beacon value passed as an arguments is copied using clone(),
     * the copied Beacon is used in sampling.
     * Therefore, changes such as values will not be reflected on the Beacon passed as an argument.
     */
	public void startRanging(BeaconRegion region) {
		BeaconRegion copy = (BeaconRegion)region.clone();
        // Ranges are stored per manager by identifier; ranging the same identifier again through
        // this manager replaces the earlier range.
        this.agent.startRange2(this, copy);
	}

    /**
     * Stop Ranging for passed as an arguments.
     * @param region Region to stop ranging
     */
	public void stopRanging(BeaconRegion region) {
		// Only this manager's range with the region's identifier is removed; another manager
		// ranging the same identifier keeps its range.
		this.agent.stopRange2(this, region);
	}

    /**
     * Create instance of BeaconManager
     * @throws RuntimeException when Bluetooth LE is not available
     */
	public BeaconManager(Context context) {
        // check BLE support device or not.
        if (!hasBluetoothLeFeature(context)) {
            // The check happens before the shared agent is touched, so an unsupported device never
            // creates the looper thread or the scanner.
            throw new RuntimeException("Bluetooth LE not available");
        }

        // The agent is created once from the first caller's application context; later managers
        // reuse it and their context is used only for the feature check.
        this.agent = getAgent(context.getApplicationContext());
	}

    /**
     * Check BLE support device or not.
     * @return　true: BLE support
     */
	public static boolean isAvailable(Context context) {
        // This runs the same PackageManager feature check the constructor uses, so a true result
        // means the constructor will not throw for that reason.
        return BeaconManager.hasBluetoothLeFeature(context);
    }

    /**
     * Detaches the listener and asks the shared agent to clean up released managers.
     */
    @Override
    protected void finalize() throws Throwable {
        // Clearing the listener means any callback still running through this manager finds no
        // listener and is skipped.
        this.listener = null;
        if (null != this.agent) {
            // The cleanup message makes the agent thread poll both reference queues. Each cleared
            // manager reference found there has its ranges stopped or is removed from the
            // listening list, which stops all monitors if none remain. Only references already
            // enqueued by the garbage collector are handled.
            this.agent.requestCleanup();
            this.agent = null;
        }
        super.finalize();
    }

    /**
     * @see #isAvailable(Context)
     */
    public static boolean isBluetoothLeSupported(Context context) {
        // This is an alias of isAvailable with the same feature check.
        return BeaconManager.hasBluetoothLeFeature(context);
    }

	//      --- Private methods ------------------------------------------------
	
    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * @see #isAvailable(Context)
     */
    private static boolean hasBluetoothLeFeature(Context context) {
        // The feature flag is read from the platform PackageManager; a false result makes the
        // constructor throw.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Notify failure for requested ranging, to this manager's listener.
     *
     * @param region Region whose ranging encountered errors
     * @param errorInfo Error information
     */
    private void notifyRangingFailed(BeaconRegion region, ErrorInfo errorInfo) {
        // The field is copied to a local so a concurrent setListener(null) between the null check
        // and the call cannot cause a NullPointerException.
        BeaconListener localListener = this.listener;
        if (null == localListener) {
            return;
        }
        // Exceptions from the listener are logged and swallowed so the agent thread carries on
        // with the remaining regions.
        try {
            localListener.failedRangingBeaconsInRegion(this, region, errorInfo);
        } catch (Exception ex) {
            if (LogConfig.available) {
                Log.e("BeaconSdk", instanceTag + "- caught " + ex, ex);
            }
        }
    }

    /**
     * Returns false when the listener threw. The sweep that calls this does not look at the result
     * and moves on to the next range.
     */
    private boolean notifyRangedBeacons(BeaconListener listener, ArrayList<BeaconProximity> samples, BeaconRegion region) {
        try {
            listener.notifyRangeBeaconsInRegion(this, samples, region);
            return true;
        } catch (Exception ex) {
            if (LogConfig.available) {
                Log.e("BeaconSdk", instanceTag + "- caught " + ex, ex);
            }
            return false;
        }
    }

	/**
	 * The method is static and synchronized so managers constructed at the same time on different
	 * threads still end up with one agent.
	 */
	private static synchronized BeaconAgent getAgent(Context context) {
		if (null == sharedAgent) {
			sharedAgent = new BeaconAgent(context);
		}
		return sharedAgent;
	}

	//      --- Private variables ----------------------------------------------
	
	private static int instanceCounter = 0;
	/**
	 * Once created, nothing in this code assigns it back to null, so the agent and its looper
	 * thread last for the process.
	 */
	private static BeaconAgent sharedAgent = null;

    /**
     * The agent reads this at every notification; a null value means this manager receives no
     * callbacks of any kind.
     */
    private BeaconListener listener;
	/**
	 * Ids start at 1 and grow with each manager constructed; they only feed the log tag and the
	 * display name.
	 */
	private final int instanceId = ++instanceCounter;

	private final static String classTag = BeaconManager.class.getSimpleName() + ".-.";
    /**
     * This is the prefix used by this manager's error logs when a listener throws.
     */
    private final String instanceTag = BeaconManager.class.getSimpleName() + "." + this.instanceId + ".";
    private final String displayName = super.toString() + "[" + this.instanceId + "]";

    /**
     * This is set to null in finalize() after the cleanup request has been sent.
     */
    private BeaconAgent agent;
	//      --- (end of private variables) -------------------------------------

    private static final class BeaconAgent {
        /**
         * These are the what codes handled by AgentHandler.handleMessage. SWEEP and DISPLAY_SWEEP
         * both run sweep(), and STOP_MONITOR and STOP_RANGE both only stop the message's scan
         * filter.
         */
        private static final int START_MONITOR_MYMSG_WHAT = 1;
        private static final int STOP_MONITOR_MYMSG_WHAT = 3;
        private static final int START_RANGE_MYMSG_WHAT = 4;
        private static final int STOP_RANGE_MYMSG_WHAT = 5;
        private static final int REQUEST_STATE_MYMSG_WHAT = 6;
        private static final int CHECK_STATE_MYMSG_WHAT = 7;
        private static final int HANDLE_SIGHTINGS_MYMSG_WHAT = 9;
        private static final int SWEEP_MYMSG_WHAT = 10;
        private static final int DISPLAY_SWEEP_MYMSG_WHAT = 13;
        private static final int NOTIFY_ERROR_MYMSG_WHAT = 14;
        private static final int REGISTER_MYMSG_WHAT = 15;
        private static final int UNREGISTER_MYMSG_WHAT = 16;
        private static final int CLEANUP_MYMSG_WHAT = 17;

        /**
         * A new MonitorState expires 3000 ms after it is created, so a region never seen turns
         * Outside at the first sweep at or after that time.
         */
        private static final long BEACON_LOOKUP_TTL_MSEC = 3000L;
        /**
         * A started monitor or state request that is still Unknown 3000 ms after its scan began is
         * reported Outside by checkState.
         */
        private static final long BEACON_CHECK_STATE_DELAY_MSEC = 3000L;
        /**
         * Each sighting pushes a monitor's expiry to at least 10000 ms past the sighting, or past
         * the sweep time when seen during a sweep.
         */
        private static final long BEACON_LOOKUP_MARGIN_MSEC = 10000L;

        /**
         * The pending action records what a state change still has to announce. SKIP sends only
         * the determined-state callback, ENTER and EXIT also send the enter or exit callback, and
         * NONE is restored once these are sent.
         */
        private static final int MONITOR_PENDING_ACCION_NONE = 0;
        private static final int MONITOR_PENDING_ACCION_SKIP = 2;
        private static final int MONITOR_PENDING_ACCION_NOTIFY_ENTER = 3;
        private static final int MONITOR_PENDING_ACCION_NOTIFY_EXIT = 4;

        /**
         * This holds weak references to managers whose listener is non-null. Enter, exit, started,
         * failed and state callbacks fan out to every manager here.
         */
        private final ListeningManagerList managers = new ListeningManagerList(1);
        /**
         * The map is keyed by region identifier and shared by all managers; its synchronized
         * methods lock the map itself.
         */
        private final MonitorMap monitors = new MonitorMap();
        /**
         * These are one-shot state requests waiting for a matching sighting or for the check-state
         * timeout. Each is removed once its answer is sent.
         */
        private final PendingList pending = new PendingList();
        /**
         * The outer map is keyed by the owning manager's reference, and each value maps region
         * identifiers to range states.
         */
        private final RangeMap ranges = new RangeMap();
        private final BeaconScanner scanner;

        /**
         * A range state is a scan filter built from the region's uuid, major and minor. It is tied
         * weakly to the manager that started it, and samples holds the last non-empty-or-changed
         * result computed by a sweep.
         */
        private static final class RangeState extends BeaconFilter {
            /**
             * This stays null until the first sweep that finds a matching beacon, and is replaced,
             * never merged, on each later sweep.
             */
            ArrayList<BeaconProximity> samples;

            final BeaconRegion beacon;

            /**
             * Every RangeState gets its own ManagerRef. Only the first state of a manager supplies
             * the key under which its RangeInfos is stored in RangeMap.
             */
            final ManagerRef managerRef;

            RangeState(ManagerRef managerRef, BeaconRegion beacon) {
                super(beacon.getUuid(), beacon.getMajor(), beacon.getMinor());
                this.beacon = beacon;
                this.managerRef = managerRef;
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }

        /**
         * Being a WeakReference, this does not keep a manager alive. When the manager is collected
         * the reference is enqueued on the queue it was built with, and it compares by identity,
         * so map lookups by key need the exact instance.
         */
        private static class ManagerRef extends WeakReference<BeaconManager> {
            public ManagerRef(BeaconManager referent, ReferenceQueue<BeaconManager> q) {
                super(referent, q);
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }

        /**
         * This maps region identifier to range state for a single manager.
         */
        private class RangeInfos extends HashMap<String, RangeState> {
        }

        /**
         * Every method locks the map. Because ManagerRef keys compare by identity, lookups by
         * manager walk the keys and compare each referent with == rather than hashing.
         */
        private class RangeMap extends HashMap<ManagerRef, RangeInfos> {
            /**
             * References from every RangeState are registered here; drainRemovedRefs polls this
             * queue to stop a collected manager's ranges.
             */
            final ReferenceQueue<BeaconManager> mRemovedMgrsRan = new ReferenceQueue<>();

            synchronized List<RangeInfos> getAll() {
                // This returns a copy of the values list so callers can iterate without holding
                // the lock. The RangeInfos inside are the live maps.
                return new ArrayList<>(values());
            }

            /**
             * This returns the stored key whose referent is this exact manager, or null. Passing
             * null matches a key whose manager has already been collected, if any.
             */
            synchronized ManagerRef getManagerRef(BeaconManager manager) {
                try {
                    for (ManagerRef managerRef : this.keySet()) {
                        final BeaconManager managerVal = managerRef.get();
                        if (managerVal == manager) {
                            return managerRef;
                        }
                    }
                } catch (Exception ex) {
                    if (LogConfig.available) {
                        Log.w("BeaconSdk", TAG + "RangeInfoPool.getManagerRef(" + manager + "): " + ex);
                    }
                }
                return null;
            }

            synchronized boolean containsRange(RangeState rangeState) {
                // A collected owner counts as not contained, so a queued start for a dead
                // manager's range is dropped.
                if (null == rangeState || null == rangeState.managerRef.get()) {
                    return false;
                }
                final RangeInfos rangeInfos = getRangeInfos(rangeState.managerRef.get());
                // Only the identifier is compared, so a RangeState replaced by a newer one with
                // the same identifier still counts as contained.
                return null != rangeInfos && rangeInfos.containsKey(rangeState.beacon.getIdentifier());
            }

            /**
             * For each range this asks the scanner for current proximities matching its filter,
             * then stores and returns those whose result is not empty both before and after. For
             * example, a range with 2 samples that now sees none is returned once with an empty
             * list, then skipped until a beacon reappears.
             */
            synchronized ArrayList<RangeState> collectDueRanges(long abNow_ms) {
                if (isEmpty()) {
                    return null;
                }
                ArrayList<RangeState> result = null;
                for (RangeInfos allRangedRegions : values()) {
                    for (RangeState rangeState : allRangedRegions.values()) {
                        ArrayList<BeaconProximity> newWeaknesses = BeaconAgent.this.scanner.getBeacons(rangeState);
                        ArrayList<BeaconProximity> oldWeaknesses = rangeState.samples;
                        // The scanner's list is dereferenced without a null check, so getBeacons
                        // must return a non-null list.
                        if ((null == oldWeaknesses || oldWeaknesses.isEmpty()) && newWeaknesses.isEmpty()) {
                            continue;
                        }
                        // Sorting happens in place before the list becomes the new samples, so
                        // listeners get the ordered list.
                        BeaconProximity.sortByAccuracy(newWeaknesses);
                        rangeState.samples = newWeaknesses;
                        if (null == result) {
                            result = new ArrayList<>();
                        }
                        result.add(rangeState);
                    }
                }
                return result;
            }

            /**
             * Element 0 is always the new state; element 1, when present, is the state this
             * manager had under the same identifier, which the caller stops.
             */
            synchronized RangeState[] putRange(BeaconManager manager, BeaconRegion region) {
                // create range state
                RangeState rangeState = new RangeState(new ManagerRef(manager, this.mRemovedMgrsRan), region);

                // has this Manager created any other Ranged Region?
                RangeInfos rangeInfos = getRangeInfos(manager);
                RangeState oldRangeState;
                // When the manager already has a container, the new state goes in beside the
                // others, and its own ManagerRef is not added as a map key.
                if (null != rangeInfos) {
                    oldRangeState = rangeInfos.put(region.getIdentifier(), rangeState);
                } else {
                    oldRangeState = null;
                    // no, its first ranged region for this manager.
                    // create new container
                    rangeInfos = new RangeInfos();
                    // add this present region to new container
                    rangeInfos.put(region.getIdentifier(), rangeState);
                    // register the container under the new manager reference
                    this.put(rangeState.managerRef, rangeInfos);
                }

                return (null != oldRangeState) ? new RangeState[] { rangeState, oldRangeState }
                                               : new RangeState[] { rangeState };
            }

            /**
             * The key is matched by identity, so only the exact reference stored as the map key
             * removes anything; the removed container is returned so its scans can be stopped.
             */
            synchronized RangeInfos removeAllRanges(ManagerRef managerRef) {
                if (null == managerRef) {
                    return null;
                }
                try {
                    for (Iterator<ManagerRef> it = this.keySet().iterator(); it.hasNext(); ) {
                        ManagerRef aKey = it.next();
                        if (aKey == managerRef) {
                            RangeInfos rangeInfos = this.get(aKey);
                            it.remove();
                            return rangeInfos;
                        }
                    }
                } catch (Exception ex) {
                    if (LogConfig.available) {
                        Log.w("BeaconSdk", TAG + "RangeInfoPool.removeAllRangedRegion(" + managerRef + "): " + ex);
                    }
                }
                return null;
            }

            /**
             * Removing a manager's last range leaves its empty container in the map under the same
             * key.
             */
            synchronized RangeState removeRange(BeaconManager manager, String identifier) {
                final ManagerRef ref = getManagerRef(manager);

                if (null == ref) {
                    return null;
                }

                final RangeInfos allRangedRegions = this.get(ref);
                if (null == allRangedRegions) {
                    return null;
                }

                return allRangedRegions.remove(identifier);
            }

            /**
             * This uses the same referent scan as getManagerRef but returns the container rather
             * than the key.
             */
            synchronized RangeInfos getRangeInfos(BeaconManager manager) {
                try {
                    for (ManagerRef managerRef : this.keySet()) {
                        final BeaconManager managerVal = managerRef.get();
                        if (managerVal == manager) {
                            return this.get(managerRef);
                        }
                    }
                } catch (Exception ex) {
                    if (LogConfig.available) {
                        Log.w("BeaconSdk", TAG + "RangeInfoPool.getRangeInfos(" + manager + "): " + ex);
                    }
                }
                return null;
            }
        }

        /**
         * Per-region monitoring state moves from Unknown to Inside or Outside. Transitions come
         * from sweeps (applyRangeResult), from individual sightings (applySighting) and from the
         * check-state timeout in AgentHandler.
         */
        private static class MonitorState extends BeaconFilter {
            /**
             * Unknown until a sighting, a sweep after expiry or the check-state timeout decides
             * it.
             */
            BeaconRegion.RegionState state = BeaconRegion.RegionState.Unknown;
            /**
             * Set together with state whenever the state changes, and cleared by the handler after
             * the callbacks are delivered.
             */
            int pendingAction = MONITOR_PENDING_ACCION_NONE;

            final BeaconRegion beacon;
			/**
			 * This is the elapsed-time millisecond after which an unseen region is treated as
			 * Outside; it only ever moves later.
			 */
			private long expireAt;

	        public MonitorState(BeaconRegion beacon) {
	            super(beacon.getUuid(), beacon.getMajor(), beacon.getMinor());
	            this.beacon = beacon;
	            // For example, a monitor created at elapsed time 1000 expires at 4000 unless a
	            // sighting extends it.
	            this.expireAt = BeaconTiming.elapsedMillis() + BEACON_LOOKUP_TTL_MSEC;
	        }

			void clearPendingAction() {
	            this.pendingAction = MONITOR_PENDING_ACCION_NONE;
	        }

	        /**
	         * Returns true only when the state changed. For example, created at 0 the expiry is
	         * 3000. A sweep at 1000 that sees the beacon raises it to max(3000, 11000) = 11000 and
	         * moves Unknown to Inside with SKIP. A sweep at 12000 with nothing seen has 11000 <=
	         * 12000, so Inside becomes Outside with EXIT when notifyOnExit is set.
	         */
	        boolean applyRangeResult(long defaultExpireAt, boolean didRanged) {
	            BeaconRegion.RegionState nextState;
	            int nextPendingAction;
	    
	            if (didRanged) {
	                // Max keeps a later expiry already set by a sighting's timestamp from being
	                // pulled back.
	                this.expireAt = Math.max(this.expireAt, defaultExpireAt + BEACON_LOOKUP_MARGIN_MSEC);
	                if (BeaconRegion.RegionState.Inside == this.state) {
	                    return false;
	                } else if (BeaconRegion.RegionState.Outside == this.state && this.beacon.isNotifyOnEntry()) {
	                    nextState = BeaconRegion.RegionState.Inside;
	                    nextPendingAction = MONITOR_PENDING_ACCION_NOTIFY_ENTER;
	                } else {
	                    // This branch handles Unknown, and Outside without notifyOnEntry: the
	                    // state still becomes Inside but only the determined-state callback is
	                    // sent.
	                    nextState = BeaconRegion.RegionState.Inside;
	                    nextPendingAction = MONITOR_PENDING_ACCION_SKIP;                	
	                }
	            } else if (this.expireAt <= defaultExpireAt) {
	                // not seen and the lookup has expired
	                if (BeaconRegion.RegionState.Outside == this.state) {
	                    return false;
	                } else if (BeaconRegion.RegionState.Inside == this.state && this.beacon.isNotifyOnExit()) {
	                    nextState = BeaconRegion.RegionState.Outside;
	                    nextPendingAction = MONITOR_PENDING_ACCION_NOTIFY_EXIT;
	                } else {
	                    // This branch handles Unknown, and Inside without notifyOnExit, so the
	                    // state turns Outside silently apart from the determined-state callback.
	                    nextState = BeaconRegion.RegionState.Outside;
	                    nextPendingAction = MONITOR_PENDING_ACCION_SKIP;
	                }
	            } else {
	                // Not seen but still within its expiry: the state is kept as it is and nothing
	                // is reported.
	                return false;
	            }

	            this.state = nextState;
	            this.pendingAction = nextPendingAction;
	            return true;
	        }

	        /**
	         * A sighting can only move a monitor to Inside. ENTER is chosen only from Outside with
	         * notifyOnEntry set, while Unknown or Outside without that flag gets SKIP. Expiry is
	         * extended from the sighting's own timestamp, not the current time.
	         */
	        boolean applySighting(ScannedBeacon advert) {
	            if (this.state != BeaconRegion.RegionState.Inside && matches(advert)) {
	                this.pendingAction = (this.state != BeaconRegion.RegionState.Outside || !this.beacon.isNotifyOnEntry())
	                                   ? MONITOR_PENDING_ACCION_SKIP
	                                   : MONITOR_PENDING_ACCION_NOTIFY_ENTER;
	                this.state = BeaconRegion.RegionState.Inside;
	                this.expireAt = Math.max(this.expireAt, advert.getTimestamp() + BEACON_LOOKUP_MARGIN_MSEC);
	                return true;
	            }
	            return false;
	        }

	        @Override
	        public String toString() {
	        	return super.toString();
	        }
	    }

        /**
         * The map is keyed by region identifier. mNextExpirationTime holds the earliest expiry
         * still in the future as of the last sweep or sighting pass, or Long.MAX_VALUE when there
         * is none, and sweep uses it to time the next poll.
         */
        private class MonitorMap extends HashMap<String, MonitorState> {
            private long mNextExpirationTime = Long.MAX_VALUE;

            synchronized MonitorState getMonitor(String identifier) {
                return this.get(identifier);
            }

            synchronized MonitorState removeMonitor(String identifier) {
                return this.remove(identifier);
            }

            /**
             * The put goes into this same map through the outer reference. Returning the replaced
             * monitor lets startMonitoring queue a stop for its filter.
             */
            synchronized MonitorState[] addMonitor(BeaconRegion region) {
                MonitorState monitor = new MonitorState(region);
                MonitorState oldMonitor = BeaconAgent.this.monitors.put(region.getIdentifier(), monitor);
                if (null == oldMonitor) {
                    return new MonitorState[] { monitor };
                }

                // the replaced monitor is returned as well
                return new MonitorState[] { monitor, oldMonitor };
            }

            synchronized boolean containsMonitor(String identifier) {
                return this.containsKey(identifier);
            }

            synchronized List<MonitorState> getAll() {
                return new ArrayList<>(values());
            }

            /**
             * Each monitor is fed whether the scanner currently holds beacons matching it. Only
             * monitors whose state changed are returned, or null when none changed or the map is
             * empty, and the earliest future expiry is recorded on the way.
             */
            synchronized ArrayList<MonitorState> collectExpired(long abNow_ms) {
                if (isEmpty()) {
                    return null;
                }
                ArrayList<MonitorState> result = null;
                long nextExpirationTime_ab = Long.MAX_VALUE;
                for (MonitorState monitor : this.values()) {
                    boolean containsBeacon = BeaconAgent.this.scanner.hasBeacons(monitor);
                    if (monitor.applyRangeResult(abNow_ms, containsBeacon)) {
                        if (null == result) {
                            result = new ArrayList<>();
                        }
                        result.add(monitor);
                    }
                    // Expiries at or before now are ignored, so with expiries 3000 and 11000 at
                    // now 5000 the next expiration becomes 11000.
                    if (abNow_ms < monitor.expireAt && monitor.expireAt < nextExpirationTime_ab) {
                        nextExpirationTime_ab = monitor.expireAt;
                    }
                }
                this.mNextExpirationTime = nextExpirationTime_ab;
                return result;
            }

            /**
             * Returns only monitors the sighting moved to Inside, or null. The next expiry is
             * measured from the current elapsed time, because sightings can extend expiries.
             */
            synchronized ArrayList<MonitorState> applySightings(ScannedBeacon sighting) {
                if (isEmpty()) {
                    return null;
                }
                long lastNow_ab = BeaconTiming.elapsedMillis();
                ArrayList<MonitorState> result = null;
                long nextExpirationTime_ab = Long.MAX_VALUE;
                for (MonitorState monitor : this.values()) {
                    boolean notify = monitor.applySighting(sighting);
                    if (notify) {
                        if (null == result) {
                            result = new ArrayList<>();
                        }
                        result.add(monitor);
                    }
                    if (lastNow_ab < monitor.expireAt && monitor.expireAt < nextExpirationTime_ab) {
                        nextExpirationTime_ab = monitor.expireAt;
                    }
                }
                this.mNextExpirationTime = nextExpirationTime_ab;
                return result;
            }
        }

        /**
         * Pending state requests are matched against sightings like monitors are, but they are
         * removed as soon as they match, since each request is answered once.
         */
        private class PendingList extends ArrayList<MonitorState> {
            synchronized boolean addPending(MonitorState monitor) {
                return this.add(monitor);
            }

            synchronized boolean removePending(MonitorState monitor) {
                return this.remove(monitor);
            }

            /**
             * Matching also sets each request's state to Inside via applySighting; matches are
             * removed after the loop rather than during it, so the iteration stays valid.
             */
            synchronized ArrayList<MonitorState> extractSightingMatches(ScannedBeacon sighting) {
                if (isEmpty()) {
                    return null;
                }
                ArrayList<MonitorState> result = null;
                for (MonitorState monitor : this) {
                    if (monitor.applySighting(sighting)) {
                        if (null == result) {
                            result = new ArrayList<>();
                        }
                        result.add(monitor);
                    }
                }
                if (null != result) {
                    removeAll(result);
                }
                return result;
            }
        }

        /**
         * These methods do not lock. The callers that change the list (register, unregister,
         * removeManagerRef) run on the agent thread, which their assertions check when assertions
         * are enabled.
         */
        private class ListeningManagerList extends ArrayList<ManagerRef> {
            ListeningManagerList(int initialCapacity) {
                super(initialCapacity);
            }

            /**
             * References to listening managers are registered here; drainRemovedRefs polls it to
             * drop collected managers.
             */
            final ReferenceQueue<BeaconManager> mRemovedMgrsMon = new ReferenceQueue<>();

            /**
             * Null and already listed managers are refused, so one manager never receives the same
             * callback twice.
             */
            boolean addManager(BeaconManager manager) {
                if (null == manager || containsManager(manager)) {
                    return false;
                }
                add(new ManagerRef(manager, this.mRemovedMgrsMon));
                return true;
            }

            /**
             * Cleared references are skipped, so a collected manager can only be removed through
             * removeRef with the queued reference itself.
             */
            boolean removeManager(BeaconManager manager) {
                if (null == manager) {
                    return false;
                }
                try {
                    for (Iterator<ManagerRef> it = this.iterator(); it.hasNext(); ) {
                        ManagerRef aKey = it.next();
                        if (null != aKey) {
                            final BeaconManager aVal = aKey.get();
                            if (null != aVal && aVal == manager) {
                                it.remove();
                                return true;
                            }
                        }
                    }
                } catch (Exception ex) {
                    if (LogConfig.available) {
                        Log.w("BeaconSdk", TAG + "ListeningManagerList.removeManager(" + manager + "): " + ex);
                    }
                }
                return false;
            }

            /**
             * The exact reference polled from the queue is matched by identity, since its referent
             * is already cleared.
             */
            boolean removeRef(ManagerRef managerRef) {
                try {
                    for (Iterator<ManagerRef> it = iterator(); it.hasNext(); ) {
                        ManagerRef aKey = it.next();
                        if (aKey == managerRef) {
                            it.remove();
                            return true;
                        }
                    }
                } catch (Exception ex) {
                    if (LogConfig.available) {
                        Log.w("BeaconSdk", TAG + "ListeningManagerList.removeManager(" + managerRef + "): " + ex);
                    }
                }
                return false;
            }

            /**
             * The referent is compared by identity.
             */
            private boolean containsManager(BeaconManager manager) {
                try {
                    for (ManagerRef managerRef : this) {
                        if (null != managerRef) {
                            final BeaconManager managerVal = managerRef.get();
                            if (managerVal == manager) {
                                return true;
                            }
                        }
                    }
                } catch (Exception ex) {
                    if (LogConfig.available) {
                        Log.w("BeaconSdk", TAG + "ListeningManagerList.containsManager(" + manager + "): " + ex);
                    }
                }
                return false;
            }
        }

        /**
         * All scan starts and stops and every listener callback run here, so listeners are called
         * on the agent's looper thread. The only exception is sweeps called directly from
         * AgentCallback.onTimerTick.
         */
        private class AgentHandler extends Handler {
            AgentHandler(Looper looper) {
                super(looper);
            }

            /**
             * Each sweep re-evaluates every monitor's expiry and every range's samples,
             * reschedules itself when a future expiry exists, and then delivers monitor and range
             * callbacks. It runs from SWEEP and DISPLAY_SWEEP messages and also directly from
             * onTimerTick.
             */
            void sweep() {
	            long msNow = BeaconTiming.elapsedMillis();
	            ArrayList<MonitorState> iterMonitor = BeaconAgent.this.monitors.collectExpired(msNow);
	            ArrayList<RangeState> iterRange = BeaconAgent.this.ranges.collectDueRanges(msNow);
	            long pollAfter_ms;
	            
	            // In effect this requires a finite next expiration. For example, at now 5000 with
	            // next expiry 11000 the next sweep is 6000 ms away. When the monitor map is empty,
	            // collectExpired returns before updating mNextExpirationTime, so the previous
	            // value is used here.
	            if ((   null != iterMonitor
	                        || null != iterRange
	                        || Long.MAX_VALUE != BeaconAgent.this.monitors.mNextExpirationTime)
			            && BeaconAgent.this.monitors.mNextExpirationTime < Long.MAX_VALUE) {
			            pollAfter_ms = (BeaconAgent.this.monitors.mNextExpirationTime - msNow);
			            // An expiry at or before now gives no timed sweep.
			            if (0L >= pollAfter_ms) {
			                pollAfter_ms = Long.MAX_VALUE;
			            }
			        } else {
			            pollAfter_ms = Long.MAX_VALUE;
			        }
			
			        // schedule the next sweep only while the scanner is not reporting by itself
			        if (!BeaconAgent.this.scanner.hasBeacons(null) && pollAfter_ms < Long.MAX_VALUE) {
			            sendEmptyMessageDelayed(SWEEP_MYMSG_WHAT, pollAfter_ms);
			        }
	
	                // For each changed monitor the enter or exit callback comes first, then the
	                // determined-state callback, and only then is the pending action reset.
	                if (null != iterMonitor) {
	                    if (LogConfig.debugEnabled) {
	                        Log.i("BeaconSdk", TAG + "sweepOnHandler() - updated " + iterMonitor.size());
	                    }
	
	                    for (MonitorState monitor : iterMonitor) {
	                        switch (monitor.pendingAction) {
	                        case MONITOR_PENDING_ACCION_NOTIFY_ENTER:
	                            notifyEnter(monitor.beacon);
	                            break;
	                        case MONITOR_PENDING_ACCION_SKIP:
	                            break;
	                        case MONITOR_PENDING_ACCION_NOTIFY_EXIT:
	                            notifyExit(monitor.beacon);
	                            break;
	                        default:
	                            // NONE means nothing is left to announce, so both callbacks are
	                            // skipped.
	                            continue;
	                        }
	                        notifyDeterminedState(monitor.beacon, monitor.state);
	                        monitor.clearPendingAction();
	                    }
	                }
	
	                if (null != iterRange) {
	                    if (LogConfig.debugEnabled) {
	                        Log.i("BeaconSdk", TAG + "sweepOnHandler() - ranged " + iterRange.size());
	                    }
	
	                    for (RangeState rangeState : iterRange) {
	                        // Range results go only to the manager that started the range, and are
	                        // skipped once that manager is collected or has no listener.
	                        BeaconManager manager = rangeState.managerRef.get();
	                        if (null == manager) {
	                            continue;
	                        }
	                        BeaconListener localListener = manager.listener;
	                        if (null == localListener) {
	                            continue;
	                        }
	                        manager.notifyRangedBeacons(localListener, rangeState.samples, rangeState.beacon);
	                    }
	                }
            }

            /**
             * Like the other notify methods here, this fans out to every live registered manager
             * with a listener, catching each listener's exception so one failure does not stop the
             * others.
             */
            private void notifyExit(BeaconRegion region) {
                for (ManagerRef managerRef : BeaconAgent.this.managers) {
                    BeaconManager manager = managerRef.get();
                    if (null == manager) {
                        continue;
                    }
                    BeaconListener localListener = manager.listener;
                    if (null == localListener) {
                        continue;
                    }
                    try {
                        localListener.notifyExitRegion(manager, region);
                    } catch (Exception ex) {
                        if (LogConfig.available) {
                            Log.e("BeaconSdk", TAG + "- caught " + ex, ex);
                        }
                    }
                }
            }

            /**
             * Called when a sweep or sighting moves a region from Outside to Inside with
             * notifyOnEntry set.
             */
            private void notifyEnter(BeaconRegion region) {
                for (ManagerRef managerRef : BeaconAgent.this.managers) {
                    BeaconManager manager = managerRef.get();
                    if (null == manager) {                        
                        continue;
                    }
                    BeaconListener localListener = manager.listener;
                    if (null == localListener) {
                        continue;
                    }
                    try {
                        localListener.notifyEnterRegion(manager, region);
                    } catch (Exception ex) {
                        if (LogConfig.available) {
                            Log.e("BeaconSdk", TAG + "- caught " + ex, ex);
                        }
                    }
                }
            }

            /**
             * Sent only after the scanner accepted the monitor's filter with a zero result.
             */
            private void notifyStartedMonitoring(BeaconRegion region) {
                for (ManagerRef managerRef : BeaconAgent.this.managers) {
                    BeaconManager manager = managerRef.get();
                    if (null == manager) {
                        // invalid
                        continue;
                    }
                    BeaconListener localListener = manager.listener;
                    if (null == localListener) {
                        continue;
                    }
                    try {
                        localListener.notifyStartedMonitoringForRegion(manager, region);
                    } catch (Exception ex) {
                        if (LogConfig.available) {
                            Log.e("BeaconSdk", TAG + "- caught " + ex, ex);
                        }
                    }
                }
            }

           /**
            * Notify failure for requested start monitoring, to all listeners.
            *
            * @param region Region whose monitoring encountered errors
            * @param errorInfo Error information
            */
            private void notifyMonitorFailed(BeaconRegion region, ErrorInfo errorInfo) {
                for (ManagerRef managerRef : BeaconAgent.this.managers) {
                    BeaconManager manager = managerRef.get();
                    if (null == manager) {
                        continue;
                    }
                    BeaconListener localListener = manager.listener;
                    if (null == localListener) {
                        continue;
                    }
                    try {
                        localListener.failedMonitoringForRegion(manager, region, errorInfo);
                    } catch (Exception ex) {
                        if (LogConfig.available) {
                            Log.e("BeaconSdk", TAG + "- caught " + ex, ex);
                        }
                    }
                }
            }

            /**
             * The callback receives the state first and the region second, the reverse of this
             * method's parameters.
             */
            private void notifyDeterminedState(BeaconRegion region, BeaconRegion.RegionState state) {
                for (ManagerRef managerRef : BeaconAgent.this.managers) {
                    BeaconManager manager = managerRef.get();
                    if (null == manager) {
                        continue;
                    }
                    BeaconListener localListener = manager.listener;
                    if (null == localListener) {
                        continue;
                    }
                    try {
                        localListener.notifyDeterminedStateForRegion(manager, state, region);
                    } catch (Exception ex) {
                        if (LogConfig.available) {
                            Log.e("BeaconSdk", TAG + "- caught " + ex, ex);
                        }
                    }
                }
            }

            /**
             * Any scanner error aborts everything, not just the region given, which is only
             * logged. Every monitor is stopped and reported failed to all listeners, and every
             * range is stopped and reported to its owner only. Snapshots are iterated because
             * stopMonitoring and stopRange2 remove entries from the live maps.
             */
            private void notifyErrorOnHandler(BeaconRegion region, int errorCode) {
                if (LogConfig.debugEnabled) {
                    Log.i("BeaconSdk", TAG + "AgentHandler.notifyErrorOnHandler(" + region + ", " + errorCode + ")");
                }
                ErrorInfo errorInfo = new ErrorInfo(errorCode);

                // abort Monitoring
                final List<MonitorState> monitorsCopy = new ArrayList<>(BeaconAgent.this.monitors.getAll());
                for (MonitorState monitorState : monitorsCopy) {
                    BeaconRegion theRegion = monitorState.beacon;
                    BeaconAgent.this.stopMonitoring(theRegion);
                    notifyMonitorFailed(theRegion, errorInfo);
                }

                // abort Ranging
                ArrayList<RangeState> allRangedRegions = new ArrayList<>();
                for (RangeInfos allRangedInfos : BeaconAgent.this.ranges.getAll()) {
                    allRangedRegions.addAll(allRangedInfos.values());
                }
                // Ranges of collected managers are skipped, so their entries remain until the
                // reference queue is drained.
                for (RangeState rangeState : allRangedRegions) {
                    if (null == rangeState) {
                        continue;
                    }
                    BeaconManager manager = rangeState.managerRef.get();
                    if (null == manager) {
                        continue;
                    }
                    BeaconRegion aRegion = rangeState.beacon;
                    BeaconAgent.this.stopRange2(manager, aRegion);
                    manager.notifyRangingFailed(rangeState.beacon, errorInfo);
                }
            }

            /**
             * Active monitors are updated first, then pending state requests, so one sighting can
             * answer both.
             */
            private void handleSightings(ScannedBeacon sighting) {
                ArrayList<MonitorState> iterMonitor = BeaconAgent.this.monitors.applySightings(sighting);
	
	            if (null != iterMonitor && !iterMonitor.isEmpty()) {
	                for (MonitorState monitorState : iterMonitor) {
	                    switch (monitorState.pendingAction) {
	                    case MONITOR_PENDING_ACCION_NOTIFY_ENTER:
	                        notifyEnter(monitorState.beacon);
	                        break;
	                    case MONITOR_PENDING_ACCION_SKIP:
	                        break;
	                    default:
	                        continue;
	                    }
	                    notifyDeterminedState(monitorState.beacon, monitorState.state);
	                    monitorState.clearPendingAction();
	                }
	            }
	
	            ArrayList<MonitorState> pendingStarts = BeaconAgent.this.pending.extractSightingMatches(sighting);
	            if (null != pendingStarts && !pendingStarts.isEmpty()) {
	                for (MonitorState pendingStart : pendingStarts) {
	                    // The request has already been taken off the pending list, so stopScan
	                    // only keeps the filter running if a monitor or range still uses an equal
	                    // one.
	                    stopScan(pendingStart);
	                    notifyDeterminedState(pendingStart.beacon, BeaconRegion.RegionState.Inside);
	                }
	            }
            }

            /**
             * This runs 3000 ms after a scan started and acts only if the state is still Unknown.
             * A pending request still waiting is answered Outside and its scan is stopped. An
             * active monitor is set Outside and reported, but only if it is still the map's entry
             * for its identifier and has not been replaced or stopped.
             */
            private void checkState(MonitorState monitor) {
            	try {
                    if (monitor.state == BeaconRegion.RegionState.Unknown) {
                        if (BeaconAgent.this.pending.removePending(monitor)) {
                            notifyDeterminedState(monitor.beacon, BeaconRegion.RegionState.Outside);
                            stopScan(monitor);
                        } else {
                            String regionId = monitor.beacon.getIdentifier();
                            if (BeaconAgent.this.monitors.containsMonitor(regionId)) {
                                MonitorState activeMonitor = BeaconAgent.this.monitors.getMonitor(regionId);
                                // A replaced monitor's timeout is ignored; the replacement has its
                                // own check-state message queued.
                                if (activeMonitor != monitor) {
                                    return;
                                }
                                monitor.state = BeaconRegion.RegionState.Outside;
                                notifyDeterminedState(monitor.beacon, BeaconRegion.RegionState.Outside);
                            }
                        }
                    }
                } catch (Exception ex) {
                    if (LogConfig.available) {
                        Log.w("BeaconSdk", TAG + "AgentHandler.checkStateOnHandler - failed", ex);
                    }
                }
            }

            /**
             * Several monitors, requests and ranges can share an equal filter, so the scanner is
             * stopped only when none of them still holds one.
             */
            private void stopScan(BeaconFilter filter) {
                if (LogConfig.debugEnabled) {
                    Log.i("BeaconSdk", TAG + "AgentHandler.stopScan(" + filter + ")");
                }
                if (!BeaconAgent.this.isTrackingRegion(filter)) {
                    BeaconAgent.this.scanner.stopScan(filter);
                }
            }

            /**
             * The ranging queue drives stopRangingAll2 and the listening queue drives
             * removeManagerRef. Both queues are polled until empty, so one cleanup message handles
             * every reference enqueued so far.
             */
            private void drainRemovedRefs() {
                ManagerRef managerRef;
                while (null != (managerRef = (ManagerRef) BeaconAgent.this.ranges.mRemovedMgrsRan.poll())) {
                    BeaconAgent.this.stopRangingAll2(managerRef);
                }
                while (null != (managerRef = (ManagerRef) BeaconAgent.this.managers.mRemovedMgrsMon.poll())) {
                    BeaconAgent.this.removeManagerRef(managerRef);
                }
            }

            /**
             * A non-zero result also posts NOTIFY_ERROR, which later aborts every monitor and
             * range, on top of the caller's own failure handling for this filter.
             */
            private int startScan(BeaconFilter filter) {
                int result = BeaconAgent.this.scanner.startScan(filter);
                if (0 != result) {
                    postMessage(NOTIFY_ERROR_MYMSG_WHAT, null, result);
                }
                return result;
            }

            /**
             * The range may have been stopped, or its owner collected, between queueing and
             * handling, so it is started only if still registered. On failure the owner alone is
             * told, with the scanner code or -1 when an exception was thrown, and the range is
             * removed.
             */
            private void handleRangeStart(RangeState rangeState) {
                if (null == rangeState) {
                    return;
                }
                if (null == rangeState.beacon) {
                    return;
                }
                if (!BeaconAgent.this.ranges.containsRange(rangeState)) {
                    return;
                }
                int result;
                try {
                    result = startScan(rangeState);
                    if (0 == result) {
                        return;
                    }
                } catch (Exception ex) {
                    if (LogConfig.available) {
                        Log.w("BeaconSdk", TAG + "AgentHandler.startRangeOnHandler - faile.1", ex);
                    }
                    result = -1;
                }
                try {
                    BeaconManager manager = rangeState.managerRef.get();
                    if (null != manager) {
                        // Notify that start operation has failed
                        manager.notifyRangingFailed(rangeState.beacon, new ErrorInfo(result));
                        BeaconAgent.this.ranges.removeRange(manager, rangeState.beacon.getIdentifier());
                    }
                } catch (Exception ex) {
                    if (LogConfig.available) {
                        Log.w("BeaconSdk", TAG + "AgentHandler.startRangeOnHandler - failed.2", ex);
                    }
                }
            }

            /**
             * The monitor must still be in the map, since a stop may have arrived first. On
             * success every listener is told monitoring started and a check-state timeout is
             * armed. On failure every listener is told and the monitor is removed.
             */
            private void handleMonitorStart(MonitorState monitor) {
                if (null == monitor) {
                    return;
                }
                if (!BeaconAgent.this.monitors.containsMonitor(monitor.beacon.getIdentifier())) {
                    return;
                }
                int result;
                try {
                    result = startScan(monitor);
                    if (0 == result) {
                        notifyStartedMonitoring(monitor.beacon);
                        sendMessageDelayed(obtainMessage(CHECK_STATE_MYMSG_WHAT, monitor), BEACON_CHECK_STATE_DELAY_MSEC);
                        return;
                    }
                } catch (Exception ex) {
                    if (LogConfig.available) {
                        Log.w("BeaconSdk", TAG + "AgentHandler.startMonitorOnHandler - faile.1d", ex);
                    }
                    result = -1;
                }
                try {
                    notifyMonitorFailed(monitor.beacon, new ErrorInfo(result));
                    BeaconAgent.this.monitors.removeMonitor(monitor.beacon.getIdentifier());
                } catch (Exception ex2) {
                    if (LogConfig.available) {
                        Log.w("BeaconSdk", TAG + "AgentHandler.startMonitorOnHandler - failed.2", ex2);
                    }
                }
            }

            /**
             * Answers one state query. It starts a pending scan and arms the same 3000 ms timeout,
             * and a matching sighting or the timeout sends the determined state. A request equal
             * to one already pending returns null here, so it produces no callback of its own.
             */
            private void requestState(BeaconRegion region) {
                MonitorState statusBuffer = null;
                try {
                    statusBuffer = BeaconAgent.this.addPendingState(region);
                    if (null != statusBuffer) {
                        int result = startScan(statusBuffer);
                        if (0 == result) {
                            sendMessageDelayed(obtainMessage(CHECK_STATE_MYMSG_WHAT, statusBuffer), BEACON_CHECK_STATE_DELAY_MSEC);
                            return;
                        }
                    }
                } catch (Exception ex) {
                    if (LogConfig.available) {
                        Log.w("BeaconSdk", TAG + "AgentHandler.reqStateOnHandler - failed.1", ex);
                    }
                }
                // Reaching here with a request means the scan failed, so Unknown is reported and
                // the request's scan is stopped if it is still pending.
                if (null != statusBuffer) {
                    try {
                        notifyDeterminedState(region, BeaconRegion.RegionState.Unknown);
                        if (BeaconAgent.this.pending.removePending(statusBuffer)) {
                            stopScan(statusBuffer);
                        }
                    } catch (Exception ex) {
                        if (LogConfig.available) {
                            Log.w("BeaconSdk", TAG + "AgentHandler.reqStateOnHandler - failed.2", ex);
                        }
                    }
                }
            }

            /**
             * The int goes into arg1 and the region into obj, which is where NOTIFY_ERROR handling
             * reads them.
             */
            void postMessage(int msg, BeaconRegion region, int arg) {
                sendMessage(obtainMessage(msg, arg, 0, region));
            }

            @Override
            public void handleMessage(Message msg) {
                // Messages are handled one at a time in the order sent, so a stop queued before a
                // start by the same call is handled first.
                switch (msg.what) {
                case SWEEP_MYMSG_WHAT:
                case DISPLAY_SWEEP_MYMSG_WHAT:
                	sweep();
                    break;
                case HANDLE_SIGHTINGS_MYMSG_WHAT:
                    handleSightings((ScannedBeacon) msg.obj);
                    break;
                case CHECK_STATE_MYMSG_WHAT:
                    checkState((MonitorState) msg.obj);
                    break;
                case START_RANGE_MYMSG_WHAT:
                    handleRangeStart((RangeState) msg.obj);
                    break;
                case START_MONITOR_MYMSG_WHAT:
                    handleMonitorStart((MonitorState) msg.obj);
                    break;
                case STOP_MONITOR_MYMSG_WHAT:
                case STOP_RANGE_MYMSG_WHAT:
                    stopScan((BeaconFilter) msg.obj);
                    break;
                case REQUEST_STATE_MYMSG_WHAT:
                    requestState((BeaconRegion) msg.obj);
                    break;
                case CLEANUP_MYMSG_WHAT:
                    drainRemovedRefs();
                    break;
                case REGISTER_MYMSG_WHAT:
                    BeaconAgent.this.registerManager((BeaconManager) msg.obj);
                    break;
                case UNREGISTER_MYMSG_WHAT:
                    BeaconAgent.this.unregisterManager((BeaconManager) msg.obj);
                    break;
                case NOTIFY_ERROR_MYMSG_WHAT:
                    notifyErrorOnHandler((BeaconRegion) msg.obj, msg.arg1);
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * The agent-thread checks below run only when assertions are enabled for this class.
         */
        private static final boolean assertionsOff = !BeaconAgent.class.desiredAssertionStatus();

        /**
         * Each collection is locked on itself, matching the locks its own synchronized methods
         * take. Membership uses equals, so an equal filter owned by another monitor, request or
         * range keeps a scan alive.
         */
        private boolean isTrackingRegion(BeaconFilter regionTracker) {
            synchronized (this.monitors) {
                if (this.monitors.containsValue(regionTracker)) {
                    return true;
                }
            }
            synchronized (this.pending) {
                if (this.pending.contains(regionTracker)) {
                    return true;
                }
            }
            synchronized (this.ranges) {
                for (RangeInfos allRanged : this.ranges.values()) {
                    if (allRanged.containsValue(regionTracker)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * This is called with references polled from the listening queue. Losing the last
         * listening manager stops every monitor.
         */
        private void removeManagerRef(ManagerRef managerRef) {
            if (!assertionsOff && !isAgentThread()) {
                throw new AssertionError();
            }
            if (this.managers.removeRef(managerRef)) {
                if (this.managers.size() <= 0) {
                    // no listening manager left
                    stopMonitoringAll();
                }
            }
        }

        /**
         * This is reached through the UNREGISTER message from setListener(null). As with
         * removeManagerRef, an empty list stops all monitoring.
         */
        private void unregisterManager(BeaconManager manager) {
            if (!assertionsOff && !isAgentThread()) {
                throw new AssertionError();
            }
            if (this.managers.removeManager(manager)) {
                if (this.managers.size() <= 0) {
                    // no listening manager left
                    stopMonitoringAll();
                }
            }
        }

        /**
         * Registering twice is ignored by addManager.
         */
        private void registerManager(BeaconManager manager) {
            if (!assertionsOff && !isAgentThread()) {
                throw new AssertionError();
            }
            this.managers.addManager(manager);
        }

        final static private String TAG = BeaconAgent.class.getSimpleName() + ".";
        private final BeaconAgent.AgentHandler handler;

        /**
         * The agent waits up to 500 ms for its own looper thread. On timeout the handler uses the
         * main looper, and then all callbacks run on the main thread. The scanner receives the
         * same handler.
         */
        BeaconAgent(Context context) {
            Looper looper = LooperThread.startAndWait(500L);
            if (null == looper) {
                looper = Looper.getMainLooper();
            }
            this.handler = new BeaconAgent.AgentHandler(looper);
            this.scanner = new BeaconScanner(context, new AgentCallback(), this.handler);
        }

        /**
         * Duplicates are detected with BeaconRegion.equals, and null is returned so requestState
         * does nothing for a region already awaiting an answer.
         */
        private synchronized MonitorState addPendingState(BeaconRegion beacon) {
            for (MonitorState monitor : this.pending) {
                if (beacon.equals(monitor.beacon)) {
                    return null;
                }
            }
            MonitorState monitorState = new MonitorState(beacon);
            this.pending.addPending(monitorState);
            return monitorState;
        }

        /**
         * This runs on the caller's thread; map updates happen now and scanner work is queued. The
         * stop for a replaced state is queued before the start, and an equal replaced filter needs
         * no stop, because stopScan would find the new state tracking it anyway.
         */
        synchronized void startRange2(BeaconManager managerObj, BeaconRegion region) {
            if (LogConfig.debugEnabled) {
                Log.i("BeaconSdk", TAG + "startRange(" + managerObj + "," + region.getIdentifier() + ")");
            }
            RangeState[] rangeStates = this.ranges.putRange(managerObj, region);

            RangeState freshState = rangeStates[0];
            if (1 < rangeStates.length) {
                RangeState rangeState = rangeStates[1];
                // stop the replaced range
                if (!freshState.equals(rangeState)) {
                    this.handler.sendMessage(this.handler.obtainMessage(STOP_RANGE_MYMSG_WHAT, rangeState));
                }
            }
            this.handler.sendMessage(this.handler.obtainMessage(START_RANGE_MYMSG_WHAT, freshState));
        }

        synchronized void stopRange2(BeaconManager managerObj, BeaconRegion region) {
            // The stop is queued only if this manager actually had a range with that identifier.
            RangeState stateBuffer = this.ranges.removeRange(managerObj, region.getIdentifier());
            if (LogConfig.debugEnabled) {
                Log.i("BeaconSdk", TAG + "stopRange(" + managerObj + "," + region.getIdentifier() + "): " + stateBuffer);
            }
            if (null != stateBuffer) {
                this.handler.sendMessage(this.handler.obtainMessage(STOP_RANGE_MYMSG_WHAT, stateBuffer));
            }
        }

        /**
         * This is called on the agent thread with a reference from the ranging queue, and queues a
         * stop for each of that manager's ranges.
         */
        synchronized void stopRangingAll2(ManagerRef managerRef) {
            RangeInfos allRanged = this.ranges.removeAllRanges(managerRef);

            if (LogConfig.debugEnabled) {
                Log.i("BeaconSdk", TAG + "stopRangingAll(" + managerRef + "): " + allRanged);
            }
            if (null != allRanged) {
                for (RangeState rangeState : allRanged.values()) {
                    this.handler.sendMessage(this.handler.obtainMessage(STOP_RANGE_MYMSG_WHAT, rangeState));
                }
            }
        }

        synchronized HashSet<BeaconRegion> getRangedBeaconsFor(BeaconManager manager) {
            HashSet<BeaconRegion> result = new HashSet<BeaconRegion>();

            // The ranges lock is held so the container cannot change while it is being cloned.
            synchronized (this.ranges) {
                RangeInfos rangeInfos = this.ranges.getRangeInfos(manager);

                if (null != rangeInfos) {
                    for (RangeState rangeState : rangeInfos.values()) {
                        result.add((BeaconRegion)rangeState.beacon.clone());
                    }
                    return result;
                }
            }
            return result;
        }

        /**
         * Registration always happens on the agent thread, where the listening list is read and
         * changed without locks.
         */
        synchronized void setManagerEnabled(BeaconManager manager, boolean isEnabled) {
            if (null == manager) {
                return;
            }
            Handler messenger = this.handler;
            Message msg = isEnabled ? messenger.obtainMessage(REGISTER_MYMSG_WHAT, 0, 0, manager)
                                    : messenger.obtainMessage(UNREGISTER_MYMSG_WHAT, 0, 0, manager);
            messenger.sendMessage(msg);
        }

        /**
         * This follows the same replace-then-stop-then-start pattern as startRange2, using the
         * shared monitor map instead of a per-manager one.
         */
        synchronized void startMonitoring(BeaconRegion region) {
            if (LogConfig.debugEnabled) {
                Log.i("BeaconSdk", TAG + "startMonitor(" + region.getIdentifier() + ")");
            }
            MonitorState[] monitors = this.monitors.addMonitor(region);
            MonitorState freeStatus = monitors[0];
            if (1 < monitors.length) {
                MonitorState statusBuffer = monitors[1];
                if (!freeStatus.equals(statusBuffer)) {
                    // stop the replaced monitor
                    this.handler.sendMessage(this.handler.obtainMessage(STOP_MONITOR_MYMSG_WHAT, statusBuffer));
                }
            }
            this.handler.sendMessage(this.handler.obtainMessage(START_MONITOR_MYMSG_WHAT, freeStatus));
        }

        /**
         * The monitor map is locked directly because iterating values() does not go through its
         * synchronized methods.
         */
        synchronized HashSet<BeaconRegion> getMonitoredBeacons2() {
            HashSet<BeaconRegion> result = new HashSet<BeaconRegion>();
            synchronized (this.monitors) {
                for (MonitorState monitor : this.monitors.values()) {
                    result.add((BeaconRegion)monitor.beacon.clone());
                }
            }
            return result;
        }

        /**
         * The actual draining runs later on the agent thread, so finalizers never touch the
         * agent's collections themselves.
         */
        synchronized void requestCleanup() {
            this.handler.sendEmptyMessage(CLEANUP_MYMSG_WHAT);
        }

        /**
         * The monitor is removed immediately, so a queued start or check-state for it finds it
         * gone and does nothing.
         */
        synchronized void stopMonitoring(BeaconRegion region) {
            MonitorState monitorState = this.monitors.removeMonitor(region.getIdentifier());
            if (LogConfig.debugEnabled) {
                Log.i("BeaconSdk", TAG + "stopMonitor(" + region.getIdentifier() + "): " + monitorState);
            }

            if (null != monitorState) {
                this.handler.sendMessage(this.handler.obtainMessage(STOP_MONITOR_MYMSG_WHAT, monitorState));
            }
        }

		/**
		 * Every monitor is removed under the map lock and a stop is queued for each; pending state
		 * requests and ranges are not touched.
		 */
		synchronized void stopMonitoringAll() {
			if (LogConfig.debugEnabled) {
				Log.i("BeaconSdk", TAG + "stopMonitoringAll()");
			}

			synchronized (this.monitors) {
				if (null == this.monitors || this.monitors.size() <= 0) {
					return;
				}

				try {
					for (Iterator<String> it = this.monitors.keySet().iterator(); it.hasNext();) {
						String aKey = it.next();
						
						if (null == aKey) {
							it.remove();
							continue;
						}
						
						// The value is fetched before the iterator removes its key, so the stop
						// message still has the monitor to stop.
						MonitorState monitor = this.monitors.get(aKey);
						it.remove();
						
						if (null != monitor) {
							this.handler.sendMessage(this.handler.obtainMessage(STOP_MONITOR_MYMSG_WHAT, monitor));
						}
					}
				} catch (Exception ex) {
					if (LogConfig.available) {
						Log.w("BeaconSdk", TAG + "stopMonitoringAll(): " + ex);
					}
				}
			}
		}

	    /**
	     * This compares the current thread with the looper's thread, which may be the main thread
	     * when the looper thread did not start in time.
	     */
	    boolean isAgentThread() {
	        return Thread.currentThread().equals(this.handler.getLooper().getThread());
	    }

        /**
         * Scanner events are turned into agent-thread messages, except timer ticks, which run
         * sweep() directly on whichever thread the scanner calls from.
         */
        private class AgentCallback implements ScanListener {
            private final String LOG_TAG_INSTANCE = AgentCallback.class.getSimpleName() + ".";

            @Override
            public void onTimerTick() {
                BeaconAgent.this.handler.sweep();
            }

            @Override
            public void onSighting(ScannedBeacon sighting) {
                // The sighting is handed over as the message object, so it is processed in order
                // with starts and stops.
                BeaconAgent.this.handler.sendMessage(
                        BeaconAgent.this.handler.obtainMessage(HANDLE_SIGHTINGS_MYMSG_WHAT, sighting));
            }

            @Override
            public void onError(BeaconRegion range, int errorCode) {
                // Whatever region is given, handling this error aborts all monitoring and ranging.
                BeaconAgent.this.handler.postMessage(NOTIFY_ERROR_MYMSG_WHAT, range, errorCode);
            }

            @Override
            public void onDisplay() {
                if (LogConfig.debugEnabled) {
                    Log.i("BeaconSdk", LOG_TAG_INSTANCE + "notifyOnDisplay()");
                }
                // A display sweep is only worth queuing when something is monitored; ranges alone
                // do not trigger one.
                if (!BeaconAgent.this.monitors.isEmpty()) {
                    BeaconAgent.this.handler.sendEmptyMessage(DISPLAY_SWEEP_MYMSG_WHAT);
                }
            }
        }
    }

//      --- Inner classes --------------------------------------------------
    private static final class LooperThread extends Thread {
        /**
         * This thread prepares a Looper, publishes it under its own lock for the thread that
         * started it, and then loops for the life of the process.
         */
        private final static String threadTag = LooperThread.class.getSimpleName() + ".";
        // Looper of Thread
        private Looper looper;

        /**
         * The thread waits once, for at most the timeout, and returns null if the Looper is not
         * published by then. An interrupt ends the wait early and is swallowed, returning whatever
         * has been published.
         */
        private synchronized Looper waitForLooper(long waitTimeInMillis) {
            // No looper registered?
            if (null == this.looper) {
                try {
                    // NOTE:
                    //   Wait for the Looper created within this thread for at most
                    //   `waitTimeInMillis`, and return what was obtained
                    this.wait(waitTimeInMillis);
                } catch (InterruptedException intrEx) {
                }
            }
            return this.looper;
        }

	    @Override
	    public void run() {
	        // Create this thread's Looper and hand it to the waiting caller
	        Looper.prepare();
	        // Publishing under the same lock as waitForLooper, with notifyAll, wakes the waiting
	        // caller as soon as the Looper exists.
	        synchronized (this) {
	            this.looper = Looper.myLooper();
	            this.notifyAll();
	        }
	        // This blocks and processes the agent's messages for as long as the thread lives.
	        Looper.loop();
	    }
	
	    static Looper startAndWait(long msecTimeout) {
	        LooperThread thread = new LooperThread();
	        thread.start();
	        // The yield only gives the new thread a chance to run first; correctness rests on
	        // waitForLooper checking the field before waiting.
	        Thread.yield();
	        return thread.waitForLooper(msecTimeout);
	    }
	}    
}
