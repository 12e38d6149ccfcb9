/*
 * Callbacks that receive region and ranging events, each with its BeaconManager: entry, exit and
 * determined state of a BeaconRegion, ranged BeaconProximity lists, monitoring start, and
 * monitoring or ranging failures with an ErrorInfo.
 */
package jp.melvilia.sdk.core.scan;

import java.util.ArrayList;

public interface BeaconListener {

    void notifyEnterRegion(BeaconManager manager, BeaconRegion region);

    void notifyExitRegion(BeaconManager manager, BeaconRegion region);

    void notifyDeterminedStateForRegion(BeaconManager manager, BeaconRegion.RegionState state,
            BeaconRegion region);

    void notifyRangeBeaconsInRegion(BeaconManager manager,
            ArrayList<BeaconProximity> beacons, BeaconRegion region);

    void notifyStartedMonitoringForRegion(BeaconManager manager, BeaconRegion region);

    void failedMonitoringForRegion(BeaconManager manager, BeaconRegion region, BeaconManager
            .ErrorInfo errorInfo);

    void failedRangingBeaconsInRegion(BeaconManager manager, BeaconRegion region, BeaconManager
            .ErrorInfo errorInfo);
}
