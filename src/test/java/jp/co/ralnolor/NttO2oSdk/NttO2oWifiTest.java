package jp.co.ralnolor.NttO2oSdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.ralnolor.server.NttO2oServer;

@RunWith(RobolectricTestRunner.class)
public class NttO2oWifiTest {

    private static Intent popupBroadcast(Application app) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getBooleanExtra("isShowDialog", false)) return intent;
        }
        return null;
    }

    @Test
    public void fetchesTheShopsMessageAndShowsIt() throws Exception {
        NttO2oServer server = SdkTestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        NttO2oUtil.initialize(app);
        SdkTestSupport.register(app);
        server.putShop(new NttO2oServer.Shop(102, "AP-102", "CafeNet", "aa:bb:cc:00:01:02", 3, "secret", 35.69, 139.70, 1, false));
        SdkTestSupport.syncShops(app);
        server.addMessage(102, 7, 1, "Welcome! Show this for 10% off.", "http://127.0.0.1/coupon/7");
        SdkTestSupport.connectTo(app, "\"CafeNet\"", "aa:bb:cc:00:01:02");

        NttO2oWifi.getMessage(app, Activity.class);

        // the pop-up goes through LocalNotificationReceiver to ShowDialogActivity
        SdkTestSupport.waitFor(() -> popupBroadcast(app) != null);
        assertEquals(102, AppPrefs.getLastShopId(app));
        new LocalNotificationReceiver().onReceive(app, popupBroadcast(app));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowDialogActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(ShowDialogActivity.class, started).setup();
        SdkTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        TextView message = ShadowDialog.getLatestDialog().findViewById(
                app.getResources().getIdentifier("message", "id", app.getPackageName()));
        assertEquals("Welcome! Show this for 10% off.", message.getText().toString());
    }
}
