package gr.valmevex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import gr.valmevex.utils.DebugLog;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/*
 * Accesses the GPS location of the hosting device.
 */
public class LocationTracker extends LocationCallback implements GoogleApiClient.ConnectionCallbacks {

	// Inner type definitions

	/*
	 * Interface definition for callbacks to be invoked when there is an update in the availability state of the
	 * location service.
	 */
	public interface AvailabilityListener {
		void onAvailabilityChanged(boolean available);
	}

	/*
	 * Interface definition for callbacks to be invoked when there is an update in the location information of the
	 * host device.
	 */
	public interface LocationListener {
		void onLocationChanged(Location location);
	}

	// Static fields
	private static final String TAG = LocationTracker.class.getSimpleName();
	/**
	 * Static, so every instance created by initialize() shares it. It guards additions, removals
	 * and notifications of location listeners.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Posts the delayed unavailability report on the main thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	@SuppressLint("StaticFieldLeak") // This class holds a Context instance that won't be used to reference any views or its activities
	private static LocationTracker instance;

	// Fields
	private GoogleApiClient apiClient;
	/**
	 * Concurrent sets let listeners be added or removed during iteration. Adding the same listener
	 * twice keeps one entry.
	 */
	private Set<AvailabilityListener> availabilityListeners;
	private Set<LocationListener> locationListeners;
	private LocationRequest locationRequest;
	/**
	 * A fair lock, shared by every start and stop task of this instance. Waiting threads acquire
	 * it in arrival order.
	 */
	private ReentrantLock lock;
	private Location lastLocation;
	private Context context;
	/**
	 * Changed only inside the tracking tasks, after the request or removal reports success.
	 */
	private boolean active;
	/**
	 * Non-null while an unavailability report is posted and has been neither run nor cleared.
	 */
	private UnavailabilityTimer pendingDeactivation;

	// Constructor
	private LocationTracker(Context context) {
		// Initialize
		this.context = context.getApplicationContext();
		this.lock = new ReentrantLock(true);
		this.apiClient = new GoogleApiClient.Builder(this.context).addConnectionCallbacks(this)
			                          .addApi(LocationServices.API).build();
		this.locationRequest = new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
			                       .setInterval(2000L)
			                       .setFastestInterval(2000L)
			                       .setSmallestDisplacement(15.0F);
		this.availabilityListeners = Collections.newSetFromMap(new ConcurrentHashMap<AvailabilityListener, Boolean>());
		this.locationListeners = Collections.newSetFromMap(new ConcurrentHashMap<LocationListener, Boolean>());
	}

	// Methods

	/*
	 * Notifies the {@link LocationListener} whenever the device has changed location.
	 */
	private void notifyLocationListeners(Location location) {
		// Listeners run while LOCK is held, so another thread adding or removing a listener waits
		// until the loop ends.
		synchronized (LOCK) {
			for (LocationListener listener : this.locationListeners)
				listener.onLocationChanged(location);
		}
	}

	/*
	 * Notifies the {@link AvailabilityListener} to show/hide each related view depending on it's availability state.
	 */
	private void notifyAvailability(boolean available) {
		// Called with the tracker's monitor held from onLocationAvailability, and from
		// UnavailabilityTimer on the main thread.
		for (AvailabilityListener listener : this.availabilityListeners)
			listener.onAvailabilityChanged(available);
	}

	public void startTracking(ApiCallback listener) {
		// A new task is needed per call because a task runs only once. Starting while active
		// cancels the task, and the listener gets onFailure.
		new StartTrackingTask().setLock(this.lock).executeAsync(listener);
	}

	/*
	 * Listeners or any other caller that must be informed about any changes in the Location availability state must be
	 * registered by calling this method. Registered listeners will continue to be informed until removeAvailabilityListener() is
	 * invoked or the service is terminated.
	 */
	public void addAvailabilityListener(AvailabilityListener listener) {
		this.availabilityListeners.add(listener);
	}

	/*
	 * Listeners or any other caller that must be informed about any changes in the Location info must be
	 * registered by calling this method. Registered listeners will continue to be informed until removeLocationListener() is
	 * invoked or the service is terminated.
	 */
	public void addLocationListener(LocationListener listener) {
		synchronized (LOCK) {
			this.locationListeners.add(listener);
		}
	}

	public void stopTracking(ApiCallback listener) {
		// Stopping while inactive cancels the task, and the listener gets onFailure.
		new StopTrackingTask().setLock(this.lock).executeAsync(listener);
	}

	/*
	 * Listeners or any other caller that should not be informed about any changes of the Location availability state anymore, should
	 * call this method in order to be removed from the list of the registered {@link AvailabilityListener}s.
	 */
	public void removeAvailabilityListener(AvailabilityListener listener) {
		this.availabilityListeners.remove(listener);
	}

	/*
	 * Listeners or any other caller that should not be informed about any changes of the Location info anymore, should
	 * call this method in order to be removed from the list of the registered {@link LocationListener}s.
	 */
	public void removeLocationListener(LocationListener listener) {
		synchronized (LOCK) {
			this.locationListeners.remove(listener);
		}
	}

	/*
	 * Creates the singleton instance.
	 */
	public static synchronized void initialize(Context context) {
		// Each call replaces the instance with a new client, request and empty listener sets.
		if (context == null)
			throw new NullPointerException("Argument [context] cannot be NULL.");

		// Initialize
		instance = new LocationTracker(context);
	}

	/*
	 * Returns the singleton instance.
	 */
	public static LocationTracker getInstance() {
		if (instance == null)
			throw new IllegalStateException("Call LocationTracker.initialize() prior calling this method.");

		// Return
		return instance;
	}

