/*
 * Reports a throwable the SDK caught. It is the job of GcpErrorReporter.report, which sends the
 * stack trace to the GCP server's /error.
 */
package com.alvorix.reaf.sdk.util;

import android.content.Context;

import com.alvorix.reaf.sdk.gcp.support.GcpErrorReporter;

public final class ErrorReporter {

    public static void reportError(Context context, Throwable t) {
        GcpErrorReporter.report(context, t);
    }
}
