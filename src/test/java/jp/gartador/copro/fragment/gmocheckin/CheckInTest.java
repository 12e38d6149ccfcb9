package jp.gartador.copro.fragment.gmocheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.alvorix.reaf.sdk.ibeacon.ReafService;
import com.alvorix.reaf.sdk.util.Prefs;
import com.alvorix.server.GcpServer;
import com.alvorix.server.ReafServer;

import jp.gartador.copro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Beacon check-in: the app starts the check-in SDK, and its view shows the SDK's pages. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    private ReafServer reaf;
    private GcpServer gcp;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        reaf = new ReafServer();
        gcp = new GcpServer();
        System.setProperty("reaf.base_url", reaf.baseUrl());
        System.setProperty("gcp.base_url", gcp.baseUrl());
        CheckInServiceStarter.serviceStarted = false;
    }

    @After
    public void tearDown() {
        System.clearProperty("reaf.base_url");
        System.clearProperty("gcp.base_url");
        reaf.stop();
        gcp.stop();
    }

    @Test
    public void theStarterLogsInOnceAndStartsTheBeaconScanForThatUser() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CheckInServiceStarter.startCheckInService(activity);
        for (int i = 0; i < 500 && !CheckInServiceStarter.serviceStarted; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(CheckInServiceStarter.serviceStarted);
        assertEquals("1", Prefs.getString(app, "user_id"));
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(ReafService.class.getName(), started.getComponent().getClassName());
        // a second call does nothing
        CheckInServiceStarter.startCheckInService(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void theCheckInViewLoadsTheTopPageOnceLoggedIn() throws Exception {
        GMOCheckInView view = Robolectric.buildActivity(GMOCheckInView.class).setup().get();
        WebView webView = view.findViewById(R.id.checkinView);
        for (int i = 0; i < 500 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String url = shadowOf(webView).getLastLoadedUrl();
        assertNotNull(url);
        assertTrue(url, url.startsWith(reaf.baseUrl() + "/top"));
        assertEquals(url, com.alvorix.reaf.sdk.gcp.GCPLib.getGCITopUrl(view));
        // the page the view loads is the server's check-in top page
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("Check-in"));
    }
}
