package jp.melvilia.sdk.core.scan;

/**
 * Callbacks for scan start and stop, region events with an int code, and parsed beacons.
 */
interface ScanListener {
    void onScanStarted();

    void onRegionEvent(BeaconRegion region, int event);

    void onBeaconFound(ScannedBeacon iBeacon);

    void onScanStopped();
}
