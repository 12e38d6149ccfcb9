package jp.co.ralnolor.NttO2oSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.ralnolor.server.NttO2oServer;

@RunWith(RobolectricTestRunner.class)
public class FletsHikariStationConnectionTest {
    private final List<Integer> progress = new CopyOnWriteArrayList<>();

    /** Runs the login sequence; 0 when connected, else the error code. */
    private int connect(Context context) throws InterruptedException {
        progress.clear();
        CountDownLatch done = new CountDownLatch(1);
        AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
        FletsHikariStationConnection.connectAp(context, FletsHikariStationConnection.MODE_FIRST,
                new FletsHikariStationConnection.connectApResultListner() {
                    @Override
                    public void onConnected() {
                        result.set(0);
                        done.countDown();
                    }

                    @Override
                    public void onError(int errorCode) {
                        result.set(errorCode);
                        done.countDown();
                    }

                    @Override
                    public void onProgress(int step) {
                        progress.add(step);
                    }
                });
        SdkTestSupport.await(done);
        return result.get();
    }

    @Test
    public void logsInRetriesWhileTheTaskIsPendingThenFindsItselfConnected() throws Exception {
        NttO2oServer server = SdkTestSupport.server();
        Context context = RuntimeEnvironment.getApplication();
        NttO2oUtil.initialize(context);
        SdkTestSupport.register(context);
        server.setPortal("AP-101", 1);

        assertEquals(0, connect(context));
        assertTrue(progress.contains(FletsHikariStationConnection.PROGRESS_RETRY_BASE));
        assertTrue(progress.contains(FletsHikariStationConnection.PROGRESS_LOGIN_DONE));
        assertTrue(server.isPortalOnline());

        assertEquals(0, connect(context));
        assertTrue(progress.contains(FletsHikariStationConnection.PROGRESS_ALREADY_CONNECTED));
        assertFalse(progress.contains(FletsHikariStationConnection.PROGRESS_SENDING_AUTH));
    }

    @Test
    public void loginFailsForAnIdThePortalDoesNotKnow() throws Exception {
        NttO2oServer server = SdkTestSupport.server();
        Context context = RuntimeEnvironment.getApplication();
        NttO2oUtil.initialize(context);
        NttO2oUserid.setID(context, "shop.example");
        server.setPortal("AP-101", 0);

        assertEquals(FletsHikariStationConnection.ERROR_LOGIN_FAILED, connect(context));
        assertFalse(server.isPortalOnline());
    }
}
