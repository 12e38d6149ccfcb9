/*
 * The token a request carries to show the server it comes from this medium's SDK: the salted hash
 * of the medium id, the user id and the client key.
 */
package com.alvorix.reaf.sdk.net;

public final class CheckinTokenGenerator {

    public static String generate(String mediumId, String cuid, String key, String salt) {
        return SaltedHasher.hash(mediumId + ":" + cuid + ":" + key, salt);
    }
}
