package gr.valmevex;

import gr.valmevex.network.NetworkManager;
import gr.valmevex.utils.DebugLog;

/**
 * Actions/callbacks that we want to be in the life of the Pixie Application, must take place here.
 */
public class Application extends android.support.multidex.MultiDexApplication {

    @Override
    public void onCreate() {
        // The managers below must be initialized before any code calls their getInstance().
        super.onCreate();

        // Initialize Fabric with Crashlytics for crash reporting.
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());

        // Initialize all the Singleton Managers.
        NetworkManager.initialize(this);
        // AccountManager keeps the application context, so initializing it from here avoids
        // holding an activity.
        AccountManager.initialize(this);
        BeaconScanner.initialize(this);
        LocationTracker.initialize(this);
        // Logging is turned off only after the managers start, so output written during their
        // initialization still appears.
        UrbanAirshipManager.initialize(this);

        // Disable debug logging.
        DebugLog.disable();
    }
}
