package com.alvorix.reaf.sdk.gcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.CookieManager;

import com.alvorix.reaf.sdk.gcp.support.GcpPreferences;
import com.alvorix.server.GcpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCPLibTest {

    private GcpServer server;
    private Application app;
    private String result;

    @Before
    public void setUp() throws Exception {
        server = new GcpServer();
        System.setProperty("gcp.base_url", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.clearProperty("gcp.base_url");
        server.stop();
    }

    private String login() throws InterruptedException {
        result = null;
        GCPLib.asyncLogin(app, new GCPHandler() {
            @Override public void onInitCompleted(String userId) { result = "completed " + userId; }
            @Override public void onInitFailed() { result = "failed"; }
        });
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void asyncLoginCreatesAUserThenLogsItInWithTheSessionCookieInTheWebView() throws Exception {
        assertEquals("completed 1", login());
        assertEquals("1", GcpPreferences.get(app, "user_id"));
        String cookie = CookieManager.getInstance().getCookie("127.0.0.1");
        assertNotNull(cookie);
        assertTrue(cookie, cookie.startsWith("gcpid="));

        // The stored user and token now log in without creating another user.
        CookieManager.getInstance().removeAllCookies(null);
        assertEquals("completed 1", login());
        assertTrue(CookieManager.getInstance().getCookie("127.0.0.1").startsWith("gcpid="));
    }

    @Test
    public void aLoginTheServerRefusesWithA400Fails() throws Exception {
        GcpPreferences.put(app, "user_id", "42");
        GcpPreferences.put(app, "auth_token", "not-the-token");
        assertEquals("failed", login());
    }
}
