package gr.valmevex;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.RemoteException;

import gr.valmevex.model.ProfileData;
import gr.valmevex.utils.DebugLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/*
 * Allows applications to handle Bluetooth and scan for nearby beacons.
 */
public class BeaconScanner implements BeaconConsumer, RangeNotifier, BootstrapNotifier {

	// Inner type definitions

	/*
	 * Interface definition for callbacks to be invoked when nearby beacons are found
	 */
	public interface BeaconsListener {
		/**
		 * Each call receives a new list, a copy of the filtered beacons.
		 */
		void onBeaconsFound(List<ProfileData> beacons);

		/**
		 * Called when the Bluetooth adapter is turned on or off.
		 */
		void onBluetoothStateChanged(boolean enabled);
	}
	
	// Fields
	private static final String TAG = BeaconScanner.class.getSimpleName();
	
	/**
	 * Only the application context is stored.
	 */
	@SuppressLint("StaticFieldLeak") // This class holds a Context instance that won't be used to reference any views or its activities
	private static BeaconScanner instance;
	private BluetoothStateReceiver bluetoothReceiver;
	private List<ProfileData> filter;
	private BeaconsListener listener;
	private RegionBootstrap regionBootstrap;
	private BeaconManager beaconManager;
	private Region region;
	private Context context;		
	private boolean enabled;

	// Constructor
	private BeaconScanner(Context context) {
		// Initialize
		this.context = context.getApplicationContext();
		this.bluetoothReceiver = new BluetoothStateReceiver();
		this.enabled = false;

		// Create the intent-filter and add the actions to handle
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		// Register receiver
		this.context.registerReceiver(this.bluetoothReceiver, filter);
	}

	// Methods

	/*
	 * Returns the singleton instance.
	 */
	public static BeaconScanner getInstance() {
		// Returns whatever the latest initialize() call created.
		if (instance == null)
			throw new IllegalStateException("Call initialize() prior calling this method.");

		// Return
		return instance;
	}

	/*
	 * Creates the singleton instance.
	 */
	public static synchronized void initialize(Context context) {
		// Each call replaces the instance and registers a new Bluetooth receiver.
		if (context == null)
			throw new NullPointerException("Argument [context] cannot be NULL.");

		// Initialize
		instance = new BeaconScanner(context);
	}

	/*
	 * Filters given beacons on the basis of {@link #filter}.
	 */
	private List<ProfileData> filterBeacons(List<ProfileData> rawBeacons) {
		// A null filter yields an empty list, so no beacon is forwarded until setFilter is called.
		// UUIDs match case-insensitively. A beacon matched by several filter entries is added
		// once, and the output follows the filter's order.
		List<ProfileData> beaconsToReturn = new ArrayList<>();
		
		// Check if a filter has been applied
		if (this.filter != null) {
			// Filter
			for (ProfileData validBeacon : this.filter)
				for (ProfileData rawBeacon : rawBeacons)
					// Compare
					if (validBeacon.getUuid().equalsIgnoreCase(rawBeacon.getUuid()) && !beaconsToReturn.contains(rawBeacon))
						 beaconsToReturn.add(rawBeacon);
		}
		
		// Return
		return beaconsToReturn;
	}
		
