package jp.gartador.copro.beacon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.filestorage.FileStorage;
import jp.gartador.copro.common.method.CryptoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** A beacon seen by the Bluetooth adapter, through the app's beacon service, to the message shown. */
@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {

    private static final String UUID = "00000000-C892-1001-B000-001C4D224779";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aSightedBeaconWithARecordShowsItsMessage() throws Exception {
        Intent started = sight("3");
        assertNotNull("the beacon was not handed to iBeaconIntentService", started);
        Robolectric.buildIntentService(iBeaconIntentService.class, started).create().get().onHandleIntent(started);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Welcome to the shop", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // its broadcast reaches iBeaconReciever, which opens the dialog activity with the message
        ShadowLooper.idleMainLooper();
        Intent dialogIntent = shadowOf(app).getNextStartedActivity();
        while (dialogIntent != null && !iBeaconAlertDialogActivity.class.getName().equals(dialogIntent.getComponent().getClassName())) {
            dialogIntent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no beacon dialog was opened", dialogIntent);
        Robolectric.buildActivity(iBeaconAlertDialogActivity.class, dialogIntent).create();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome to the shop", shadowOf(dialog).getMessage().toString());
        assertEquals(UUID, dialogIntent.getStringExtra("uuid"));
    }

    @Test
    public void aBeaconWhoseRecordHasNoneLeftTodayShowsNothing() throws Exception {
        assertNull(sight("0"));
    }

    @Test
    public void aBeaconWithAMajorAbove255ShowsItsMessage() throws Exception {
        Intent started = sight("3", 258);
        assertNotNull("the beacon was not handed to iBeaconIntentService", started);
        Robolectric.buildIntentService(iBeaconIntentService.class, started).create().get().onHandleIntent(started);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Welcome to the shop", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * Stores the beacon's record with {@code remaining} messages left today, starts the app's beacon
     * scan, feeds the adapter one sighting and returns the start of iBeaconIntentService, or null.
     */
    private Intent sight(String remaining) throws Exception {
        return sight(remaining, 7);
    }

    private Intent sight(String remaining, int major) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // the beacon campaign records as the beacon download stores them: today's stamp, then
        // id (uuid + major), reset, remaining, weekdays, start, end, kind, message, encrypted message
        String sealed = Base64.encodeToString(new CryptoHelper(app).encryptObject("Welcome to the shop"), Base64.NO_WRAP);
        FileStorage.saveText(app, "beacon.dat", new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                + System.getProperty("line.separator")
                + UUID + major + ",3," + remaining + ",127,0:00,24:00,news,msg," + sealed + System.getProperty("line.separator"));

        // the system binds the app's beacon service when the app asks for it
        Intent bind = new Intent(app, iBeaconService.class).setAction(BeaconServiceInterface.class.getName());
        iBeaconService service = Robolectric.buildService(iBeaconService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, iBeaconService.class), service.onBind(bind));

        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class).create().get();
        Field installTag = RootActivityImpl.class.getDeclaredField("installTag");
        installTag.setAccessible(true);
        installTag.set(activity, "INSTALL_END");
        RootActivityImpl.userInfo.setUserId("1");
        activity.noticeUrl = "0";
        activity.shopId = "40";
        activity.couponCode = "40";
        Method initBeacon = RootActivityImpl.class.getDeclaredMethod("initBeacon");
        initBeacon.setAccessible(true);
        initBeacon.invoke(activity);
        ShadowLooper.idleMainLooper();

        for (int i = 0; i < 50 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) {
            Thread.sleep(20);
        }
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
            cb.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, record(major, 42, -59));
        }
        ShadowLooper.idleMainLooper();

        // the app is not on screen yet: the receiver hands the beacon to the beacon intent service
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !iBeaconIntentService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        return started;
    }

    /** An iBeacon advertisement of UUID with the given major, minor and measured power. */
    static byte[] record(int major, int minor, int txPower) {
        byte[] r = new byte[31];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, r, 0, head.length);
        java.util.UUID uuid = java.util.UUID.fromString(UUID);
        long msb = uuid.getMostSignificantBits(), lsb = uuid.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            r[9 + i] = (byte) (msb >>> (56 - 8 * i));
            r[17 + i] = (byte) (lsb >>> (56 - 8 * i));
        }
        r[25] = (byte) (major >> 8); r[26] = (byte) major;
        r[27] = (byte) (minor >> 8); r[28] = (byte) minor;
        r[29] = (byte) txPower;
        return r;
    }
}
