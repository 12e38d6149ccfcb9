package jp.gartador.copro.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.copro.common.method.AesFileDecryptor;
import jp.gartador.copro.config.AccountData;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.FavoriteResponse;
import jp.gartador.copro.config.ResponseParser;

import net.lingala.zip4j.core.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The replacement server's start-up replies, fetched over HTTPS as the app does and read by its own parsers. */
@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppConfig config;

    @Before
    public void startServer() throws Exception {
        LocalServer.start(new File(System.getProperty("user.dir")), LocalServer.PORT);
        AppConfig.initialize(RuntimeEnvironment.getApplication());
        config = AppConfig.getInstance();
    }

    @After
    public void stopServer() {
        LocalServer.stopRunning();
    }

    /** USER_REGIST makes a member; USER_REQUEST, FAVORITE_REQUEST and USER_CHECK_REQUEST read it back. */
    @Test
    public void registeredMemberIsReadBack() throws Exception {
        ResponseParser regist = new ResponseParser();
        regist.parse(post(config.getUserRegistUrl() + "apps_id/1",
                "&device_id=abc&device_type=android&app_version=1.0&combined_app=1&shops_id[]=2"));
        String id = regist.getLastId();

        post(config.getUserUpdateRequest(), "id=" + id + "&TRANSFER_CODE=770011&USER_NUMBER=" + id);

        ResponseParser user = new ResponseParser();
        user.parse(post(config.getUserRequest(), "id=" + id));
        assertEquals(id, user.getLastId());

        FavoriteResponse favorites = new FavoriteResponse();
        favorites.parse(post(config.getFavoriteRequest(), "users_id=" + id));
        assertEquals("[2]", favorites.getShopIds().toString());

        ResponseParser taken = new ResponseParser();
        taken.parse(post(config.getUserCheckRequest() + "apps_id/1", "apps_id=1&name=TRANSFER_CODE&value=770011"), false);
        assertEquals("770011", taken.getValues().get(id).get("TRANSFER_CODE"));
        ResponseParser free = new ResponseParser();
        free.parse(post(config.getUserCheckRequest() + "apps_id/1", "apps_id=1&name=TRANSFER_CODE&value=123456"), false);
        assertTrue(free.getValues().isEmpty());
    }

    /** app_setting_<id>.dat, decrypted with the config's key and IV and parsed as loadAppSettings does. */
    @Test
    public void appSettingFileIsReadByAccountData() throws Exception {
        File dat = folder.newFile("app_setting_1.dat");
        try (OutputStream out = new FileOutputStream(dat)) {
            out.write(get(config.getConfigBase() + "1/app_setting_1.dat").toByteArray());
        }
        AccountData settings = new AccountData();
        settings.parse(new JSONObject(new String(
                AesFileDecryptor.decryptFile(config.getConfigKey(), config.getConfigIv(), dat.getPath()), "UTF-8")));

        assertEquals("1.0", settings.getValue());
        assertEquals("HOME,", settings.footerTab1);
        assertEquals(0, Integer.parseInt(settings.getCurrentTab()));
    }

    /** common.zip: version and MD5 in Content-Disposition as CommonDownloadTask splits them; opened with the zip password. */
    @Test
    public void commonZipOpensWithTheConfigPassword() throws Exception {
        HttpsURLConnection connection = open(config.getDownloadCommon() + "device_type/android/device_resolution/xhdpi/apps_id/1");
        byte[] zip = read(connection).toByteArray();
        String name = connection.getHeaderField("Content-Disposition").split("filename=")[1];
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(zip)) {
            md5.append(String.format("%02x", b & 255));
        }
        assertEquals(1, Integer.parseInt(name.split("_")[0].split("\"")[1]));
        assertTrue(name.split("_")[1].contains(md5));

        File file = folder.newFile("common.zip");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(zip);
        }
        ZipFile zipFile = new ZipFile(file);
        assertTrue(zipFile.isEncrypted());
        zipFile.setPassword(config.getZipPassword());
        File dir = folder.newFolder("cache");
        zipFile.extractAll(dir.getPath());
        assertTrue(new File(dir, "common/common/common_line.png").length() > 0);
    }

    private HttpsURLConnection open(String path) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(config.getBaseUrl() + path).openConnection();
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                (config.getUserId() + ":" + config.getUserPass()).getBytes(), Base64.NO_WRAP));
        connection.setRequestProperty("language", "ja");
        return connection;
    }

    /** As PalletXmlLoader sends it: POST, the params verbatim as the body. */
    private String post(String path, String body) throws Exception {
        HttpsURLConnection connection = open(path);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes());
        }
        return read(connection).toString("UTF-8");
    }

    private ByteArrayOutputStream get(String path) throws Exception {
        return read(open(path));
    }

    private static ByteArrayOutputStream read(HttpsURLConnection connection) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes;
    }
}
