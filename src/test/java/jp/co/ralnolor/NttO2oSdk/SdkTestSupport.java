package jp.co.ralnolor.NttO2oSdk;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

import jp.co.ralnolor.server.NttO2oServer;

/** Shared by the Wi-Fi SDK tests: the replacement server and waiting while the main looper runs. */
final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /** The replacement server, started once and emptied for each test; the SDK's singletons are forgotten. */
    static NttO2oServer server() throws Exception {
        NttO2oServer server = NttO2oServer.start();
        server.reset();
        for (Class<?> c : new Class<?>[] {LogSender.class, NetworkDataManager.class, ManualConnectionManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        return server;
    }

    /** Sets and registers the SDK's ID (the servers answer registered devices only). */
    static void register(android.content.Context context) throws InterruptedException {
        NttO2oUserid.setID(context, "shop.example");
        CountDownLatch done = new CountDownLatch(1);
        NttO2oUserid.sendID(context, new NttO2oUserid.ResultListener() {
            @Override
            public void OnSuccess(String id) {
                done.countDown();
            }

            @Override
            public void OnFailed(String code, String msg, Throwable thr) {
            }
        });
        await(done);
    }

    /** Syncs the server's shop Wi-Fi data into the database. */
    static void syncShops(android.content.Context context) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        NttO2oMgrApid.getApidListFromNetwork(context, new NttO2oMgrApid.NetworkDataListner() {
            @Override
            public void OnStart() {
            }

            @Override
            public void OnSuccess(jp.co.ralnolor.NttO2oSdk.data.ApidInfo[] apidInfo) {
                done.countDown();
            }

            @Override
            public void OnFailure(Throwable e) {
            }
        });
        await(done);
    }

    /** The device is associated with this access point. */
    static void connectTo(android.content.Context context, String ssid, String bssid) {
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setSSID(ssid);
        Shadows.shadowOf(info).setBSSID(bssid);
        Shadows.shadowOf((android.net.wifi.WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE))
                .setConnectionInfo(info);
    }

    static void await(CountDownLatch latch) throws InterruptedException {
        waitFor(() -> latch.getCount() == 0);
    }

    /** Runs the main looper until the condition holds (at most 30 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long limit = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < limit);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
