/*
 * Drives a check-in as a state machine held in a serializable CheckInState. A QR code is read from
 * the camera decoder or typed into a dialog, and the server is asked for the beacons tied to that
 * code. A beacon scan with a 10-second timeout then looks for those beacons nearby, and a second
 * request sends the code plus the beacons found; the result is shown in a dialog and passed to
 * MainActivity. Each event handler first writes the new Stage under the fragment's monitor and
 * then calls updateState, which shows or hides dialogs, scanners and tasks to match that Stage.
 * updateState does nothing unless the fragment is in the foreground, so onFragmentVisible re-runs
 * it while onFragmentInvisible tears down everything visible, and failures, cancels, the timeout
 * and the final Done all reset to INITIAL.
 */
package gr.valmevex.ui.checkin;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import gr.valmevex.AccountManager;
import gr.valmevex.BeaconScanner;
import gr.valmevex.Callback;
import gr.valmevex.LocationTracker;
import gr.valmevex.R;
import gr.valmevex.error.CheckInException;
import gr.valmevex.error.TokenExpiredException;
import gr.valmevex.model.PlaceRecord;
import gr.valmevex.model.ProfileData;
import gr.valmevex.api.PointsResponse;
import gr.valmevex.network.task.CheckInTask;
import gr.valmevex.network.task.GetQrBeaconTask;
import gr.valmevex.ui.activities.MainActivity;
import gr.valmevex.ui.dialogs.BluetoothDisabledDialog;
import gr.valmevex.ui.dialogs.CheckInResultDialog;
import gr.valmevex.ui.dialogs.LoadingDialog;
import gr.valmevex.ui.dialogs.LocationDisabledDialog;
import gr.valmevex.ui.dialogs.ManualCodeEntryDialog;
import gr.valmevex.utils.DebugLog;
import gr.valmevex.utils.Navigator;
import gr.valmevex.utils.PermissionChecker;

import java.io.Serializable;
import java.util.List;

/**
 * This fragment handles the 3-step process of checking in a user at a place location.
 */
