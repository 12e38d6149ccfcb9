/*
 * Binds to a beacon scanning service, receives each detection through an AIDL callback, and turns
 * it into listener events on the main thread. Each detection is merged into a UUID-keyed map
 * (first sighting or timestamp refresh), then checked for a signal change, then sorted into a
 * proximity zone using the gap between two power values and three thresholds read from the hosting
 * activity. The seen-ID list and beacon map are shared with a periodic stale-beacon sweep and
 * guarded by one lock object. startScanning must succeed before any detections arrive, and
 * setListener must be called before they produce events, because posted work is skipped while the
 * listener is null.
 */
package jp.gartador.copro.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.beacon.model.Beacon2;
import jp.gartador.copro.beacon.service.BeaconServiceCallback;
import jp.gartador.copro.beacon.service.BeaconServiceInterface;
import jp.gartador.copro.beacon.service.iBeaconService;

public class BeaconManager {

    /**
     * Same object as context, cast once in the constructor so the threshold settings can be read
     * from it.
     */
    RootActivityImpl activity;

    public interface BeaconListener {
        void onBeaconFound(Beacon2 beacon);
        void onBeaconRange(Beacon2 beacon, int zone);
        void onBeaconLost(Beacon2 beacon);
        void onBeaconUpdated(Beacon2 beacon);
    }

    /*
     * Manager Details
     */
    private Context context;
    BluetoothManager bluetoothManager = null;
    BluetoothAdapter bluetoothAdapter = null;

    private BeaconServiceInterface service;

    private Timer timer = null;
    private Object lock = new Object();

    public BeaconListener listener;
    private ArrayList<String> seenIds = new ArrayList<>();
    private Map<String, Beacon2> beacons = new HashMap<String,Beacon2>();

    /**
     * These defaults are always overwritten by the constructor.
     */
    private int immediateThreshold = 0;
    private int nearThreshold = 40;
    private int farThreshold = 40;



    /**
     * The cast throws ClassCastException unless the context is a RootActivityImpl, and
     * Integer.valueOf throws NumberFormatException unless each of the three activity fields holds
     * decimal integer text.
     */
    public BeaconManager(Context context) {
        this.context = context;
        activity = (RootActivityImpl) context;

        //呼び出し元から設定値を取得して使う
        immediateThreshold = Integer.valueOf(activity.noticeUrl);
        nearThreshold = Integer.valueOf(activity.shopId);
        farThreshold = Integer.valueOf(activity.couponCode);
    }


