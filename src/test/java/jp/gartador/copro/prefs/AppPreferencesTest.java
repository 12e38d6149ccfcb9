package jp.gartador.copro.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import jp.gartador.copro.StartSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void perAppValuesOutliveTheProcess() throws Exception {
        // a fresh process: no singleton left over from an earlier test's application
        StartSupport.dropPreferences();
        AppPreferences before = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        before.setUserId("12", "0000345");
        before.setLanguage("12", "en");
        before.setDeviceFcm("fcm-token");

        // a restart: the singleton is gone, the stored preferences remain
        StartSupport.dropPreferences();
        AppPreferences after = AppPreferences.getInstance(RuntimeEnvironment.getApplication());

        assertNotSame(before, after);
        assertEquals("0000345", after.getUserId("12"));
        assertEquals("en", after.getLanguage("12"));
        assertEquals("fcm-token", after.getDeviceFcm());
        assertEquals("", after.getUserId("13"));
    }
}
