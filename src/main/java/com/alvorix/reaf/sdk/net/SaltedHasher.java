/*
 * SHA-256 of a string followed by a salt, as lower-case hex.
 */
package com.alvorix.reaf.sdk.net;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SaltedHasher {

    public static String hash(String s, String salt) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((s + salt).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
