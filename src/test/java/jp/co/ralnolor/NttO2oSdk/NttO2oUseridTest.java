package jp.co.ralnolor.NttO2oSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.ralnolor.server.NttO2oServer;

@RunWith(RobolectricTestRunner.class)
public class NttO2oUseridTest {

    @Test
    public void registersTheIdAndReadsItBack() throws Exception {
        NttO2oServer server = SdkTestSupport.server();
        Context context = RuntimeEnvironment.getApplication();
        NttO2oUtil.initialize(context);

        NttO2oUserid.setID(context, "shop.example");
        String uuid = NttO2oUserid.getUUID(context);
        assertEquals(uuid + "@shop.example", NttO2oUserid.getID(context));

        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> registered = new AtomicReference<>();
        NttO2oUserid.sendID(context, new NttO2oUserid.ResultListener() {
            @Override
            public void OnSuccess(String id) {
                registered.set(id);
                done.countDown();
            }

            @Override
            public void OnFailed(String code, String msg, Throwable thr) {
                done.countDown();
            }
        });
        SdkTestSupport.await(done);

        assertEquals(NttO2oUserid.getID(context), registered.get());
        assertTrue(server.isRegistered(uuid));
    }
}
