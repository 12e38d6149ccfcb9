package jp.gartador.copro.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.gartador.copro.common.method.AesFileDecryptor;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountDataTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A downloaded app_setting_<appId>.dat, encrypted with the config's key and IV, read as loadAppSettings does. */
    @Test
    public void appSettingFileFromTheServer() throws Exception {
        AppConfig.initialize(RuntimeEnvironment.getApplication());
        AppConfig config = AppConfig.getInstance();
        String json = "{\"value\":\"1.2.0\",\"footer\":[\"T2W,\",\"C2W,\",\"A2W,\",\"N2W,\",\"S2W,\"],"
                + "\"mail_address\":\"info@example.jp\",\"keywords\":[\"/member/\"],\"web_full_screen\":true}";
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(AesFileDecryptor.hexToBytes(config.getConfigKey()), "AES"),
                new IvParameterSpec(AesFileDecryptor.hexToBytes(config.getConfigIv())));
        File file = folder.newFile("app_setting_1.dat");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(cipher.doFinal(json.getBytes("UTF-8")));
        }

        byte[] plain = AesFileDecryptor.decryptFile(config.getConfigKey(), config.getConfigIv(), file.getPath());
        AccountData settings = new AccountData();
        settings.parse(new JSONObject(new String(plain, "UTF-8")));

        assertEquals("1.2.0", settings.getValue());
        assertEquals("C2W,", settings.footerTab2);
        assertEquals("S2W,", settings.footerTab5);
        assertEquals("info@example.jp", settings.mailAddress);
        assertEquals("/member/", settings.keywords.getString(0));
        assertTrue(settings.webFullScreen);
        // RootActivityImpl.loadSettings parses the tab as a number
        assertEquals(0, Integer.parseInt(settings.getCurrentTab()));
    }
}
