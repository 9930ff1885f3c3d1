/*
 * Plain stand-in for the Fabric SDK: starts the kits. No report leaves the device, so starting a
 * kit only logs it.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private static final String TAG = "Fabric";

    private Fabric() {

    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits)
            Log.i(TAG, "Started kit " + kit.getClass().getSimpleName() + ".");
    }
}
