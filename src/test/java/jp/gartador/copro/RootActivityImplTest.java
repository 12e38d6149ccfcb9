package jp.gartador.copro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The start with nothing listening on the configured 127.0.0.1 port. */
@RunWith(RobolectricTestRunner.class)
public class RootActivityImplTest {

    /** The app_setting download fails, so the version check finds no data and the get-data error is shown. */
    @Test
    public void startWithoutServerShowsCommunicationError() throws Exception {
        StartSupport.stop(); // no server, and no settings left by an earlier start in this JVM
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION);
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_error_get_data),
                Shadows.shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
    }
}
