package com.alvorix.reaf.sdk.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.alvorix.reaf.sdk.gcp.dto.GcpCheckinInfo;
import com.alvorix.reaf.sdk.gcp.dto.Shop;
import com.alvorix.reaf.sdk.gcp.view.GCPCheckinHistoryActivity;
import com.alvorix.reaf.sdk.gcp.view.GCPShopListActivity;
import com.alvorix.reaf.sdk.util.Prefs;
import com.alvorix.reaf.sdk.util.ScanLogStore;
import com.alvorix.reaf.sdk.view.ReafTrigger;
import com.alvorix.server.GcpServer;
import com.alvorix.server.ReafServer;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import jp.melvilia.sdk.core.scan.BeaconManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReafServiceTest {
    private static final UUID REAF_UUID = UUID.fromString("00000000-c892-1001-b000-001c4d224779");

    private ReafServer reaf;
    private GcpServer gcp;
    private Application app;
    private BluetoothAdapter adapter;
    private ServiceController<ReafService> controller;

    @Before
    public void setUp() throws Exception {
        // The beacon SDK's scan agent is shared by the process; each test has a new adapter.
        java.lang.reflect.Field agent = BeaconManager.class.getDeclaredField("sharedAgent");
        agent.setAccessible(true);
        agent.set(null, null);
        reaf = new ReafServer();
        gcp = new GcpServer();
        System.setProperty("reaf.base_url", reaf.baseUrl());
        System.setProperty("gcp.base_url", gcp.baseUrl());
        app = RuntimeEnvironment.getApplication();
        for (String feature : new String[]{PackageManager.FEATURE_BLUETOOTH_LE, PackageManager.FEATURE_LOCATION,
                PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_LOCATION_NETWORK}) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("00:11:22:AA:BB:CC");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        System.clearProperty("reaf.base_url");
        System.clearProperty("gcp.base_url");
        reaf.stop();
        gcp.stop();
    }

    /** Starts the service as ReafTrigger.startService asks the system to. */
    private ReafService startService() {
        ReafTrigger.startService(app, "7");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReafService.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildService(ReafService.class, started).create().startCommand(0, 1);
        return controller.get();
    }

    /** An iBeacon advertisement of the check-in UUID. */
    private static byte[] record(int major, int minor) {
        byte[] r = new byte[31];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, r, 0, head.length);
        for (int i = 0; i < 8; i++) {
            r[9 + i] = (byte) (REAF_UUID.getMostSignificantBits() >>> (56 - 8 * i));
            r[17 + i] = (byte) (REAF_UUID.getLeastSignificantBits() >>> (56 - 8 * i));
        }
        r[25] = (byte) (major >> 8); r[26] = (byte) major;
        r[27] = (byte) (minor >> 8); r[28] = (byte) minor;
        r[29] = (byte) -59;
        return r; // r[30] stays 0: the end of the record
    }

    /** Idles the main looper until the condition holds, feeding a beacon sighting meanwhile when major > 0. */
    private void await(BooleanSupplier condition, int major, int minor) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            if (major > 0) {
                for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
                    cb.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, record(major, minor));
                }
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Starts the service at a known location, ranges the beacon and returns the check-in result it broadcasts. */
    private Intent rangeBeacon(int major, int minor) throws InterruptedException {
        ReafService service = startService();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.6812);
        location.setLongitude(139.7671);
        location.setTime(System.currentTimeMillis());
        shadowOf(service.mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(service.mLocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        await(() -> !shadowOf(app).getBroadcastIntents().isEmpty(), major, minor);
        Intent result = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.alvorix.reaf.sdk.broadcast.CATCH_BEACON", result.getAction());
        // The test host registers no manifest receivers: the broadcast is handed to the SDK's receiver here.
        new ReafBroadcastReceiver().onReceive(app, result);
        return result;
    }

    @Test
    public void aRangedBeaconIsPostedWithTheLocationNotifiedAndCheckedInFromTheHistoryScreen() throws Exception {
        Intent result = rangeBeacon(1, 1);
        assertEquals("200", result.getStringExtra("response_code"));
        assertEquals(1, reaf.beaconPosts.size());
        Map<String, String> post = reaf.beaconPosts.get(0);
        assertEquals("35.6812", post.get("lat"));
        assertEquals("139.7671", post.get("lon"));
        assertEquals("7", post.get("cuid"));
        assertEquals("1", post.get("major"));
        assertEquals("1", post.get("minor"));
        assertEquals("00:11:22:AA:BB:CC", post.get("mid"));

        // The shop's beacons are logged, so none of them starts another check-in.
        ScanLogStore log = new ScanLogStore(app);
        log.open();
        assertTrue(log.hasRecentBeaconLog(REAF_UUID.toString(), 1, 1));
        assertTrue(log.hasRecentBeaconLog(REAF_UUID.toString(), 1, 2));
        log.close();

        // The notification opens the history screen (medium 1001: the GCP one), which offers the check-in.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Cafe Lumenにてチェックインできます。", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        GCPCheckinHistoryActivity history = Robolectric.buildActivity(GCPCheckinHistoryActivity.class, open).setup().get();
        WebView webview = history.webview;
        shadowOf(webview).getWebViewClient().onPageFinished(webview, reaf.baseUrl() + "/checkins");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> reaf.checkins.size() == 1, 0, 0);
        assertEquals("10", reaf.checkins.get(0).get("shop_id"));
        assertEquals("101", reaf.checkins.get(0).get("beacon_id"));

        // The one-time token is spent: checking in again is refused with the server's error.
        history.showDialog();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null, 0, 0);
        assertEquals("this check-in is not valid or was already made", ShadowToast.getTextOfLatestToast());
        assertEquals(1, reaf.checkins.size());
    }

    /** A check-in result as BeaconPostCallback broadcasts it. */
    private static Intent checkinResult(String shopId, String shopName) {
        Intent result = new Intent("com.alvorix.reaf.sdk.broadcast.CATCH_BEACON");
        result.putExtra("response_code", "200");
        result.putExtra("api_param", new BeaconCheckinParams());
        result.putExtra("beacon_response", new GcpCheckinInfo(new Shop(shopId, shopName, "5"), "127.0.0.1", "token",
                new ArrayList<>(), new ArrayList<>()));
        return result;
    }

    @Test
    public void twoCheckinResultsBeforeATapEachOpenTheirOwnShop() {
        Prefs.putBoolean(app, "beacon", true);
        new ReafBroadcastReceiver().onReceive(app, checkinResult("10", "Cafe Lumen"));
        new ReafBroadcastReceiver().onReceive(app, checkinResult("20", "Bakery Sol"));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String shopId : new String[]{"10", "20"}) {
            Notification notification = shadowOf(notifications).getNotification(Integer.parseInt(shopId));
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(shopId, ((BeaconCheckinParams) open.getSerializableExtra("api_param")).getShopId());
        }
    }

    @Test
    public void aBeaconOfNoShopIsRefusedLoggedAndNotifiedWithTheShopList() throws Exception {
        Intent result = rangeBeacon(9, 1);
        assertEquals("400", result.getStringExtra("response_code"));
        ScanLogStore log = new ScanLogStore(app);
        log.open();
        assertTrue(log.hasRecentBeaconLog(REAF_UUID.toString(), 9, 1));
        log.close();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("現在チェックイン得点を付与しておりません。", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(GCPShopListActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aBeaconReplyMissingARequiredKeyGivesNoCheckinAndIsReported() throws Exception {
        ReafService service = startService();
        assertNull(service.parseCheckinResponse("{\"result\":\"success\",\"shop_id\":\"10\",\"shop_name\":\"A\","
                + "\"point\":\"5\",\"gip\":\"127.0.0.1\",\"beacons\":[],\"wifis\":[]}"));
        await(() -> !gcp.errors.isEmpty(), 0, 0);
        assertTrue(gcp.errors.get(0).get("log").contains("onetime_token"));
    }

    @Test
    public void withoutBluetoothLeTheServiceStartsNoScan() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ReafService service = startService();
        assertNull(service.beaconManager);
        assertNull(service.bluetoothAdapter);
    }
}
