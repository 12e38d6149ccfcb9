/*
 * Runs a background loop that repeatedly scans for BLE advertisements, decodes each with
 * BeaconParser and pushes every decoded beacon to all callbacks that clients registered over
 * Binder. Clients bind with an intent whose action is the BeaconServiceInterface class name, then
 * call registerCallback. The loop runs on its own thread inside a BeaconScanner; onCreate and
 * onStartCommand start it, and onDestroy stops it by clearing the scanning flag and interrupting
 * the thread.
 */
package jp.gartador.copro.beacon.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import java.util.ArrayList;

import jp.gartador.copro.beacon.model.Beacon2;
import jp.gartador.copro.beacon.parser.BeaconParser;

public class iBeaconService extends Service {
    private String tag = "iBeaconService";

    /**
     * One cycle is 2000 ms of scanning followed by a 5000 ms pause, so each cycle lasts about 7 s.
     */
    final long scanDurationMs = 2000; // 2s
    final long scanIntervalMs = 5000; // 5s

    BluetoothManager bluetoothManager ;

    private BeaconScanner scanner;
    private Thread scannerThread;

    private final RemoteCallbackList<BeaconServiceCallback> callbacks = new RemoteCallbackList<BeaconServiceCallback>();

    /**
     * Every beginBroadcast must be matched by finishBroadcast; a RemoteException from one client
     * is swallowed so the remaining clients still get the beacon.
     */
    private void broadcastBeacon(String uuid, String major, String minor, int rssi, int metricPower){

        final int N = callbacks.beginBroadcast();
        for(int i=0; i<N; i++){
            try{
                this.callbacks.getBroadcastItem(i).onBeaconDetected(uuid, major, minor, rssi, metricPower);
            }catch(RemoteException e){
            }
        }
        callbacks.finishBroadcast();
    }

    public iBeaconService() {
    }

    /**
     * RemoteCallbackList keys entries by the callback's binder, so registering the same client
     * twice keeps one entry.
     */
    private BeaconServiceInterface.Stub binder = new BeaconServiceInterface.Stub(){
        @Override
        public void registerCallback(BeaconServiceCallback cb) {
            iBeaconService.this.callbacks.register(cb);
        }

        @Override
        public void unregisterCallback(BeaconServiceCallback cb) {
            iBeaconService.this.callbacks.unregister(cb);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        //サービスに接続された時に実行
        String iBeaconServiceName = BeaconServiceInterface.class.getName();

        String intentString = intent.getAction();
        // An intent with any other action, or none, gets null, so that bind does not connect.
        if ( iBeaconServiceName.equals(intentString)){
            return this.binder;
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothAdapter adapter;
        bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();

        // bluetoothManager is kept in a field because the scanner falls back to it when its
        // adapter is null.
        scanner = new BeaconScanner(adapter);
        scannerThread = new Thread(scanner);
        scannerThread.start();

    }

    @Override
    public void onDestroy() {
        if(scanner != null){
            // scanning is volatile, so the scanner thread sees this write; the interrupt below
            // wakes it from sleep so it stops promptly.
            scanner.scanning = false;
        }
        if(scannerThread != null){
            scannerThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Starts a new scanner only when none exists or the old thread has ended, so repeated
        // start requests do not create parallel loops.
        if(scannerThread == null || !scannerThread.isAlive()){
            BluetoothAdapter adapter;
            adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

            scanner = new BeaconScanner(adapter);
            scannerThread = new Thread(scanner);
            scannerThread.start();
        }

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    public class BeaconScanner implements Runnable {
        private ArrayList<Beacon2> beacons;
        private BluetoothAdapter adapter = null;
        private volatile boolean scanning = true;

        private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback(){
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord){
                BeaconParser parser = new BeaconParser();
                Beacon2 beacon = parser.parse(scanRecord);
                if (beacon == null) return;
                // The callback's rssi is the measured signal strength, while beacon.getRssi() is
                // byte 29 of the record; both reach clients as the last two ints.
                broadcastBeacon(beacon.getUuid(), beacon.getMajor(), beacon.getMinor(), rssi, beacon.getRssi());
            }
        };

        // Contructor
        private BeaconScanner(BluetoothAdapter adapter_arg){
            this.adapter = adapter_arg;
            this.beacons = new ArrayList<Beacon2>();
        }

        public void run(){
            while(scanning){
                while(scanning){
                    try{
                        if(adapter == null){
                            adapter = bluetoothManager.getAdapter();
                        }
                        if(adapter == null || !adapter.isEnabled()){
                            // Bluetooth unavailable or turned off: check again
                            continue;
                        }
                        // A failed start shows a Toast posted to the main thread, since Toast
                        // needs a Looper, then the loop tries again.
                        if(!adapter.startLeScan(leScanCallback)){
                            new Handler(Looper.getMainLooper()).post(new Runnable(){
                                public void run(){
                                    Toast.makeText(iBeaconService.this,"failed", Toast.LENGTH_SHORT).show();
                                }
                            });
                            continue;
                        }
                        Thread.sleep(scanDurationMs);
                        adapter.stopLeScan(leScanCallback);
                        Thread.sleep(scanIntervalMs);
                    }catch (InterruptedException e){
                        // An interrupt during either sleep lands here; the scan is stopped, and
                        // the loops exit once onDestroy has cleared scanning.
                        adapter.stopLeScan(leScanCallback);
                    }
                }
            }
        }
    }

}