public class CheckInFragment extends BaseFragment implements QRCodeReaderView.OnQRCodeReadListener,
        BeaconScanner.BeaconsListener, LocationTracker.AvailabilityListener {

    private static final String TAG = CheckInFragment.class.getSimpleName();

    /**
     * This is one main-looper Handler shared by all instances, so timeouts run on the UI thread.
     * Each instance removes only its own TimeoutTask from it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private PermissionChecker permissionHelper;
    private QRCodeReaderView qrDecoder;
    private CoordinatorLayout cameraContainer;
    private FrameLayout scannerContainer;
    private TextView statusLabel;
    private TextView manualEntryLabel;
    /**
     * The current check-in progress. onCreateView replaces it from the saved bundle,
     * onSaveInstanceState writes it back, and every write happens under this fragment's monitor.
     */
    private CheckInState state;

    /**
     * Each task field is non-null while its request is in flight. updateState checks them before
     * starting a task, so repeated passes in the same stage do not send a second request, and the
     * callbacks clear them on completion.
     */
    private GetQrBeaconTask qrFetchTask;
    private CheckInTask checkInTask;

    /**
     * Each dialog is paired with its listener. The hide methods detach the listener before
     * dismissing, so a dismissed dialog no longer refers to it.
     */
    private CheckInResultDialog resultDialog;
    private ResultListener resultListener;
    private ManualCodeEntryDialog manualEntryDialog;
    private ManualEntryListener manualEntryListener;
    private BluetoothDisabledDialog bluetoothDialog;
    private BluetoothListener bluetoothListener;
    private LocationDisabledDialog locationDialog;
    private LocationListener locationListener;
    private LoadingDialog scanningDialog;
    /**
     * The pending timeout, or null when none is scheduled. It is kept so it can be removed from
     * the shared handler.
     */
    private TimeoutTask timeoutTask;

    /**
     * Returns the {@link MainActivity} parent of this fragment.
     */
    private MainActivity getMainActivity() {
        // The cast relies on onAttach having accepted only a MainActivity context. Before
        // attachment or after detachment, getActivity() may return null.
        return (MainActivity) getActivity();
    }

    /**
     * Displays a {@link CheckInResultDialog} with the specified message and points in order to
     * notify the user of the check-in result.
     */
    private void showResult(String message, int points) {
        // The previous result dialog is dismissed first, so at most one is shown and a new
        // listener replaces the old. The caller passes state.getPoints(), the check-in response's
        // points earned, as the points value.
        hideResult();
        resultListener = new ResultListener();
        resultDialog = new CheckInResultDialog(getActivity(), message, points);
        resultDialog.setListener(resultListener);
        resultDialog.show();
    }

    /**
     * Hides the {@link CheckInResultDialog} if visible.
     */
    private void hideResult() {
        if (resultDialog != null) {
            resultListener = null;
            resultDialog.setListener(null);
            resultDialog.dismiss();
            resultDialog = null;
        }
    }

    /**
     * Displays a {@link LoadingDialog} while work is in progress.
     */
    private void showScanning() {
        // An existing loading dialog is reused, so repeated showScanning calls from updateState do
        // not create extra dialogs.
        if (scanningDialog == null) {
            scanningDialog = new LoadingDialog(getActivity());
        }
        scanningDialog.show();
    }

    /**
     * Hides the {@link LoadingDialog} if visible.
     */
    private void hideScanning() {
        if (scanningDialog != null) {
            scanningDialog.dismiss();
            // Clearing the field means the next showScanning builds a fresh dialog.
            scanningDialog = null;
        }
    }

    /**
     * Displays a {@link ManualCodeEntryDialog} to allow QR code input from the QR code label.
     */
    private void showManualEntry() {
        // The dialog is created once and kept until hideManualEntry, so tapping the label again
        // re-shows the same dialog instead of building another.
        if (manualEntryDialog == null) {
            manualEntryListener = new ManualEntryListener();
            manualEntryDialog = new ManualCodeEntryDialog(getActivity());
            manualEntryDialog.setListener(manualEntryListener);
        }
        manualEntryDialog.show();
    }

    /**
     * Hides the {@link ManualCodeEntryDialog} if visible.
     */
    private void hideManualEntry() {
        if (manualEntryDialog != null) {
            manualEntryListener = null;
            manualEntryDialog.setListener(null);
            manualEntryDialog.dismiss();
            manualEntryDialog = null;
        }
    }

    /**
     * Displays a {@link LocationDisabledDialog} to inform the user of disabled location service.
     */
    private void showLocationPrompt() {
        // updateState may call this on every pass in BEACONS_FETCHED while GPS stays off. The
        // existing dialog is then shown again rather than recreated.
        if (locationDialog == null) {
            locationListener = new LocationListener();
            locationDialog = new LocationDisabledDialog(getActivity());
            locationDialog.setListener(locationListener);
        }
        locationDialog.show();
    }

    /**
     * Hides the {@link LocationDisabledDialog} if visible.
     */
    private void hideLocationPrompt() {
        if (locationDialog != null) {
            locationListener = null;
            locationDialog.setListener(null);
            locationDialog.dismiss();
            locationDialog = null;
        }
    }

    /**
     * Displays a {@link BluetoothDisabledDialog} to inform the user of disabled Bluetooth service.
     */
    private void showBluetoothPrompt() {
        // Like the location prompt, this dialog is reused while it exists. It is reached only when
        // GPS is on but Bluetooth is off.
        if (bluetoothDialog == null) {
            bluetoothListener = new BluetoothListener();
            bluetoothDialog = new BluetoothDisabledDialog(getActivity());
            bluetoothDialog.setListener(bluetoothListener);
        }
        bluetoothDialog.show();
    }

    /**
     * Hides the {@link BluetoothDisabledDialog} if visible.
     */
    private void hideBluetoothPrompt() {
        if (bluetoothDialog != null) {
            bluetoothListener = null;
            bluetoothDialog.setListener(null);
            bluetoothDialog.dismiss();
            bluetoothDialog = null;
        }
    }

    /**
     * Passes the result of a completed check-in to the parent activity.
     *
     * @param place     The {@link PlaceRecord} instance containing information about the specific
     *                  place.
     * @param points    The points earned, returned with the check-in response.
     */
    private void proceedWithCheckIn(final PlaceRecord place, final int points) {
        // runIfAdded tells MainActivity only while the fragment is attached, and runs the call on
        // the UI thread whatever thread onSuccess was called on.
        runIfAdded(new Runnable() {

            @Override
            public void run() {
                getMainActivity().onCheckInCompleted(place, points);
            }
        });
    }

    /**
     * Handles entered QR code message.
     *
     * @param message The QR code message.
     */
    private void onQrCodeEntered(String message) {
        // Typed codes take the QR_CODE_ENTERED stage, which updateState handles exactly like a
        // scanned code. Stage and code are set together under the lock, and updateState takes the
        // same lock, so it never sees one without the other.
        synchronized (this) {
            state.setStage(Stage.QR_CODE_ENTERED);
            state.setQrCode(message);
        }
        updateState();
    }

    /**
     * Starts scanning for nearby beacons, limited by a 10 seconds timeout.
     *
     * @param desiredBeacons The list of {@link ProfileData} instances to scan for.
     */
    private void startBeaconScanning(List<ProfileData> desiredBeacons) {
        // The timeout is armed before the scanner is enabled, so a scan that never reports a
        // matching beacon still ends after 10 seconds through TimeoutTask.
        startTimeout();
        BeaconScanner.getInstance().setListener(this);
        BeaconScanner.getInstance().setFilter(desiredBeacons);
        BeaconScanner.getInstance().enable();
    }

    /**
     * Stops active beacon scanning.
     */
    private void stopBeaconScanning() {
        cancelTimeout();
        BeaconScanner.getInstance().setListener(null);
        BeaconScanner.getInstance().setFilter(null);
        BeaconScanner.getInstance().disable();
    }

    /**
     * Starts the 10 seconds timeout for beacon scanning.
     */
    private void startTimeout() {
        // Any earlier timeout is removed first, so calling this twice still leaves one pending
        // TimeoutTask. cancelTimeout re-enters the same monitor, which Java's reentrant locks
        // allow.
        synchronized (this) {
            cancelTimeout();
            timeoutTask = new TimeoutTask();
            handler.postDelayed(timeoutTask, 10_000);
        }
    }

    /**
     * Cancels the 10 seconds timeout for beacon scanning.
     */
    private void cancelTimeout() {
        synchronized (this) {
            if (timeoutTask != null) {
                // removeCallbacks matches by Runnable identity, so only this instance's task is
                // taken off the shared handler.
                handler.removeCallbacks(timeoutTask);
                timeoutTask = null;
            }
        }
    }

    /**
     * Handles beacons scanning timeout.
     */
    private void onTimeout() {
        // This runs on the main thread from TimeoutTask. The state goes back to INITIAL before
        // MainActivity returns home, so the next updateState starts the flow over.
        DebugLog.logWarning(TAG, "Beacon scanning is being stopped due to 10 sec timeout.");
        showLongToast(R.string.check_in_error_beacon_scan);
        synchronized (this) {
            state.reset();
        }
        getMainActivity().returnToHome();
    }

    /**
     * Handles expired session token.
     */
    private void onSessionExpired() {
        // The session is marked for re-login at once, whatever the attachment state. Only the
        // activity call is guarded by runIfAdded and run on the UI thread.
        AccountManager.getInstance().setReauthRequired();
        runIfAdded(new Runnable() {

            @Override
            public void run() {
                getMainActivity().restartIfSessionChanged();
            }
        });
    }

    /**
     * Requests the camera and location permissions from the user.
     */
    private void requestCameraPermission() {
        // This goes through the helper built in onCreateView. Its granted listener starts the
        // decoder, its denied listener shows the settings snackbar, and results come back through
        // onRequestPermissionsResult.
        permissionHelper.checkFromFragment(this, 5);
    }

    /**
     * Releases the decoder and stops QR code scanning.
     */
    private void releaseScanner() {
        // Thanks to the null check, repeated calls from updateState and onFragmentInvisible have no
        // effect after the first. Clearing qrDecoder makes startScanner build and add a new decoder
        // view next time.
        if (qrDecoder != null) {
            qrDecoder.stopCamera();
            qrDecoder = null;
            // startScanner added the decoder as a child of scannerContainer, so removing all views
            // takes it off screen.
            scannerContainer.removeAllViews();
        }
    }

    /**
     * Sets up the QR code decoder and starts scanning.
     */
    private void startScanner() {
        // A decoder view is created only when none exists. The listener and decoding flag are set
        // on every call, so a decoder that had decoding turned off after a read is switched back
        // on.
        if (qrDecoder == null) {
            qrDecoder = new QRCodeReaderView(getActivity());
            scannerContainer.addView(qrDecoder);
        }
        qrDecoder.setOnQRCodeReadListener(this);
        qrDecoder.setQRDecodingEnabled(true);
        qrDecoder.setBackCamera();
        qrDecoder.startCamera();
    }

    /**
     * Displays a Snackbar with an action that opens the App Settings, where the denied permission
     * can be granted.
     */
    private void showPermissionDeniedSnackbar() {
        // Unlike BaseFragment.showSnackbar, this Snackbar is not stored in the snackbar field, so
        // dismissSnackbar does not affect it.
        Snackbar.make(cameraContainer,
                R.string.check_in_error_no_camera_permission,
                Snackbar.LENGTH_LONG)
                .setDuration(10_000)
                .setAction(R.string.options, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Navigator.openAppSettings(getActivity());
                    }
                })
                .show();
    }

    /**
     * Displays the Manual Entry prompt.
     */
    private void onManualEntryClick() {
        showManualEntry();
    }

    /**
     * Updates the fragment navigation state.
     */
    private void updateState() {
        // Stage changes still happen while the fragment is in the background. They are acted on
        // only when onFragmentVisible marks it foreground again and calls this method.
        if (!isForeground()) {
            return;
        }
        synchronized (this) {
            // The switch runs under the lock, so state writers, which take the same monitor, wait
            // until this pass finishes bringing the UI in line.
            switch (state.getStage()) {
                // 1/3: Scan QR Code
                case INITIAL:
                    // INITIAL tears everything down first, since it is reached both on first show
                    // and after any reset.
                    hideManualEntry();
                    hideLocationPrompt();
                    hideBluetoothPrompt();
                    hideResult();
                    hideScanning();
                    releaseScanner();
                    stopBeaconScanning();
                    // statusLabel is cleared and then set only when a requirement is missing.
                    // Bluetooth support is checked before the camera, so a device lacking both
                    // shows only the Bluetooth message; with both present, the permission request
                    // leads to startScanner.
                    statusLabel.setText(null);
                    // check if Bluetooth is supported
                    if (!BeaconScanner.getInstance().isBluetoothSupported()) {
                        statusLabel.setText(R.string.check_in_error_bluetooth_not_supported);
                        // check if device has camera
                    } else if (!getActivity().getPackageManager()
                            .hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        statusLabel.setText(R.string.check_in_error_no_camera);
                    } else {
                        requestCameraPermission();
                    }
                    break;

                // QR code found, request access token
                case QR_CODE_ENTERED:
                // Scanned and typed codes share this branch. A request starts only when
                // qrFetchTask is null, so a second pass, for example from onBluetoothStateChanged,
                // just re-shows the loading dialog.
                case QR_CODE_SCANNED: {
                    // stop video stream and show progress bar
                    releaseScanner();
                    showScanning();
                    String accessToken = AccountManager.getInstance().getAccessToken();
                    String qrCode = state.getQrCode();
                    // check if request is already sent
                    if (qrFetchTask == null) {
                        // retrieve info about QR code
                        qrFetchTask = new GetQrBeaconTask(accessToken, qrCode);
                        // BeaconFetchCallback moves the stage to BEACONS_FETCHED on success or
                        // back to INITIAL on failure, and clears qrFetchTask either way.
                        qrFetchTask.executeAsyncWithListener(new BeaconFetchCallback());
                    }
                    break;
                }

                // 2/3: Detect beacons
                case BEACONS_FETCHED:
                    // GPS is checked before Bluetooth, so with both off only the location prompt
                    // shows. Cancelling either prompt resets the flow to INITIAL.
                    if (!LocationTracker.getInstance().isGpsEnabled()) {
                        hideScanning();
                        showLocationPrompt();
                    } else if (!BeaconScanner.getInstance().isBluetoothEnabled()) {
                        hideScanning();
                        showBluetoothPrompt();
                    } else {
                        showScanning();
                        // This scans for the list fetched for the QR code. onBeaconsFound advances
                        // only while the stage is still BEACONS_FETCHED.
                        startBeaconScanning(state.getBeacons());
                    }
                    break;

                // 3/3: Verify beacons with server, don't create request if already sent
                case BEACONS_SCANNED: {
                    // A match has been reported, so scanning stops here, which also cancels the
                    // pending timeout.
                    stopBeaconScanning();
                    showScanning();
                    String accessToken = AccountManager.getInstance().getAccessToken();
                    String qrCode = state.getQrCode();
                    List<ProfileData> beacons = state.getNearbyBeacons();
                    // checkInTask guards against a second request the same way qrFetchTask does in
                    // the QR branch.
                    if (checkInTask == null) {
                        checkInTask = new CheckInTask(accessToken, qrCode, beacons);
                        checkInTask.executeAsyncWithListener(new CheckInRequestCallback());
                    }
                    break;
                }

                // Request sent, show result message
                case CHECK_IN_REQUEST_SENT:
                    hideScanning();
                    releaseScanner();
                    stopBeaconScanning();
                    // getPoints is auto-unboxed to int as the dialog's points value.
                    showResult(state.getMessage(), state.getPoints());
                    break;
            }
        }
    }

    /**
     * Handles a QR code read by the scanner.
     */
    @Override
    public void onQRCodeRead(String message, PointF[] points) {
        // Decoding is turned off before the state changes, and releaseScanner in updateState then
        // removes the decoder. startScanner is what turns decoding back on.
        qrDecoder.setQRDecodingEnabled(false);
        synchronized (this) {
            state.setStage(Stage.QR_CODE_SCANNED);
            state.setQrCode(message);
        }
        updateState();
    }

    @Override
    public void onBeaconsFound(List<ProfileData> beacons) {
        // An empty list, or a report arriving after the stage has moved past BEACONS_FETCHED, is
        // ignored. A repeated report therefore does not change the stage or nearbyBeacons again.
        if (beacons.isEmpty() || state.getStage() != Stage.BEACONS_FETCHED) {
            return;
        }
        // The log lists the count and then one UUID per line, for example "Beacons found in range
        // [2]:" followed by two UUIDs.
        StringBuilder builder = new StringBuilder("Beacons found in range [");
        builder.append(beacons.size()).append("]:\n");
        for (ProfileData b : beacons) {
            builder.append(b.getUuid()).append("\n");
        }
        DebugLog.logInfo(TAG, builder.toString());
        synchronized (this) {
            state.setStage(Stage.BEACONS_SCANNED);
            state.setNearbyBeacons(beacons);
        }
        updateState();
    }

    @Override
    public void onBluetoothStateChanged(boolean enabled) {
        // Only the two QR stages re-run updateState on a Bluetooth change, and the enabled flag
        // itself is not read.
        boolean initial = state.getStage() == Stage.QR_CODE_ENTERED;
        boolean scanner = state.getStage() == Stage.QR_CODE_SCANNED;
        if (initial || scanner) {
            updateState();
        }
    }

    @Override
    public void onAvailabilityChanged(boolean available) {
        // A GPS change re-runs updateState, so the BEACONS_FETCHED checks repeat.
        updateState();
    }

    @Override
    public void onFragmentVisible() {
        // super.onFragmentVisible must run first, because updateState returns early unless
        // isForeground is already true.
        super.onFragmentVisible();
        LocationTracker.getInstance().addAvailabilityListener(this);
        updateManualEntryVisibility();
        updateState();
    }

    @Override
    public void onFragmentInvisible() {
        // Everything holding the camera, the beacon scanner, the timer or a dialog is released,
        // but state and in-flight tasks are kept, so onFragmentVisible can resume from the same
        // stage.
        super.onFragmentInvisible();
        LocationTracker.getInstance().removeAvailabilityListener(this);
        releaseScanner();
        stopBeaconScanning();
        hideManualEntry();
        hideLocationPrompt();
        hideBluetoothPrompt();
        hideResult();
        hideScanning();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Rejecting other hosts at attach time is what lets getMainActivity cast without a check.
        if (!(context instanceof MainActivity)) {
            throw new IllegalStateException("CheckInFragment accepts only MainActivity as its "
                    + "parent.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_in, container, false);
        // A restored bundle brings back the saved stage and data. The task fields start null, so a
        // restore in QR_CODE_SCANNED sends the beacon request again, and one in BEACONS_FETCHED
        // re-checks GPS and Bluetooth.
        if (savedInstanceState != null) {
            state = getSerializableArg(savedInstanceState, "EXTRA_CHECK_IN_STATE",
                    CheckInState.class);
        } else {
            state = new CheckInState();
        }
        cameraContainer = view.findViewById(R.id.container_camera);
        statusLabel = view.findViewById(R.id.lbl_status);
        scannerContainer = view.findViewById(R.id.container_scanner);
        manualEntryLabel = view.findViewById(R.id.lbl_manual_entry);
        manualEntryLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onManualEntryClick();
            }
        });

        // instantiate the utility to handle runtime permissions
        permissionHelper = new PermissionChecker.Builder(getActivity())
                .setPermissions(Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .setRationaleTitle(R.string.check_in_permission_camera_rationale_title)
                .setRationaleMessage(R.string.check_in_permission_camera_rationale_desc)
                .setRationaleAction(R.string.check_in_permission_camera_rationale_action)
                .setGrantedListener(new PermissionChecker.PermissionGrantedListener() {

                    @Override
                    public void onPermissionGranted() {
                        startScanner();
                    }
                })
                .setDeniedListener(new PermissionChecker.PermissionDeniedListener() {

                    @Override
                    public void onPermissionDenied() {
                        showPermissionDeniedSnackbar();
                    }
                }).build();
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result reaches the helper here, whatever the request code.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Determines the visibility of the Manual Entry label according to platform and feature
     * availability.
     */
    private void updateManualEntryVisibility() {
        // These are the same checks in the same order as the INITIAL branch, so the label is
        // hidden exactly when that branch shows an error instead of requesting permissions.
        // INVISIBLE, unlike GONE, keeps the label's space in the layout.
        if (!BeaconScanner.getInstance().isBluetoothSupported()) {
            manualEntryLabel.setVisibility(View.INVISIBLE);

        } else if (!getActivity().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            manualEntryLabel.setVisibility(View.INVISIBLE);

        } else {
            manualEntryLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The whole CheckInState, including both beacon lists, is stored under the key that
        // onCreateView reads back.
        outState.putSerializable("EXTRA_CHECK_IN_STATE", state);
        super.onSaveInstanceState(outState);
    }

    /**
     * Represents a step in the check-in flow.
     */
    private static enum Stage {

        /**
         * The forward path is INITIAL, then QR_CODE_SCANNED or QR_CODE_ENTERED, BEACONS_FETCHED,
         * BEACONS_SCANNED and CHECK_IN_REQUEST_SENT. Any failure, cancel, timeout or Done returns
         * to INITIAL through reset.
         */
        INITIAL,
        QR_CODE_SCANNED,
        QR_CODE_ENTERED,
        BEACONS_FETCHED,
        BEACONS_SCANNED,
        CHECK_IN_REQUEST_SENT
    }

    /**
     * An entity that stores the state of the ongoing check-in flow and can persist itself across
     * configuration changes.
     */
    private static class CheckInState implements Serializable {

        private Stage stage;
        private String qrCode;
        /**
         * beacons is the server's list to look for, while nearbyBeacons is what the scan actually
         * reported.
         */
        private List<ProfileData> beacons;
        private List<ProfileData> nearbyBeacons;
        private String message;
        /**
         * The points earned from the check-in response. It stays null until
         * CheckInRequestCallback succeeds.
         */
        private Integer points;

        /**
         * Initializes the state in the initial step.
         */
        public CheckInState() {
            // Calling reset keeps the starting values in one place, so a new state and a reset one
            // are identical.
            reset();
        }

        /**
         * Returns the current navigation stage in the check-in flow.
         */
        public Stage getStage() {
            return stage;
        }

        /**
         * Sets the new navigation stage in the check-in flow.
         */
        public void setStage(Stage stage) {
            this.stage = stage;
        }

        /**
         * Returns the scanned QR code of this check-in flow.
         */
        public String getQrCode() {
            return qrCode;
        }

        /**
         * Sets the new QR code of this check-in flow.
         */
        public void setQrCode(String qrCode) {
            this.qrCode = qrCode;
        }

        /**
         * Returns the list of beacons fetched for the QR code, to scan for.
         */
        public List<ProfileData> getBeacons() {
            return beacons;
        }

        /**
         * Sets the list of beacons fetched for the QR code, to scan for.
         */
        public void setBeacons(List<ProfileData> beacons) {
            this.beacons = beacons;
        }

        /**
         * Returns the list of beacons detected in range.
         */
        public List<ProfileData> getNearbyBeacons() {
            return nearbyBeacons;
        }

        /**
         * Sets the list of beacons detected in range.
         */
        public void setNearbyBeacons(List<ProfileData> nearbyBeacons) {
            this.nearbyBeacons = nearbyBeacons;
        }

        /**
         * Returns the message that the check-in response contains.
         */
        public String getMessage() {
            return message;
        }

        /**
         * Sets the message that the check-in response contains.
         */
        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * Returns the points returned with the check-in response, or NULL if not set.
         */
        public Integer getPoints() {
            return points;
        }

        /**
         * Sets the points returned with the check-in response.
         */
        public void setPoints(Integer points) {
            this.points = points;
        }

        /**
         * Clears any previous check-in state.
         */
        public void reset() {
            // Every field is cleared, not only the stage, so a restarted flow cannot reuse an old
            // QR code, beacon list or message.
            stage = Stage.INITIAL;
            qrCode = null;
            beacons = null;
            nearbyBeacons = null;
            message = null;
            points = null;
        }
    }

    /**
     * Handles 10 seconds timeout for beacon detection.
     */
    private class TimeoutTask implements Runnable {

        @Override
        public void run() {
            // Clearing timeoutTask first means any later startTimeout sees no pending task.
            // Removing a Runnable that has already run has no effect.
            cancelTimeout();
            onTimeout();
        }
    }

    /**
     * Handles the completion of QR details fetch task.
     */
    private class BeaconFetchCallback implements Callback<List<ProfileData>> {

        @Override
        public void onSuccess(List<ProfileData> beacons) {
            // The task field is cleared together with the state change, so a later updateState may
            // start a new request.
            synchronized (CheckInFragment.this) {
                state.setStage(Stage.BEACONS_FETCHED);
                state.setBeacons(beacons);
                qrFetchTask = null;
            }
            // In the background the stage still advances, and onFragmentVisible picks it up later
            // through updateState.
            if (isForeground()) {
                updateState();
            }
        }

        @Override
        public void onFailure(Exception e) {
            synchronized (CheckInFragment.this) {
                state.reset();
                qrFetchTask = null;
            }
            // The state is reset even in the background, but the error message and the return home
            // happen only while the fragment is in front.
            if (!isForeground()) {
                return;
            }
            // prompt to login again
            if (e.getCause() instanceof TokenExpiredException) {
                // The cause, not e itself, is tested. After an expired token is marked,
                // returnToHome below still runs.
                onSessionExpired();
            }
            // show detailed error message
            else if (e.getCause() instanceof CheckInException) {
                showLongToast(((CheckInException) e.getCause()).getMessage(getActivity()));
            }
            // show generic server error
            else {
                showLongToast(R.string.error_internal);
            }
            getMainActivity().returnToHome();
        }
    }

    /**
     * Handles the completion of the check-in request task.
     */
    private class CheckInRequestCallback implements Callback<PointsResponse> {

        @Override
        public void onSuccess(PointsResponse data) {
            // The place, points earned and store name all come from the same response data object.
            PlaceRecord place = new PlaceRecord(data.getData().getStoreId());
            int points = data.getData().getPointsEarned();
            String message = data.getData().getStoreName();

            // MainActivity is notified before the state moves on and whether or not the fragment
            // is in front; runIfAdded still requires attachment.
            proceedWithCheckIn(place, points);
            synchronized (CheckInFragment.this) {
                state.setStage(Stage.CHECK_IN_REQUEST_SENT);
                state.setPoints(points);
                // A null or empty message is stored as an empty string, so the result dialog gets
                // "" rather than null.
                state.setMessage(TextUtils.isEmpty(message) ? "" : message);
                checkInTask = null;
            }
            if (isForeground()) {
                updateState();
            }
        }

        @Override
        public void onFailure(Exception e) {
            // This follows the same steps as BeaconFetchCallback.onFailure, clearing checkInTask
            // instead of qrFetchTask.
            synchronized (CheckInFragment.this) {
                state.reset();
                checkInTask = null;
            }
            if (!isForeground()) {
                return;
            }
            // prompt to login again
            if (e.getCause() instanceof TokenExpiredException) {
                onSessionExpired();
            }
            // show detailed error message
            else if (e.getCause() instanceof CheckInException) {
                showLongToast(((CheckInException) e.getCause()).getMessage(getActivity()));
            }
            // show generic server error
            else {
                showLongToast(R.string.error_internal);
            }
            getMainActivity().returnToHome();
        }
    }

    /**
     * Handles {@link CheckInResultDialog} events.
     */
    private class ResultListener implements CheckInResultDialog.DoneListener {

        @Override
        public void onDone() {
            synchronized (CheckInFragment.this) {
                // The state is reset before returning home, so the next time the fragment comes to
                // the foreground the flow begins at INITIAL.
                state.reset();
            }
            getMainActivity().returnToHome();
        }
    }

    /**
     * Handles {@link ManualCodeEntryDialog} events.
     */
    private class ManualEntryListener implements ManualCodeEntryDialog.CodeEnteredListener {

        @Override
        public void onCodeEntered(String code) {
            onQrCodeEntered(code);
        }
    }

    /**
     * Handles {@link LocationDisabledDialog} events.
     */
    private class LocationListener implements LocationDisabledDialog.LocationListener {

        @Override
        public void onConfirm() {
            // Confirming only opens settings and leaves the stage at BEACONS_FETCHED, so the GPS
            // check repeats on the next updateState.
            Navigator.openLocationSettings(getActivity());
        }

        @Override
        public void onCancel() {
            synchronized (CheckInFragment.this) {
                // Cancelling gives up the flow. updateState in INITIAL then hides this dialog
                // through hideLocationPrompt and re-runs the opening checks.
                state.reset();
            }
            showLongToast(R.string.check_in_error_location_disabled);
            updateState();
        }
    }

    /**
     * Handles {@link BluetoothDisabledDialog} events.
     */
    private class BluetoothListener implements BluetoothDisabledDialog.BluetoothListener {

        @Override
        public void onConfirm() {
            // Confirming only opens Bluetooth settings and leaves the stage at BEACONS_FETCHED, so
            // both checks repeat on the next updateState.
            Navigator.openBluetoothSettings(getActivity());
        }

        @Override
        public void onCancel() {
            synchronized (CheckInFragment.this) {
                // As with the location prompt, the reset leads updateState into INITIAL, which
                // dismisses this dialog through hideBluetoothPrompt.
                state.reset();
            }
            showLongToast(R.string.check_in_error_bluetooth_disabled);
            updateState();
        }
    }
}
