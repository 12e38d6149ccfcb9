package jp.gartador.copro.common.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** As CtcManager keeps CTC_ID/CTC_PASS: encrypted text in SharedPreferences, read back later. */
    @Test
    public void storedCredentialsComeBackAndAreNotPlain() {
        SharedPreferences prefs = context.getSharedPreferences("copro_1", Context.MODE_PRIVATE);
        prefs.edit().putString("CTC_ID", CryptoHelper.encrypt(context, "member@example.jp")).apply();

        String stored = prefs.getString("CTC_ID", "");
        assertNotEquals("member@example.jp", stored);
        assertEquals("member@example.jp", CryptoHelper.decrypt(context, stored));
        // a fresh IV each time: the same secret is never stored twice alike
        assertNotEquals(stored, CryptoHelper.encrypt(context, "member@example.jp"));
    }

    @Test
    public void damagedOrForeignTextDoesNotGiveTheSecret() {
        String stored = CryptoHelper.encrypt(context, "secret");
        byte[] raw = Base64.decode(stored, Base64.DEFAULT);
        raw[raw.length - 1] ^= 1;
        assertNotEquals("secret", CryptoHelper.decrypt(context, Base64.encodeToString(raw, Base64.NO_WRAP)));
        // plain text stored by mistake (shorter than an IV)
        assertNull(CryptoHelper.decrypt(context, "bm90IGVuY3J5cHRlZA=="));
    }

    /** As TwitterShareHelper keeps its token and BeaconStore reads beacon messages. */
    @Test
    public void objectBytesRoundTrip() {
        CryptoHelper helper = new CryptoHelper(context);
        String base64 = Base64.encodeToString(helper.encryptObject("token-123"), Base64.DEFAULT);
        assertEquals("token-123", new String(helper.decryptBytes(Base64.decode(base64, Base64.DEFAULT))));
    }

    /** CtcManager's Digest authentication: default credentials from data/ctc.dat, MD5 hashes. */
    @Test
    public void digestPartsFromTheCtcAsset() throws Exception {
        String[] auth = CryptoHelper.readEncryptedAsset(context, "data/ctc.dat").split("\n");
        assertEquals(2, auth.length);
        // RFC 2617's example HA1
        assertEquals("939e7578ed9e3c518a452acee763bce9", CryptoHelper.md5("Mufasa:testrealm@host.com:Circle Of Life"));
    }
}
