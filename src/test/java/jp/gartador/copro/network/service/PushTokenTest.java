package jp.gartador.copro.network.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.server.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A refreshed push token reaches the app's server for the member the app knows. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    @After
    public void stopServer() {
        LocalServer.stopRunning();
    }

    @Test
    public void theTokenBroadcastSendsThePushTokenToTheServer() throws Exception {
        LocalServer.start(new File(System.getProperty("user.dir")), LocalServer.PORT);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(RootActivityImpl.class).setup();
        RootActivityImpl.userInfo.setUserId("1");

        app.sendBroadcast(new Intent(app.getPackageName() + ".broadcastToken"));
        String token = FirebaseInstanceId.getInstance().getToken();
        String member = "";
        for (int i = 0; i < 100 && !member.contains(token); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
            member = post(AppConfig.getInstance().getUserRequest(), "id=1");
        }
        assertTrue(member, member.contains("<value>" + token + "</value>"));
    }

    private static String post(String path, String body) throws Exception {
        AppConfig config = AppConfig.getInstance();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(config.getBaseUrl() + path).openConnection();
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                (config.getUserId() + ":" + config.getUserPass()).getBytes(), Base64.NO_WRAP));
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes());
        }
        return new String(connection.getInputStream().readAllBytes(), "UTF-8");
    }
}
