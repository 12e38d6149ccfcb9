package com.nortadex.echosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.nortadex.server.EchossServer;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EchossManagerTest {

    private static final String SERVICE_CODE = "NEC0001";

    private EchossServer server;
    private Application app;
    private final EchossTestSupport.Listener listener = new EchossTestSupport.Listener();

    @Before
    public void setUp() throws Exception {
        app = EchossTestSupport.setUpDevice();
        server = new EchossServer();
        System.setProperty("echosdk.base_url", server.baseUrl());
    }

    @After
    public void tearDown() {
        EchossManager.stopEchossLibAutoRetry();
        System.clearProperty("echosdk.base_url");
        server.stop();
    }

    private void noNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    @Test
    public void initIsRefusedByTheLicenceServer() throws Exception {
        EchossManager.initEchossLib(app, SERVICE_CODE, false, false, listener);
        EchossTestSupport.await(() -> !listener.errors.isEmpty());

        assertEquals(Arrays.asList("A002 " + EchossManager.getInstance().getMessage("A002")), listener.errors);
        assertEquals(0, listener.inits);
        assertEquals(false, EchossManager.isAppIdMatched());
        Map<String, String> form = server.authRequests.get(0);
        assertEquals(SERVICE_CODE, form.get("svcCd"));
        assertEquals("R", form.get("sysGbn"));
        assertEquals("SA", form.get("equipTyp"));
    }

    @Test
    public void requestIsEncryptedWithTheAppSignature() throws Exception {
        EchossManager.initEchossLib(app, SERVICE_CODE, false, true, listener);
        EchossTestSupport.await(() -> !listener.errors.isEmpty());

        Map<String, String> form = server.authRequests.get(0);
        byte[] sealed = Base64.decode(form.get("p"), Base64.DEFAULT);
        byte[] key = MessageDigest.getInstance("SHA-1").digest(new android.content.pm.Signature(EchossTestSupport.CERTIFICATE).toByteArray());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(sealed, 0, 16));
        String plain = new String(cipher.doFinal(sealed, 16, sealed.length - 16), "UTF-8");

        String time = plain.substring(0, 13);
        String params = "equipNo=" + EchossTestSupport.DEVICE_ID + "&modlNm=" + Build.MODEL;
        assertEquals(time + params, plain);
        byte[] checksum = MessageDigest.getInstance("MD5").digest((time + EchossTestSupport.DEVICE_ID).getBytes());
        assertEquals(SecureUtil.toHexString(checksum), form.get("s"));
        MessageDigest hash = MessageDigest.getInstance("MD5");
        hash.update(time.getBytes());
        hash.update(params.getBytes());
        hash.update(checksum);
        assertEquals(SecureUtil.toHexString(hash.digest("050001".getBytes())), form.get("c"));
        assertEquals("D", form.get("sysGbn"));
    }

    @Test
    public void autoRetryWaitsForTheNetworkThenIsRefused() throws Exception {
        noNetwork();
        EchossManager.initEchossLibAutoRetry(app, SERVICE_CODE, false, false, listener, 3000L);
        assertEquals(Arrays.asList("A001 " + EchossManager.getInstance().getMessage("A001")), listener.errors);
        assertEquals(0, server.authRequests.size());

        EchossTestSupport.await(() -> listener.errors.size() == 2);
        assertEquals("A002 " + EchossManager.getInstance().getMessage("A002"), listener.errors.get(1));
        assertEquals(1, server.authRequests.size());
    }

    @Test
    public void autoRetryRepeatsOnFailedRepliesUntilStopped() throws Exception {
        EchossTestSupport.FaultyServer faulty = new EchossTestSupport.FaultyServer(503, "{}");
        System.setProperty("echosdk.base_url", faulty.baseUrl());
        try {
            EchossManager.initEchossLibAutoRetry(app, SERVICE_CODE, false, false, listener, 3000L);
            EchossTestSupport.await(() -> faulty.requests.get() >= 3);
            EchossManager.stopEchossLibAutoRetry();
            int sent = faulty.requests.get();
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
                Thread.sleep(50);
            }
            assertTrue(faulty.requests.get() <= sent + 1);
            assertEquals(Arrays.asList("A001 " + EchossManager.getInstance().getMessage("A001")), listener.errors);
        } finally {
            faulty.server.stop(0);
        }
    }

    @Test
    public void aFingerDotEqualToThePatternCountInitsWithoutError() throws Exception {
        EchossTestSupport.FaultyServer faulty = new EchossTestSupport.FaultyServer(200, "{\"resCd\":\"0000\",\"result\":{"
                + "\"rec\":[{\"appId\":\"" + app.getPackageName() + "\"}],\"locUseTyp\":\"N\",\"crdlUseTyp\":\"N\","
                + "\"mgcFgrDotInfo\":\"3,5\",\"xdpi\":\"\",\"ydpi\":\"\"}}");
        System.setProperty("echosdk.base_url", faulty.baseUrl());
        try {
            EchossManager.initEchossLib(app, SERVICE_CODE, false, false, listener);
            EchossTestSupport.await(() -> listener.inits > 0 || !listener.errors.isEmpty());
            assertEquals(Arrays.asList(), listener.errors);
            assertEquals(1, listener.inits);
        } finally {
            faulty.server.stop(0);
        }
    }

    @Test
    public void initErrorPaths() throws Exception {
        // A reply other than 200.
        EchossTestSupport.FaultyServer faulty = new EchossTestSupport.FaultyServer(500, "{}");
        System.setProperty("echosdk.base_url", faulty.baseUrl());
        EchossManager.initEchossLib(app, SERVICE_CODE, false, false, listener);
        EchossTestSupport.await(() -> !listener.errors.isEmpty());
        assertEquals(Arrays.asList("A001 " + EchossManager.getInstance().getMessage("A001")), listener.errors);
        faulty.server.stop(0);
        listener.errors.clear();

        // A 0000 reply lacking its fields.
        faulty = new EchossTestSupport.FaultyServer(200, "{\"resCd\":\"0000\",\"result\":{}}");
        System.setProperty("echosdk.base_url", faulty.baseUrl());
        EchossManager.initEchossLib(app, SERVICE_CODE, false, false, listener);
        EchossTestSupport.await(() -> !listener.errors.isEmpty());
        assertTrue(listener.errors.get(0), listener.errors.get(0).startsWith("9999 "));
        faulty.server.stop(0);
        listener.errors.clear();

        // No network: nothing is sent and the init fails at once.
        System.setProperty("echosdk.base_url", server.baseUrl());
        noNetwork();
        EchossManager.initEchossLib(app, SERVICE_CODE, false, false, listener);
        assertEquals(Arrays.asList("A001 " + EchossManager.getInstance().getMessage("A001")), listener.errors);
        assertEquals(0, server.authRequests.size());
    }
}
