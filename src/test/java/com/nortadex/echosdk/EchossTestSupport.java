package com.nortadex.echosdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Device set-up through Robolectric's shadows, and the SDK's static state cleared between tests. */
final class EchossTestSupport {

    static final String DEVICE_ID = "352099001761481";
    static final String CERTIFICATE = "308201a53082010ea003020102020451c7e4bb";

    static Application setUpDevice() throws Exception {
        for (String name : new String[]{"instance", "listener", "serverType"}) {
            setStatic(name, null);
        }
        for (String name : new String[]{"appIdMatched", "initErrorShown", "autoRetry", "autoRetryStopped", "exceptModel"}) {
            setStatic(name, false);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(DEVICE_ID);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4401, 10230);
        shadowOf(telephony).setCellLocation(cell);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(CERTIFICATE)};
        return app;
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = EchossManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper (moving its clock on) until done holds, for at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** A listener keeping what the SDK reports. */
    static final class Listener implements EchossManager.OnEchossManagerListener {
        final List<String> errors = Collections.synchronizedList(new ArrayList<>());
        int inits;

        @Override
        public void OnInit(String credentialUseType, String locationUseType) {
            inits++;
        }

        @Override
        public void OnInitError(String code, String message) {
            errors.add(code + " " + message);
        }
    }

    /** A 127.0.0.1 server answering every request with one status and body, counting the requests. */
    static final class FaultyServer {
        final HttpServer server;
        final AtomicInteger requests = new AtomicInteger();

        FaultyServer(int status, String body) throws Exception {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                exchange.getRequestBody().readAllBytes();
                requests.incrementAndGet();
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        }

        String baseUrl() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }
    }
}
