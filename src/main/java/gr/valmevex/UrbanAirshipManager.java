package gr.valmevex;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.urbanairship.c_2;
import com.urbanairship.t;

/**
 * Singleton that configures and starts the push SDK; it is also the ready callback passed to t.a,
 * which then receives the started instance.
 */
public class UrbanAirshipManager implements t.a_2 {
    @SuppressLint("StaticFieldLeak")
    private static UrbanAirshipManager instance;

    private static final String TAG = UrbanAirshipManager.class.getSimpleName();

    private Context context;

    // Prevents Instantiation
    private UrbanAirshipManager(Application application) {
        context = application.getApplicationContext();

        // Both development and production key pairs go in; which pair is used is decided by the
        // SDK from the .a(true) flag, not here.
        t.a(application, new c_2.a_2()
                .c(application.getString(R.string.urban_dev_app_key))
                .d(application.getString(R.string.urban_dev_app_secret))
                .a(application.getString(R.string.urban_prod_app_key))
                .b(application.getString(R.string.urban_prod_app_secret))
                .h(application.getString(R.string.urban_gcm_sender))
                .a(true)
                .a(), this);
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
    public void a(t airship) {
        airship.o().a(true);
    }

}
