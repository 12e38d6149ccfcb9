package jp.melvilia.sdk.core.scan;

import android.bluetooth.BluetoothAdapter;

/**
 * Scanner abstraction: starts and stops LE scans for a LeScanCallback and reports whether a scan
 * is running.
 */
interface MockScanner {
    boolean startScan(BluetoothAdapter.LeScanCallback scanCallback);

    void stopScan(BluetoothAdapter.LeScanCallback scanCallback);

    boolean isScanning();
}
