/*
 * Hashing helpers built on one MD5 MessageDigest that is created when the class loads; if that
 * fails, the process exits. cloneDigest hands out copies of it, and toHexString turns digest bytes
 * into uppercase hex. TABLE, RNG and HASH_LEN are public constants and a SecureRandom for other
 * code.
 */
package com.nortadex.echosdk;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

public class SecureUtil {

    public static final char[] TABLE =
        "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz./".toCharArray();
    public  static final String ALGORITHM = "MD5";
    public  static Random RNG = new SecureRandom();
    public  static final int HASH_LEN = 20;

    private static MessageDigest digest;
    static {
        try {
          digest = MessageDigest.getInstance(ALGORITHM);
        } catch(Exception e) {
          System.err.println("Fatal error: " + ALGORITHM + " digest not supported!");
          System.exit(1);
        }
    }

    private static final char toHexChar(int i) {
        if (i >= 10 && i <= 15) {
            return (char)('A' + (i - 10));
        }

        if (i >= 0 && i <= 9) {
            return (char)('0' + i);
        }

        return '0';
    }

    protected static String toHexString(byte[] buf) {
        StringBuffer str = new StringBuffer();

        for (int x = 0; x < buf.length; x++) {
            // The byte is sign-extended when shifted, so the 0x0f mask keeps just the high nibble;
            // for example, byte 0xAF (-81) yields A and then F.
            str.append(toHexChar((buf[x] >>> 4) & 0x0f));
            str.append(toHexChar(buf[x] & 0x0f));
        }

        return str.toString();
    }

    protected static MessageDigest cloneDigest() {
        try {
            // Each caller gets its own copy, so updating it leaves the shared digest unchanged.
            return (MessageDigest)digest.clone();
        } catch (CloneNotSupportedException e) {
            System.err.println("Fatal error: Unable to clone " + ALGORITHM + " digest");
            System.exit(1);
            return null;
        }
    }
}
