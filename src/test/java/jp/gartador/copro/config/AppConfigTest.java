package jp.gartador.copro.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    /** The build turns src/main/config/data.json into the encrypted asset data/data.dat. */
    @Test
    public void loadsTheSettingsFromTheEncryptedAsset() {
        AppConfig.initialize(RuntimeEnvironment.getApplication());
        AppConfig config = AppConfig.getInstance();

        String base = config.getBaseUrl();
        assertEquals("https://127.0.0.1:", base.substring(0, 18));
        assertEquals("api/apps/", config.getAppsRequest());
        assertEquals("ctc/members_auth", config.getCtcMembersAuth());
        assertEquals(1, config.getContainer());
        assertEquals(32, config.getConfigKey().length());
        assertFalse(config.getAnalyticsOptIn());
    }
}
