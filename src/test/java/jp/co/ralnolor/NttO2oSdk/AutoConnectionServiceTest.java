package jp.co.ralnolor.NttO2oSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;

import jp.co.ralnolor.server.NttO2oServer;

@RunWith(RobolectricTestRunner.class)
public class AutoConnectionServiceTest {
    private NttO2oServer server;
    private Context context;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.server();
        context = RuntimeEnvironment.getApplication();
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        FlagStore.getInstance().setFlag(false);
        NttO2oUtil.initialize(context);
        SdkTestSupport.register(context);
        server.putShop(new NttO2oServer.Shop(101, "AP-101", "HIKARI_SPOT", "aa:bb:cc:00:01:01", 0, "", 35.68, 139.76, 5, true));
        SdkTestSupport.syncShops(context);
        server.setPortal("AP-101", 0);
    }

    private void scan(String... ssids) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.ScanResult[] results = new android.net.wifi.ScanResult[ssids.length];
        for (int i = 0; i < ssids.length; i++) {
            results[i] = ShadowScanResult.newInstance(ssids[i], "aa:bb:cc:00:02:0" + i, "[ESS]", -50, 2412);
        }
        shadowOf(wifi).setScanResults(Arrays.asList(results));
    }

    @Test
    public void picksTheKnownAccessPointFromTheScanAndLogsIntoItsSpot() throws Exception {
        scan("HomeNet", "HIKARI_SPOT");
        SdkTestSupport.connectTo(context, "\"HIKARI_SPOT\"", "aa:bb:cc:00:01:01");

        Robolectric.buildService(AutoConnectionService.class, new Intent()).create().startCommand(0, 1);

        // the SDK asks for the Wi-Fi network; the system hands it over
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        callback.onAvailable(ShadowNetwork.newInstance(1));

        SdkTestSupport.waitFor(() -> !FlagStore.getInstance().getFlag());
        assertTrue(server.isPortalOnline());
    }

    @Test
    public void doesNothingWhenNoKnownAccessPointIsInTheScan() throws Exception {
        scan("HomeNet", "Neighbour");
        SdkTestSupport.connectTo(context, "\"HomeNet\"", "aa:bb:cc:00:02:00");

        Robolectric.buildService(AutoConnectionService.class, new Intent()).create().startCommand(0, 1);

        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertFalse(FlagStore.getInstance().getFlag());
        assertFalse(server.isPortalOnline());
    }
}
