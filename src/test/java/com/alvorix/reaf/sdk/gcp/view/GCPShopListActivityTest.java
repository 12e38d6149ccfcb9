package com.alvorix.reaf.sdk.gcp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.alvorix.reaf.sdk.gcp.AbstractGCPJavascriptInterface;
import com.alvorix.reaf.sdk.net.SaltedHasher;
import com.alvorix.reaf.sdk.util.Prefs;
import com.alvorix.server.GcpServer;
import com.alvorix.server.ReafServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCPShopListActivityTest {

    private ReafServer reaf;
    private GcpServer gcp;

    @Before
    public void setUp() throws Exception {
        reaf = new ReafServer();
        gcp = new GcpServer();
        System.setProperty("reaf.base_url", reaf.baseUrl());
        System.setProperty("gcp.base_url", gcp.baseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("reaf.base_url");
        System.clearProperty("gcp.base_url");
        reaf.stop();
        gcp.stop();
    }

    @Test
    public void theShopListLoadsThePageNearTheUserAndAnswersItsJavaScriptBridge() {
        Application app = RuntimeEnvironment.getApplication();
        for (String feature : new String[]{PackageManager.FEATURE_LOCATION, PackageManager.FEATURE_LOCATION_GPS,
                PackageManager.FEATURE_LOCATION_NETWORK}) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.6586);
        location.setLongitude(139.7454);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Prefs.putString(app, "user_id", "7");

        GCPShopListActivity activity = Robolectric.buildActivity(GCPShopListActivity.class).setup().get();
        assertEquals(reaf.baseUrl() + "/shops?medium_id=1001&hashed_cuid=" + SaltedHasher.hash("7", "YOUR_HASHED_CUID_SALT")
                + "&lat=35.6586&lon=139.7454", shadowOf(activity.webview).getLastLoadedUrl());

        AbstractGCPJavascriptInterface bridge =
                (AbstractGCPJavascriptInterface) shadowOf(activity.webview).getJavascriptInterface("GMOCheckin");
        assertEquals("1", bridge.getLocationStatus());
        assertEquals("1", bridge.getBluetoothStatus());
        assertEquals("0", bridge.getShopListNotificationStatusAt21Oclock());
        bridge.startShopListNotificationAt21Oclock();
        assertEquals("1", bridge.getShopListNotificationStatusAt21Oclock());
        assertTrue(bridge.runApiLogin());
    }
}