	/*
	 * Determines whether location tracking is active.
	 */
	public boolean isActive() {
		return this.active;
	}

	/*
	 * Called when connected to GMS.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		DebugLog.logDebug(TAG, "Connected to GMS.");
	}

	/*
	 * Called when the connection to GoogleApiClient is suspended.
	 */
	@Override
	public void onConnectionSuspended(int i) {
		DebugLog.logDebug(TAG, "Connection to GoogleApiClient suspended.");
	}

	/*
	 * Gets the last known Location info from this service.
	 */
	public Location getLastLocation() {
		// lastLocation is null until the first location result arrives.
		synchronized (this) {
			return this.lastLocation;
		}
	}

	/*
	 * Informs all registered AvailabilityListener whether the LocationService is ready to return
	 * the GPS info or not. Unavailability is reported after a delay.
	 */
	@Override
	public void onLocationAvailability(LocationAvailability locationAvailability) {
		// Available is reported at once and clears any pending report. Unavailable is reported
		// only after 10000 ms without a new availability. For example, unavailable at 0 s and
		// available at 4 s gives listeners only true. Repeated unavailable updates while one is
		// pending do not restart the delay.
		synchronized (this) {
			// Check availability
			if (locationAvailability.isLocationAvailable()) {
				// Clear pending deactivation
				if (this.pendingDeactivation != null) {
					mainHandler.removeCallbacks(this.pendingDeactivation);
					this.pendingDeactivation = null;
				}

				notifyAvailability(true);
			} else if (this.pendingDeactivation == null) { // Delay availability
				this.pendingDeactivation = new UnavailabilityTimer();

				// Wait for 10 seconds before notifying listeners, in case the
				// temporary unavailability is changed in the meantime before the timer's expiration
				mainHandler.postDelayed(this.pendingDeactivation, 10000L);
			}
		}
	}

	/*
	 * Holds the most recent location information found from this service.
	 */
	@Override
	public void onLocationResult(LocationResult locationResult) {
		// Get location
		Location newLocation = locationResult.getLastLocation();

		// Update
		synchronized (this) {
			// Only the assignment is under the monitor. Listeners are notified outside it, so a
			// slow listener does not block getLastLocation().
			this.lastLocation = newLocation;
		}

		// Notify listeners
		notifyLocationListeners(newLocation);
	}

	/*
	 * Determines whether the GPS provider is enabled.
	 */
	public boolean isGpsEnabled() {
		LocationManager manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	// Inner classes

	/*
	 * Stops the LocationService tracking.
	 */
	private class StopTrackingTask extends LockedTask<Void> {

		@Override
		protected void onExecute() {
			if (!active) {
				cancelTask("Location tracking is already inactive.");
				return;
			}

			// Ensure GoogleApiClient is connected
			if (!apiClient.isConnected()) {
				// Connect to GoogleApiClient
				ConnectionResult response = apiClient.blockingConnect();

				// Check response
				if (!response.isSuccess()) {
					// Report failure and exit
					failTask("GoogleApiClient failed to connect [ErrorCode=" + response.getErrorCode() +
						          "]: Another attempt will be made later.");
					// Returns without touching active, so tracking is still considered on.
					return;
				}
			}

			// Deregister the updates
			PendingResult<Status> pendingResult = LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, LocationTracker.this);

			// Wait for status
			Status status = pendingResult.await(10L, TimeUnit.SECONDS);
			// Waits at most 10 seconds for the status. On failure, active stays true.
			if (!status.isSuccess())
				failTask("Could not connect to FusedLocationApi: [ErrorCode=" + status.getStatusCode() +
					          "] " + status.getStatusMessage());
			else {
				// Update
				active = false;
			}
		}
	}

	/*
	 * Starts the LocationService tracking.
	 */
	private class StartTrackingTask extends LockedTask<Void> {

		@Override
		protected void onExecute() {
			// Check if already active
			if (active) {
				// Cancellation rather than failure, so nothing is reported to Crashlytics.
				cancelTask("Location tracking is already active.");
				return;
			}

			// Proceed to GoogleApiClient initialization, only if not already connected
			if (!apiClient.isConnected()) {
				// Connect to GoogleApiClient
				ConnectionResult response = apiClient.blockingConnect();

				// Check response
				if (!response.isSuccess()) {
					// Report failure and exit
					String error = "GoogleApiClient failed to connect [ErrorCode=" + response.getErrorCode() +
						               "]: Another attempt will be made later.";

					// Terminate with exception
					failTask(new Exception(error));
					// failTask takes its message from the wrapped exception, so this message must
					// not be empty.
					return;
				}
			}

			// Request location updates
			PendingResult<Status> pendingResult = LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, LocationTracker.this,
				                                                                                              Looper.getMainLooper());

			// Wait for status
			Status status = pendingResult.await(10L, TimeUnit.SECONDS);
			// Updates are delivered on the main looper. active becomes true only after a
			// successful status.
			if (!status.isSuccess()) {
				String error = "Could not connect to FusedLocationApi: [ErrorCode=" + status.getStatusCode() +
					               "] " + status.getStatusMessage();

				// Terminate with exception
				failTask(new Exception(error));
			} else {
				// Update
				active = true;
			}
		}
	}

	/*
	 * Notifies listeners of unavailability once the delay has expired, unless it was cleared in the meantime.
	 */
	private class UnavailabilityTimer implements Runnable {

		@Override
		public void run() {
			// pendingDeactivation is checked again because an available update may have cleared it
			// before this ran.
			synchronized (this) {
				// Check again
				if (pendingDeactivation != null) {
					// Clear flag
					pendingDeactivation = null;

					// Update listeners
					notifyAvailability(false);
				}
			}
		}
	}
}