	/*
	 * No service is bound through this consumer.
	 */
	@Override
	public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
		return false;
	}

	/*
	 * Must be used in order to bind the App to the BeaconService.
	 */
	@Override
	public Context getApplicationContext() {
		// Returns the application context captured in the constructor, not the context given to
		// initialize().
		return this.context;
	}

	@Override
	public void unbindService(ServiceConnection serviceConnection) {
		// Not implemented
	}

	@Override
	public void didEnterRegion(Region region) {
		DebugLog.logDebug(TAG, "Entered region [UniqueId=" + region.getUniqueId() + "].");
	}

	@Override
	public void didDetermineStateForRegion(int i, Region region) {
		// Not implemented
	}

	@Override
	public void didExitRegion(Region region) {
		DebugLog.logDebug(TAG, "Exited region [UniqueId=" + region.getUniqueId() + "].");
	}

	/*
	 * Must be called so that BeaconService can start ranging of the Beacons in this region.
	 */
	@Override
	public void onBeaconServiceConnect() {
		try {
			// Ranging results arrive in didRangeBeaconsInRegion. A RemoteException is only logged,
			// and enabled stays true.
			this.beaconManager.addRangeNotifier(this);
			this.beaconManager.startRangingBeaconsInRegion(this.getRegion());
		} catch (RemoteException e) {
			DebugLog.logException(TAG, e);
		}
	}

	/*
	 * Filters found beacons and forwards them to the listener.
	 */
	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
		// An empty collection produces no callback at all.
		if (beacons.size() > 0) {
			// Create list of all found beacons
			List<ProfileData> allBeacons = new ArrayList<>(beacons.size());
			// Each beacon becomes a ProfileData built from its three identifiers as strings, plus
			// its distance.
			for (Beacon beacon : beacons)
				allBeacons.add(new ProfileData(beacon.getId1().toString(),
				                               beacon.getId2().toString(),
				                               beacon.getId3().toString(),
				                               beacon.getDistance()));
			
			// Filter beacons
			List<ProfileData> filteredBeacons = this.filterBeacons(allBeacons);
			// The listener hears nothing when no beacon passes the filter.
			if (!filteredBeacons.isEmpty()) {
				DebugLog.logInfo(TAG, "Found [" + filteredBeacons.size() + "] beacons in range.");
				
				// Notify listener
				if (this.listener != null)
					this.listener.onBeaconsFound(new ArrayList<>(filteredBeacons));
			}
		}
	}

	// Properties

	public boolean isBluetoothSupported() {
		// A null default adapter means the device has no Bluetooth.
		return (BluetoothAdapter.getDefaultAdapter() != null);
	}

	public boolean isBluetoothEnabled() {
		// Get adapter
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Throws rather than returning false, so isBluetoothSupported() must be checked first.
		if (adapter == null)
			throw new IllegalStateException("Bluetooth not supported. Call isBluetoothSupported() to check.");

		// Return
		return adapter.isEnabled();
	}

	/*
	 * Sets a listener to get notified when any beacons have been found in range.
	 */
	public void setListener(BeaconsListener listener) {
		this.listener = listener;
	}

	/*
	 * Filters found beacons. Only those beacons contained in this list will be forwarded to the listener.
	 */
	public void setFilter(List<ProfileData> filter) {
		// Update
		this.filter = filter;
	}

	/*
	 * Starts scanning for beacons if Bluetooth LE is available.
	 */
	public void enable() {
		// Initialize BeaconManager
		this.beaconManager = BeaconManager.getInstanceForApplication(this.context);

		// Check if BLE is supported
		boolean available;
		// A missing BLE stack is treated as unavailable, not as an error.
		try {
			available = this.beaconManager.checkAvailability();
		} catch (BleNotAvailableException e) {
			available = false;
		}

		// When BLE is unavailable the manager is dropped and enabled stays unchanged, so disable()
		// skips the manager.
		if (!available)
			this.beaconManager = null;
		else {
			// Initialize
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				BeaconManager.setAndroidLScanningDisabled(true);

			// Setup a new beacon type
			this.beaconManager.getBeaconParsers()
                .add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

			// Set the time between each background scan cycle
			this.beaconManager.setBackgroundBetweenScanPeriod(100);
			
			// Set the time that each background scan cycle lasts
			this.beaconManager.setBackgroundScanPeriod(1000);
			
			// Bind beacon processor
			this.beaconManager.bind(this);
			
			// Initialize scanning; a bootstrap from an earlier enable() stops monitoring first
			if (this.regionBootstrap != null)
				this.regionBootstrap.disable();
			this.regionBootstrap = new RegionBootstrap(this, this.getRegion());

			// Update
			this.enabled = true;
			// enabled becomes true only after binding and bootstrapping have started.
			DebugLog.logInfo(TAG, "Enabled Beacon scanning.");
		}
	}

	/*
	 * Unbinds every binding from the beacon manager service and stops the discovery of the beacons.
	 */
	public void disable() {
		// Stop bootstrapping
		if (this.regionBootstrap != null) {
			// Each reference is nulled after release, so disable() can be called repeatedly.
			this.regionBootstrap.disable();
			this.regionBootstrap = null;
		}

		// Stop beacon manager
		if (this.beaconManager != null) {
			// Manually notify listener
			didRangeBeaconsInRegion(new ArrayList<>(), this.getRegion());
			this.beaconManager.unbind(this);
			
			// Release reference
			this.beaconManager = null;
		}

		// Update
		this.enabled = false;
		DebugLog.logInfo(TAG, "Disabled Beacon scanning.");
	}

	// Properties

	/*
	 * Get a Region from which the proper nearby beacons can be matched.
	 */
	private Region getRegion() {
		// Built once and reused, so ranging, bootstrapping and disabling all refer to the same
		// Region. Its null identifiers match any beacon.
		if (this.region == null)
			this.region = new Region("Region", null, null, null);

		return this.region;
	}

	// Inner classes

	/*
	 * Handles intents indicating changes to the Bluetooth adapter state.
	 */
	private class BluetoothStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context contxt, Intent intent) {
			// Get action
			String action = (intent.getAction() != null) ? intent.getAction() : "";

			// Check action
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// Get Bluetooth state
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

				// Switch states
				switch (state) {
					case BluetoothAdapter.STATE_ON:
						DebugLog.logDebug(TAG, "Bluetooth adapter is turned on.");

						// enable() runs again only while enabled is true.
						if (enabled)
							enable();
						if (listener != null)
							listener.onBluetoothStateChanged(true);
						break;

					case BluetoothAdapter.STATE_OFF:
						DebugLog.logDebug(TAG, "Bluetooth adapter is closed.");
						// Runs whenever the adapter turns off, even if scanning was never enabled. The
						// enabled flag outlives it, so that STATE_ON starts scanning again.
						boolean wasEnabled = enabled;
						disable();
						enabled = wasEnabled;
						if (listener != null)
							listener.onBluetoothStateChanged(false);
						break;

					default:
						break;
				}
			}
		}
	}
}
