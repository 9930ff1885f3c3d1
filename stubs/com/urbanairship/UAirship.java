/*
 * Plain stand-in for the Urban Airship push SDK: takes off at once, with no push service to
 * register with, and keeps the push settings in memory.
 */
package com.urbanairship;

import android.app.Application;
import android.util.Log;

import com.urbanairship.push.PushManager;

public class UAirship {
    private static final String TAG = "UAirship";

    /**
     * Told when the shared instance is ready.
     */
    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship sharedAirship;

    private final PushManager pushManager = new PushManager();

    private UAirship() {

    }

    /**
     * Creates the shared instance on the first call and hands it to the callback right away; later
     * calls hand over the same instance.
     */
    public static void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback readyCallback) {
        UAirship airship;

        synchronized (UAirship.class) {
            if (sharedAirship == null) {
                sharedAirship = new UAirship();
                Log.i(TAG, "Taking off with app key " + options.appKey + (options.inProduction ? " (production)." : " (development)."));
            }

            airship = sharedAirship;
        }

        if (readyCallback != null)
            readyCallback.onAirshipReady(airship);
    }

    public static synchronized UAirship shared() {
        return sharedAirship;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
