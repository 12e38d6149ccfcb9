/*
 * Preferences kept encrypted at rest: each value is stored AES/GCM-encrypted (random IV before the
 * cipher text, Base64) under a key made on first use for the file. An unset key reads as "".
 */
package com.alvorix.reaf.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecurePrefs {

    private static SecretKey key(Context context, String file) throws GeneralSecurityException {
        SharedPreferences keys = context.getSharedPreferences(file + "_key", Context.MODE_PRIVATE);
        String stored = keys.getString("aes", null);
        if (stored == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            keys.edit().putString("aes", stored).commit();
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }

    public static String getString(Context context, String file, String key) throws GeneralSecurityException {
        String stored = context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
        if (stored == null) {
            return "";
        }
        byte[] data = Base64.decode(stored, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(context, file), new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    public static void putString(Context context, String file, String key, String value) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(context, file), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                .putString(key, Base64.encodeToString(data, Base64.NO_WRAP)).commit();
    }
}
