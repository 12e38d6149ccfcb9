package jp.melvilia.sdk.core.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BeaconManagerTest {
    private static final UUID UUID_A = UUID.fromString("00000000-c892-1001-b000-001c4d224779");

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<ArrayList<BeaconProximity>> ranged = new LinkedBlockingQueue<>();
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // The scan agent is shared by the process; each test has a new application and adapter.
        java.lang.reflect.Field agent = BeaconManager.class.getDeclaredField("sharedAgent");
        agent.setAccessible(true);
        agent.set(null, null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private BeaconManager newManager() {
        BeaconManager manager = new BeaconManager(app);
        manager.setListener(new BeaconListener() {
            @Override public void notifyEnterRegion(BeaconManager m, BeaconRegion r) { events.add("enter " + r.getIdentifier()); }
            @Override public void notifyExitRegion(BeaconManager m, BeaconRegion r) { events.add("exit " + r.getIdentifier()); }
            @Override public void notifyDeterminedStateForRegion(BeaconManager m, BeaconRegion.RegionState s, BeaconRegion r) { events.add(s + " " + r.getIdentifier()); }
            @Override public void notifyRangeBeaconsInRegion(BeaconManager m, ArrayList<BeaconProximity> b, BeaconRegion r) {
                if (!b.isEmpty()) ranged.add(b);
            }
            @Override public void notifyStartedMonitoringForRegion(BeaconManager m, BeaconRegion r) { }
            @Override public void failedMonitoringForRegion(BeaconManager m, BeaconRegion r, BeaconManager.ErrorInfo e) { events.add("failed"); }
            @Override public void failedRangingBeaconsInRegion(BeaconManager m, BeaconRegion r, BeaconManager.ErrorInfo e) { events.add("failed"); }
        });
        return manager;
    }

    /** An iBeacon advertisement of UUID_A with the given major, minor and measured power. */
    static byte[] record(int major, int minor, int txPower) {
        byte[] r = new byte[31];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, r, 0, head.length);
        long msb = UUID_A.getMostSignificantBits(), lsb = UUID_A.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            r[9 + i] = (byte) (msb >>> (56 - 8 * i));
            r[17 + i] = (byte) (lsb >>> (56 - 8 * i));
        }
        r[25] = (byte) (major >> 8); r[26] = (byte) major;
        r[27] = (byte) (minor >> 8); r[28] = (byte) minor;
        r[29] = (byte) txPower;
        return r; // r[30] stays 0: the end of the record
    }

    /** Waits for the scan that the manager's agent thread starts, and feeds it one sighting. */
    private void sight(int major, int minor, int rssi, int txPower) throws InterruptedException {
        long until = System.currentTimeMillis() + 5000;
        while (shadowOf(adapter).getLeScanCallbacks().isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        assertTrue("no LE scan was started", !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
            cb.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, record(major, minor, txPower));
        }
    }

    @Test
    public void rangingReportsTheBeaconWithMajorMinorAndProximity() throws Exception {
        BeaconManager manager = newManager();
        BeaconRegion region = new BeaconRegion(UUID_A, -1, -1, "all");
        manager.startRanging(region);
        sight(7, 42, -60, -59);
        ArrayList<BeaconProximity> beacons = ranged.poll(5, TimeUnit.SECONDS);
        assertNotNull("no ranging result", beacons);
        BeaconProximity beacon = beacons.get(0);
        assertEquals(UUID_A, beacon.getUuid());
        assertEquals(7, beacon.getMajor());
        assertEquals(42, beacon.getMinor());
        assertEquals(-60, beacon.getTxPower()); // the smoothed RSSI, which ReafService compares
        java.lang.reflect.Field proximity = BeaconProximity.class.getDeclaredField("proximity");
        proximity.setAccessible(true);
        assertEquals(BeaconProximity.ProximityLevel.Near, proximity.get(beacon));
        manager.stopRanging(region);
    }

    @Test
    public void monitoringReportsEnteringAndLeavingTheRegion() throws Exception {
        BeaconManager manager = newManager();
        BeaconRegion region = new BeaconRegion(UUID_A, 7, -1, "major7");
        manager.startMonitoring(region);
        sight(8, 1, -60, -59); // another major: not in the region
        // No beacon of the region within the check delay: the region's state is Outside.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        assertEquals("Outside major7", events.poll(5, TimeUnit.SECONDS));
        sight(7, 1, -60, -59);
        assertEquals("enter major7", events.poll(5, TimeUnit.SECONDS));
        assertEquals("Inside major7", events.poll(5, TimeUnit.SECONDS));
        // Unseen for longer than the expiry and lookup margin, the beacon is dropped and the region left.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        assertEquals("exit major7", events.poll(5, TimeUnit.SECONDS));
        assertEquals("Outside major7", events.poll(5, TimeUnit.SECONDS));
        manager.stopMonitoring(region);
    }

    @Test
    public void smoothedRssiFollowsTheNewestSamples() {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        ScannedBeacon beacon = ScannedBeacon.parse(device, -80, record(7, 42, -59));
        for (int i = 1; i < 32; i++) {
            beacon.update(ScannedBeacon.parse(device, -80, record(7, 42, -59)));
        }
        assertEquals(-80, beacon.getSmoothedRssi());
        for (int i = 0; i < 16; i++) {
            beacon.update(ScannedBeacon.parse(device, -60, record(7, 42, -59)));
        }
        assertEquals(-60, beacon.getSmoothedRssi());
    }

    @Test
    public void aDeviceWithoutBluetoothLeIsRefused() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertTrue(!BeaconManager.isAvailable(app));
        try {
            new BeaconManager(app);
            fail("BeaconManager must refuse a device without Bluetooth LE");
        } catch (RuntimeException expected) {
        }
    }
}
