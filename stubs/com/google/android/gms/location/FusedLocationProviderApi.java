/*
 * Stand-in for Google Play services location: the fused location API, handing on to the system's
 * android.location.LocationManager. Each request registers a listener with the GPS and network
 * providers and forwards what they report to the LocationCallback.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class FusedLocationProviderApi {
    /**
     * The registration of each callback; a new request for the same callback replaces it.
     */
    private final Map<LocationCallback, Registration> registrations = new HashMap<>();

    FusedLocationProviderApi() {

    }

    /**
     * Registers with the GPS provider (high accuracy only) and the network provider, those that
     * the system has, enabled or not. Locations and provider changes reach the callback on the
     * looper, or on the main looper when it is null; the availability is reported once at the
     * start and again whenever a provider is enabled or disabled.
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        LocationCallback callback, Looper looper) {
        LocationManager manager = getLocationManager(client);
        Registration registration = new Registration(manager, callback, looper != null ? looper : Looper.getMainLooper());

        synchronized (registrations) {
            Registration previous = registrations.put(callback, registration);

            if (previous != null)
                previous.stop();

            registration.start(request);
        }

        return success();
    }

    /**
     * Unregisters the callback's listeners; a callback that is not registered is a success too.
     */
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationCallback callback) {
        getLocationManager(client);

        synchronized (registrations) {
            Registration registration = registrations.remove(callback);

            if (registration != null)
                registration.stop();
        }

        return success();
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");

        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The calls finish before they return, so awaiting gives the status at once.
     */
    private static PendingResult<Status> success() {
        return new PendingResult<Status>() {
            @Override
            public Status await(long time, TimeUnit units) {
                return new Status(0, null);
            }
        };
    }

    /**
     * The listeners of one callback, one per provider.
     */
    private static class Registration {
        private final LocationManager manager;
        private final LocationCallback callback;
        private final Handler handler;
        private final List<ProviderListener> listeners = new ArrayList<>();
        /**
         * False once stopped, so nothing already posted reaches the callback afterwards.
         */
        private volatile boolean active = true;

        Registration(LocationManager manager, LocationCallback callback, Looper looper) {
            this.manager = manager;
            this.callback = callback;
            this.handler = new Handler(looper);
        }

        void start(LocationRequest request) {
            List<String> providers = manager.getAllProviders();
            long minTime = Math.min(request.interval, request.fastestInterval);

            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!providers.contains(provider))
                    continue;

                if (provider.equals(LocationManager.GPS_PROVIDER) && request.priority != LocationRequest.PRIORITY_HIGH_ACCURACY)
                    continue;

                ProviderListener listener = new ProviderListener(provider);
                manager.requestLocationUpdates(provider, minTime, request.smallestDisplacement, listener, handler.getLooper());
                listeners.add(listener);
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    reportAvailability();
                }
            });
        }

        void stop() {
            active = false;

            for (ProviderListener listener : listeners)
                manager.removeUpdates(listener);
        }

        /**
         * Runs on the looper.
         */
        private void reportAvailability() {
            if (!active)
                return;

            boolean available = false;

            for (ProviderListener listener : listeners)
                available |= manager.isProviderEnabled(listener.provider);

            callback.onLocationAvailability(new LocationAvailability(available));
        }

        private class ProviderListener implements LocationListener {
            private final String provider;

            ProviderListener(String provider) {
                this.provider = provider;
            }

            @Override
            public void onLocationChanged(Location location) {
                if (active)
                    callback.onLocationResult(new LocationResult(location));
            }

            @Override
            public void onProviderEnabled(String name) {
                reportAvailability();
            }

            @Override
            public void onProviderDisabled(String name) {
                reportAvailability();
            }
        }
    }
}
