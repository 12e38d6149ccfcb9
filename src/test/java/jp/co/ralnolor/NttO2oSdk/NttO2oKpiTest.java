package jp.co.ralnolor.NttO2oSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.ralnolor.server.NttO2oServer;

@RunWith(RobolectricTestRunner.class)
public class NttO2oKpiTest {

    /** Sends the stored logs and waits until the sender is done with the server's answer. */
    private static void sendAndWait(Context context, NttO2oServer server) throws Exception {
        int before = server.requestCount();
        NttO2oKpi.sendLog(context);
        LogSender sender = LogSender.getInstance(context);
        Field sending = LogSender.class.getDeclaredField("sending");
        sending.setAccessible(true);
        SdkTestSupport.waitFor(() -> {
            try {
                return server.requestCount() > before && !sending.getBoolean(sender);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        sender.cancelSchedule();
    }

    @Test
    public void keepsLogsTheServerRefusesAndSendsThemInOneBatchLater() throws Exception {
        NttO2oServer server = SdkTestSupport.server();
        Context context = RuntimeEnvironment.getApplication();
        NttO2oUtil.initialize(context);
        NttO2oUserid.setID(context, "shop.example");
        NttO2oKpi.setLogServer1(context, NttO2oKpi.KPI_SDK_SERVER_URL);
        NttO2oKpi.enableLog(context, true);

        NttO2oKpi.addLog(context, "GCS", "", "", "", "35.68", "139.76", "101", "", "", "", "");
        NttO2oKpi.addLog(context, "UCW1", "", "", "", "", "", "101", "", "", "", "");

        // not registered yet: the server refuses, the logs stay
        sendAndWait(context, server);
        assertTrue(server.kpiLines().isEmpty());
        assertTrue(AppPrefs.hasUnsentLogs(context));

        SdkTestSupport.register(context);
        sendAndWait(context, server);
        List<String> lines = server.kpiLines();
        assertEquals(2, lines.size());
        String[] first = lines.get(0).split(",", -1);
        assertEquals("GCS", first[1]);
        assertEquals(NttO2oUserid.getUUID(context), first[2]);
        assertEquals("UCW1", lines.get(1).split(",", -1)[1]);
        assertFalse(AppPrefs.hasUnsentLogs(context));
    }
}
