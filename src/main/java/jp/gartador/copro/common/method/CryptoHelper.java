package jp.gartador.copro.common.method;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's encryption of secrets at rest: stored credentials and tokens, beacon payloads and
 * the encrypted assets (data/data.dat, data/ctc.dat).
 * AES/CBC/PKCS5Padding with the app's key; a sealed value is the 16-byte IV followed by the
 * cipher text, and stored text is that value in Base64.
 */
public class CryptoHelper {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_SEED = "jp.gartador.copro/secrets-at-rest";
    private static final int IV_LENGTH = 16;

    public CryptoHelper(Context context) {
    }

    /** Encrypts the text of the object (platform default charset). */
    public byte[] encryptObject(Object value) {
        try {
            return seal(String.valueOf(value).getBytes());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Throws IllegalArgumentException when the bytes are not a value sealed with the app's key. */
    public byte[] decryptBytes(byte[] sealed) {
        try {
            return open(sealed);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The configuration asset data/data.dat as plain text. */
    public static String readEncryptedData(Context context) throws IOException {
        return readEncryptedAsset(context, "data/data.dat");
    }

    public static String readEncryptedAsset(Context context, String path) throws IOException {
        InputStream in = context.getAssets().open(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(open(out.toByteArray()), "UTF-8");
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    /** Text to stored form (Base64); null when it can't be encrypted. */
    public static String encrypt(Context context, String text) {
        try {
            return Base64.encodeToString(seal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            return null;
        }
    }

    /** Stored form back to text; null when it can't be decrypted. */
    public static String decrypt(Context context, String stored) {
        try {
            return new String(open(Base64.decode(stored, Base64.DEFAULT)), "UTF-8");
        } catch (GeneralSecurityException | IllegalArgumentException | UnsupportedEncodingException e) {
            return null;
        }
    }

    /** Lower-case hex MD5 of the UTF-8 text (HTTP Digest authentication). */
    public static String md5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Encrypts with a fresh IV; also used by the build to make the encrypted assets. */
    public static byte[] seal(byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain);
        byte[] sealed = new byte[IV_LENGTH + body.length];
        System.arraycopy(iv, 0, sealed, 0, IV_LENGTH);
        System.arraycopy(body, 0, sealed, IV_LENGTH, body.length);
        return sealed;
    }

    private static byte[] open(byte[] sealed) throws GeneralSecurityException {
        if (sealed.length <= IV_LENGTH) {
            throw new GeneralSecurityException("sealed value too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(Arrays.copyOf(sealed, IV_LENGTH)));
        return cipher.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH);
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes("UTF-8"));
            return new SecretKeySpec(hash, "AES");
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
    }
}
