package jp.melvilia.sdk.core.scan;

/**
 * Callbacks for the expiry timer tick, each parsed beacon sighting, scan errors with an int code,
 * and the screen turning on while scanning.
 */
interface ScanListener {
    void onTimerTick();

    void onSighting(ScannedBeacon sighting);

    void onError(BeaconRegion range, int errorCode);

    void onDisplay();
}
