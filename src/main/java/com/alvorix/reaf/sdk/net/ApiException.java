/*
 * An API reply the SDK cannot use.
 */
package com.alvorix.reaf.sdk.net;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