    /**
     * Register our callback with the beacon service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder blockingService) {
            // Stays null until the bind completes and is cleared again on disconnect.
            service = BeaconServiceInterface.Stub.asInterface(blockingService);

            try {
                // Detections only start arriving after this registration; a RemoteException leaves
                // the binding in place with no callback registered.
                service.registerCallback(serviceCallback);
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
        }
    };

    /**
     * Callback for the BeaconServiceCallback
     */
    private BeaconServiceCallback.Stub serviceCallback = new BeaconServiceCallback.Stub() {
        @Override
        public void onBeaconDetected(String payload, String distance, String scanData, int transmitPower, int rssi) {

            // Runs on a binder thread, so the Beacon2 is built here and only the listener work is
            // moved to the main thread.
            final Beacon2 beacon = new Beacon2(payload, distance, scanData, rssi);

            final int txPower = transmitPower;
            // All map updates and listener calls from detections happen on the main looper; only
            // the stale sweep runs elsewhere, which is why the lock exists.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    // Detections that arrive while no listener is set are dropped, not buffered.
                    if(listener != null) {
                        // addBeacon runs first so the map already holds an entry when updateBeacon
                        // looks it up.
                        addBeacon(beacon);
                        updateBeacon(beacon);
                        dispatchRange(beacon, txPower);
                    }
                }
            };
            mainHandler.post(myRunnable);

        }
    };

    /**
     * Entries are keyed by UUID alone, so beacons that share a UUID but differ in major or minor
     * share one entry.
     */
    private void addBeacon(Beacon2 beacon) {
        synchronized (lock) {
            if(!seenIds.contains(beacon.getUuid())){
                seenIds.add(beacon.getUuid());
                beacons.put(beacon.getUuid(), beacon);
                listener.onBeaconFound(beacon);
            } else {
                // The stored object is kept and only its timestamp is refreshed; that timestamp is
                // what removeStaleBeacons measures against.
                beacons.get(beacon.getUuid()).setTimestamp(beacon.getTimestamp());
            }
        }

        if(timer == null) {
            timer = new Timer(true);
            // Runs after 1000 ms and then every 1000 ms on the Timer's daemon thread, so
            // onBeaconLost is called off the main thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    removeStaleBeacons();
                }
            }, 1000L, 1000L);
        }
    }

    // zone: 1 = immediate, 2 = near, 3 = far
    private void dispatchRange(Beacon2 beacon, int rssi) {
        int transmitPower = Integer.valueOf(beacon.getRssi());

        // Beacon RSSI minus the power value passed in. With thresholds 0, 40 and 40, a gap of -6
        // gives zone 1, 10 gives zone 2, 40 gives zone 3, and 41 sends no event.
        int receiveDistance =  transmitPower - rssi;

        if (receiveDistance <= immediateThreshold) {
            listener.onBeaconRange(beacon, 1);
        } else if (receiveDistance > 0 && receiveDistance < nearThreshold) {
            listener.onBeaconRange(beacon, 2);
        } else if (receiveDistance >= nearThreshold && receiveDistance <= farThreshold ) {
            listener.onBeaconRange(beacon, 3);
        }
    }

    /**
     * Lost beacons are collected first and removed afterwards so the map is not changed while its
     * entry set is being iterated.
     */
    private void removeStaleBeacons(){
        ArrayList<Beacon2> lostBeacons = new ArrayList<>();
        synchronized (lock) {
            for(Map.Entry<String, Beacon2> entry : beacons.entrySet()){
                Beacon2 beacon = entry.getValue();
                Calendar mRightNow = Calendar.getInstance();
                mRightNow.setTimeInMillis(System.currentTimeMillis());
                long diff = mRightNow.getTimeInMillis() - beacon.getTimestamp().getTime();
                // A beacon is lost once it has gone 30000 ms without a timestamp refresh; with a
                // one-second sweep it is reported within about 31 seconds.
                if(diff > 30000L){
                    lostBeacons.add(beacon);
                    listener.onBeaconLost(beacon);
                }
            }
        }
        synchronized (lock){
            for(Beacon2 beacon : lostBeacons) {
                seenIds.remove(beacon.getUuid());
                beacons.remove(beacon.getUuid());
            }
        }
    }

    /**
     * Keeps a new RSSI only when it lies strictly within 5 of the stored value: stored -60 accepts
     * -64 to -56 and rejects -65. The event carries the new detection, while the stored entry
     * receives its RSSI.
     */
    private void updateBeacon(Beacon2 beacon){
        if(seenIds.contains(beacon.getUuid())) {

            Beacon2 seenBeacon = beacons.get(beacon.getUuid());
            int prevPower = Integer.valueOf(seenBeacon.getRssi());
            int currentPower = Integer.valueOf(beacon.getRssi());
            int powerDiff = 5;

            if((prevPower - powerDiff < currentPower)
                    && (prevPower + powerDiff > currentPower)) {
                seenBeacon.setRssi(beacon.getRssi());
                listener.onBeaconUpdated(beacon);
            }
        }
    }

    /**
     * Returns 1 without BLE support, 2 when the adapter is missing or disabled, and 0 once the
     * bind has been requested. A result of 0 does not mean the service is connected yet, because
     * the connection arrives asynchronously.
     */
    public int startScanning() {
        if (!context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return 1;
        }

        bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return 2;
        }

        final Intent intent = new Intent(context, iBeaconService.class);
        intent.setAction(BeaconServiceInterface.class.getName());
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        return 0;
    }
    /**
     * The listener also gates the posted detection work, so the manager stays silent until this is
     * called.
     */
    public void setListener(BeaconListener listener) {
        this.listener = listener;
    }
}
