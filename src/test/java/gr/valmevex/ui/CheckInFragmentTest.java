/*
 * Each test logs in and opens the check-in tab of MainActivity. It then supplies the store code,
 * either typed into the manual-entry dialog or sent to the scanner as a camera frame, and keeps
 * reporting a beacon through the beacon library's registered ranging notifiers until an outcome
 * appears. setUpDevice prepares the shadowed device (camera, Bluetooth LE, GPS, permissions,
 * beacon singleton) and has to run before MainActivity is built, because the Map tab asks for
 * location as soon as the activity starts. The helpers read outcomes only from the latest showing
 * MaterialDialog, from toasts, from the pager's current item and from the rows the lists display,
 * so the tests check what a user would see.
 */
package gr.valmevex.ui;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import gr.valmevex.AccountManager;
import gr.valmevex.LocationTracker;
import gr.valmevex.PreferenceHelper;
import gr.valmevex.R;
import gr.valmevex.ServerTest;
import gr.valmevex.ui.activities.LoginActivity;
import gr.valmevex.ui.activities.MainActivity;
import gr.valmevex.ui.checkin.HomeFragment;
import gr.valmevex.ui.checkin.SpotsFragment;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The check-in tab of MainActivity against the stub server, with the real QR code reader on
 * Robolectric's camera and the real beacon library on Robolectric's Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInFragmentTest extends ServerTest {
    /**
     * The store code that typeCode enters and the scanned frame encodes; the tests expect it to
     * resolve to the store whose beacon id1 is PLAKA_BEACON.
     */
    private static final String PLAKA_QR = "QR-PLAKA-0002";
    /**
     * Reported with major "2" and minor "1" by inRangeUntil; noBeaconInTenSecondsGivesUp reports a
     * different id1 to show that another store's beacon is ignored.
     */
    private static final String PLAKA_BEACON = "6a1f3c20-8b4e-4d71-9c2a-51e0b7d4a002";

    /**
     * Built in setUpDevice after login; every helper looks up views, fragments and started intents
     * through it.
     */
    private MainActivity main;
    /**
     * The last permission request that openCheckIn has answered, compared by identity so that
     * reopening the tab answers only a request made since then.
     */
    private ShadowActivity.PermissionsRequest answered;

    @Before
    public void setUpDevice() throws Exception {
        // Declaring camera and Bluetooth LE support and granting CAMERA and fine location lets the
        // check-in flow pass its device checks; the back-facing CameraInfo at index 0 gives the QR
        // reader a camera to open.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // Bluetooth and GPS start on, so only the tests that switch them off meet the disabled
        // paths.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        setGps(true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // The library keeps one BeaconManager per process; each test has a new application.
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
        // expiredSessionAsksToLogInAgain later overwrites the token this login saves.
        loginByEmail();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Map tab beside Home asks for the location first, then tracks it.
        answerPermissions(main, PackageManager.PERMISSION_GRANTED);
        // Waits until the tracker is active, then drains the main looper so that work posted while
        // tracking started has run before a test clicks anything.
        waitFor("location tracking", () -> LocationTracker.getInstance().isActive());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Changes only the GPS provider of the shadowed LocationManager and sends no broadcast of its
     * own.
     */
    private void setGps(boolean on) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Opens the tab and answers a new permission request as the system does for granted ones. */
    private void openCheckIn() {
        main.findViewById(R.id.tab_check_in).performClick();
        // Idling lets the newly selected tab run its start-up, including any permission request,
        // before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // If the tab made no new request, getLastRequestedPermission still returns the one
        // answered before and nothing is sent; otherwise two GRANTED results are passed, matching
        // a request for two permissions.
        if (request != answered) {
            answered = request;
            answerPermissions(main, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        }
        // Fails here, early, if the tab has not put a scanner view into container_scanner.
        assertNotNull(((ViewGroup) main.findViewById(R.id.container_scanner)).getChildAt(0));
    }

    /** The latest dialog, while it shows. */
    private static MaterialDialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog, when the latest one is not a MaterialDialog or when it has
        // been dismissed, so polling conditions can just compare with null.
        return dialog instanceof MaterialDialog && dialog.isShowing() ? (MaterialDialog) dialog : null;
    }

    /**
     * Polls until the latest showing dialog's content text equals the given string resource
     * exactly, then returns that dialog; a dialog with no content view or with other text keeps
     * the wait going.
     */
    private MaterialDialog waitForDialog(int textResId) throws InterruptedException {
        final String text = main.getString(textResId);
        waitFor("the dialog: " + text, () -> shown() != null && shown().getContentView() != null
                && text.equals(shown().getContentView().getText().toString()));
        return shown();
    }

    /**
     * Opens manual entry, waits for its fld_code field, fills it in and confirms; it returns right
     * after the click, so callers must wait for whatever the submission causes.
     */
    private void typeCode(String code) throws InterruptedException {
        main.findViewById(R.id.lbl_manual_entry).performClick();
        waitFor("the code entry", () -> shown() != null && shown().findViewById(R.id.fld_code) != null);
        MaterialDialog entry = shown();
        ((EditText) entry.findViewById(R.id.fld_code)).setText(code);
        entry.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Reports a beacon on each ranging cycle, as the library does while it ranges, until the outcome. */
    private void inRangeUntil(String uuid, String major, String minor, String what, final Condition outcome)
            throws InterruptedException {
        // The same singleton the app ranges with, since setUpDevice cleared the library's static
        // instance before the app created one.
        final BeaconManager manager = BeaconManager.getInstanceForApplication(app);
        // Major and minor are passed as strings and become id2 and id3.
        final Beacon beacon = new Beacon.Builder().setId1(uuid).setId2(major).setId3(minor).build();
        waitFor(what, () -> {
            // The notifiers run inside the polling condition, so every poll delivers the beacon
            // once to every ranged region and every registered notifier; while nothing is ranged,
            // the loop does nothing and the poll only checks the outcome.
            for (Region region : manager.getRangedRegions()) {
                for (RangeNotifier notifier : manager.getRangingNotifiers()) {
                    notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
                }
            }
            return outcome.holds();
        });
    }

    /** The check-in result's message, while its dialog shows. */
    private static String resultShown() {
        // Null unless the showing dialog has an lbl_message view, which tells the result dialog
        // apart from the prompts and the code entry.
        TextView message = shown() != null ? (TextView) shown().findViewById(R.id.lbl_message) : null;
        return message != null ? message.getText().toString() : null;
    }

    /**
     * Index of the pager page on screen: the tests expect 2 while a beacon search runs and 0 once
     * a check-in ends, fails or is refused.
     */
    private int currentTab() {
        return ((ViewPager) main.findViewById(R.id.pager_fragments)).getCurrentItem();
    }

    /** The points that a tab's list shows for Plaka Bakery, or null while it is not listed. */
    private String pointsShown(Class<? extends Fragment> tab, int labelId) {
        // Only rows currently attached to each RecyclerView are searched, so a row not yet laid
        // out or scrolled away reads as null; from the matching row it returns the text of
        // labelId.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                RecyclerView list = ((SuperRecyclerView) fragment.getView().findViewById(R.id.list)).getRecyclerView();
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    if ("Plaka Bakery".equals(((TextView) row.findViewById(R.id.lbl_name)).getText().toString())) {
                        return ((TextView) row.findViewById(labelId)).getText().toString();
                    }
                }
            }
        }
        return null;
    }

    private void waitForPoints(final String points) throws InterruptedException {
        // Every poll advances the main looper by 100 ms before it reads, and the wait ends only
        // when Home's lbl_points and the Map list's lbl_distance both equal the given text.
        waitFor("Home and Map showing " + points, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the lists out
            return points.equals(pointsShown(HomeFragment.class, R.id.lbl_points))
                    && points.equals(pointsShown(SpotsFragment.class, R.id.lbl_distance));
        });
    }

    /**
     * Once the code is accepted and ranging starts, the reported beacon reaches the app; until
     * then the reports go nowhere and polling goes on until a result message shows.
     */
    private void checkInAtPlaka() throws InterruptedException {
        typeCode(PLAKA_QR);
        inRangeUntil(PLAKA_BEACON, "2", "1", "the check-in result", () -> resultShown() != null);
    }

    @Test
    public void typedCodeChecksInAndUpdatesHomeAndMap() throws Exception {
        // Before the check-in both lists show 35p; the 5 points in the result should bring both to
        // 40p, 35 + 5.
        waitForPoints("35p");
        openCheckIn();
        checkInAtPlaka();
        assertTrue(resultShown(), resultShown().contains("5 points") && resultShown().endsWith("Plaka Bakery"));
        waitForPoints("40p");

        // Submitting the result dialog dismisses it and returns to the first tab.
        shown().findViewById(R.id.btn_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, currentTab());
        assertNull(resultShown());
    }

    @Test
    public void scannedCodeChecksIn() throws Exception {
        openCheckIn();
        // The system creates the scanner's surface; Robolectric's holder has no Surface of its own.
        QRCodeReaderView scanner = (QRCodeReaderView) ((ViewGroup) main.findViewById(R.id.container_scanner)).getChildAt(0);
        final SurfaceHolder fake = shadowOf(scanner).getFakeSurfaceHolder();
        final Surface surface = new Surface();
        // The proxy answers getSurface with a new Surface and passes every other call to
        // Robolectric's fake holder, so surfaceCreated and surfaceChanged can start the camera
        // preview.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) ->
                        method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
        scanner.surfaceCreated(holder);
        scanner.surfaceChanged(holder, PixelFormat.OPAQUE, scanner.getWidth(), scanner.getHeight());

        // A preview frame (NV21, luminance first) of the store's QR code, from the camera it opened.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(scanner, "mCameraManager"), "openCamera"), "camera");
        // The QR code is square with a side equal to the preview height, so it fits in the left
        // part of the frame; for a 640x480 preview it covers columns 0 to 479.
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(PLAKA_QR, BarcodeFormat.QR_CODE, size.height, size.height);
        // NV21 holds width*height luminance bytes followed by half as many chroma bytes, hence 3/2
        // (640*480*3/2 = 460800 bytes); filling with 128 makes the chroma neutral.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules get luminance 0 and all other pixels 255, including the columns
                // right of the code where x >= code.getWidth().
                frame[y * size.width + x] = (byte) (x < code.getWidth() && code.get(x, y) ? 0 : 255);
            }
        }
        // Passes the frame to the preview callback registered on the shadow camera, the same way
        // the reader receives frames from the camera.
        shadowOf(camera).invokePreviewCallback(frame);

        // A decoded code leads into the same beacon step as a typed one.
        inRangeUntil(PLAKA_BEACON, "2", "1", "the check-in result", () -> resultShown() != null);
        assertTrue(resultShown(), resultShown().contains("5 points") && resultShown().endsWith("Plaka Bakery"));
    }

    @Test
    public void unknownCodeAndSecondCheckInAreRefused() throws Exception {
        openCheckIn();
        // An unknown code ends with the internal-error toast and leaves the pager on the first
        // tab.
        typeCode("QR-NO-SUCH-CODE");
        waitForToast(R.string.error_internal);
        assertEquals(0, currentTab());

        // A successful check-in at the store, dismissed, makes the next attempt there meet the
        // time limit once the beacon is seen.
        openCheckIn();
        checkInAtPlaka();
        shown().findViewById(R.id.btn_submit).performClick();
        openCheckIn();
        typeCode(PLAKA_QR);
        // Here the outcome checked after each beacon report is the limit toast, not a result
        // dialog.
        inRangeUntil(PLAKA_BEACON, "2", "1", "the time limit", () -> toastShown(R.string.error_check_in_limit));
        assertEquals(0, currentTab());
        assertNull(resultShown());
    }

    @Test
    public void noBeaconInTenSecondsGivesUp() throws Exception {
        openCheckIn();
        typeCode(PLAKA_QR);
        // Another store's beacon does not count.
        final BeaconManager manager = BeaconManager.getInstanceForApplication(app);
        inRangeUntil("6a1f3c20-8b4e-4d71-9c2a-51e0b7d4a001", "1", "1", "ranging",
                () -> !manager.getRangedRegions().isEmpty());
        // Nine seconds in, the search is still on tab 2; one more second reaches ten, which brings
        // the give-up toast and the first tab back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(2, currentTab());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(toastShown(R.string.check_in_error_beacon_scan));
        assertEquals(0, currentTab());
    }

    @Test
    public void scanningResumesWhenBluetoothComesBackOn() throws Exception {
        openCheckIn();
        typeCode(PLAKA_QR);
        final BeaconManager manager = BeaconManager.getInstanceForApplication(app);
        // Monitored regions show that beacon scanning has started before Bluetooth is toggled.
        waitFor("scanning", () -> !manager.getMonitoredRegions().isEmpty());
        // Each state is set on the shadow adapter and broadcast as the system would, and the
        // looper is drained so OFF is handled before ON is sent.
        for (int state : new int[] {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After switching off and on again the regions are monitored once more, and the beacon
        // still leads to a result.
        assertFalse(manager.getMonitoredRegions().isEmpty());
        inRangeUntil(PLAKA_BEACON, "2", "1", "the check-in result", () -> resultShown() != null);
    }

    @Test
    public void gpsOrBluetoothOffAsksAndCancelStartsOver() throws Exception {
        // With GPS off, submitting the code raises the location prompt; cancelling it shows the
        // disabled toast and keeps the scanner for another try.
        setGps(false);
        openCheckIn();
        typeCode(PLAKA_QR);
        MaterialDialog prompt = waitForDialog(R.string.check_in_location_disabled_desc);
        prompt.getActionButton(DialogAction.NEGATIVE).performClick();
        waitForToast(R.string.check_in_error_location_disabled);
        assertFalse(prompt.isShowing());
        assertNotNull(((ViewGroup) main.findViewById(R.id.container_scanner)).getChildAt(0));

        setGps(true);
        // Now GPS is back but Bluetooth is off, so the same submission raises the Bluetooth prompt
        // instead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(Looper.getMainLooper()).idle(); // the tracker reports the GPS back
        typeCode(PLAKA_QR);
        prompt = waitForDialog(R.string.check_in_bluetooth_disabled_desc);
        prompt.getActionButton(DialogAction.NEGATIVE).performClick();
        waitForToast(R.string.check_in_error_bluetooth_disabled);
        assertFalse(prompt.isShowing());
        assertNotNull(((ViewGroup) main.findViewById(R.id.container_scanner)).getChildAt(0));
    }

    @Test
    public void expiredSessionAsksToLogInAgain() throws Exception {
        openCheckIn();
        // Replacing the saved token after the tab is open means the check-in request uses it; the
        // unauthorized prompt's positive button ends the session and starts LoginActivity.
        PreferenceHelper.AccountStorage.saveToken(app, "expired-token");
        typeCode(PLAKA_QR);
        waitForDialog(R.string.main_user_unauthorized_desc).getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
