package gr.valmevex;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

/**
 * Singleton that configures and starts the push SDK; it is also the ready callback passed to takeOff,
 * which then receives the started instance.
 */
public class UrbanAirshipManager implements UAirship.OnReadyCallback {
    @SuppressLint("StaticFieldLeak")
    private static UrbanAirshipManager instance;

    private static final String TAG = UrbanAirshipManager.class.getSimpleName();

    private Context context;

    // Prevents Instantiation
    private UrbanAirshipManager(Application application) {
        context = application.getApplicationContext();

        // Both development and production key pairs go in; which pair is used is decided by the
        // SDK from the setInProduction(true) flag, not here.
        UAirship.takeOff(application, new AirshipConfigOptions.Builder()
                .setDevelopmentAppKey(application.getString(R.string.urban_dev_app_key))
                .setDevelopmentAppSecret(application.getString(R.string.urban_dev_app_secret))
                .setProductionAppKey(application.getString(R.string.urban_prod_app_key))
                .setProductionAppSecret(application.getString(R.string.urban_prod_app_secret))
                .setGcmSender(application.getString(R.string.urban_gcm_sender))
                .setInProduction(true)
                .build(), this);
    }

    /**
     * Each call builds a new manager and reruns SDK setup, replacing the stored instance.
     */
    public static synchronized void initialize(Application application) {
        if (application == null) {
            throw new NullPointerException("Argument [application] cannot be NULL.");
        }

        instance = new UrbanAirshipManager(application);
    }

    @Override
    public void onAirshipReady(UAirship airship) {
        airship.getPushManager().setUserNotificationsEnabled(true);
    }

}
