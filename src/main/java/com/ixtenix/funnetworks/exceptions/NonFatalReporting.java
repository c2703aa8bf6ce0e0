/*
 * Sends caught errors to the log instead of crashing.
 */
package com.ixtenix.funnetworks.exceptions;

import android.util.Log;

/**
 * Reports non-fatal errors. No crash-reporting service is linked, so they are logged.
 */
public class NonFatalReporting {

    private static final String TAG = "NonFatalReporting";

    public static void postNonFatalException(Throwable t) {
        // Logged at warning level with the stack trace; nothing is rethrown.
        Log.w(TAG, "Non-fatal exception", t);
    }
}
