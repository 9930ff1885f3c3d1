/*
 * Plain stand-in for the Crashlytics crash-report service: a Fabric kit whose reports go to the
 * device log instead of a server.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    /**
     * Logs a non-fatal exception with its stack trace.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception.", throwable);
    }
}
