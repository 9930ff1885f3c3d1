/*
 * Base class for tests that talk to the stub server. Before each test it starts a StubServer on a
 * free port, puts the server's base URL in the rewards.server system property, and only then
 * initializes NetworkManager and AccountManager; after each test it stops the server and clears
 * the property. Outcome turns the asynchronous callbacks into blocking checks, while waitFor,
 * nextStarted and the toast helpers drive the main looper for screen tests. GalleryProvider
 * answers content queries the way the media store describes a picked image.
 */
package gr.valmevex;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.rengwuxian.materialedittext.MaterialEditText;

import gr.valmevex.error.AuthException;
import gr.valmevex.network.NetworkManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server of stubs/ on a free port and points the app at it, as the setting does.
 */
public abstract class ServerTest {
    /**
     * Credentials of the account that the tests expect the stub server to hold already.
     */
    protected static final String EMAIL = "maria@example.com";
    protected static final String PASSWORD = "Maria#2024";
    protected static final String MOBILE = "6912345678";
    protected static final String FACEBOOK_TOKEN = "fb-token-maria-7f3a";

    protected StubServer server;
    protected android.app.Application app;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, so runs do not collide.
        server = StubServer.start(0);
        // Set before the managers are initialized, so that they point at this server.
        System.setProperty("rewards.server", server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        NetworkManager.initialize(app);
        AccountManager.initialize(app);
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so that later tests do not see the address of a stopped server.
        System.clearProperty("rewards.server");
    }

    /** Waits for an asynchronous outcome; failure holds the error, if any. */
    public static class Outcome<T> implements ApiCallback, Callback<T> {
        /**
         * A latch of one means the first callback of any kind ends the wait; result and failure
         * are read only after await().
         */
        private final CountDownLatch done = new CountDownLatch(1);
        public T result;
        public Exception failure;

        @Override public void onSuccess() { done.countDown(); }
        @Override public void onSuccess(T result) { this.result = result; done.countDown(); }
        @Override public void onFailure(Exception error) { failure = error; done.countDown(); }

        public Outcome<T> await() throws InterruptedException {
            // The 20-second limit turns a missing callback into a failed assertion instead of a
            // hung test.
            assertTrue("No outcome in time.", done.await(20, TimeUnit.SECONDS));
            return this;
        }

        public Outcome<T> succeeded() throws InterruptedException {
            await();
            if (failure != null) {
                // The failure is passed on as the cause, so its stack trace shows up in the
                // report.
                throw new AssertionError("Failed: " + failure, failure);
            }
            return this;
        }

        /** Asserts the failure's cause is the AuthException whose text is the given one. */
        public void failedWith(int messageResId) throws InterruptedException {
            await();
            // This also fails when the call succeeded, because failure is then null.
            assertTrue("Expected an AuthException, got " + failure,
                    failure != null && failure.getCause() instanceof AuthException);
            android.content.Context context = RuntimeEnvironment.getApplication();
            assertEquals(context.getString(messageResId), ((AuthException) failure.getCause()).getMessage(context));
        }
    }

    protected void loginByEmail() throws InterruptedException {
        Outcome<Void> login = new Outcome<>();
        AccountManager.getInstance().loginWithEmail(EMAIL, PASSWORD, login);
        login.succeeded();
    }

    /** Runs the main looper until the condition holds, as the background tasks finish. */
    protected static void waitFor(String what, Condition condition) throws InterruptedException {
        // The deadline is 20 seconds of wall-clock time from the first check.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Running the queued main-thread work lets callbacks that background tasks post to the
            // main thread run before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            // A short pause gives background threads time to progress between checks.
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }

    /** Answers the screen's latest permission request as the system does, which also ends the request. */
    protected static void answerPermissions(Activity activity, int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Clears the activity's pending-request flag as the system does once it answers, so a
        // later request from the same screen is not taken as still pending.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Waits for the next screen that the activity opens. */
    protected static Intent nextStarted(final Activity from) throws InterruptedException {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so the lambda stores it as it
        // tests it; the stored intent is what gets returned.
        waitFor("a screen to open", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    protected static boolean toastShown(int resId) {
        // When no toast has been shown, the latest text is null and equals returns false.
        return RuntimeEnvironment.getApplication().getString(resId).equals(ShadowToast.getTextOfLatestToast());
    }

    protected static void waitForToast(final int resId) throws InterruptedException {
        waitFor("toast", () -> toastShown(resId));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The error that the form shows on a field. */
    protected static String error(Activity activity, int id) {
        CharSequence error = ((MaterialEditText) activity.findViewById(id)).getError();
        // A field with no error gives null rather than an empty string.
        return error == null ? null : error.toString();
    }

    public interface Condition {
        boolean holds();
    }

    /** The gallery's content provider: a picked image as the media store describes it. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Static because the system, not the test, creates the provider; a test sets it before a
         * query, and call() overwrites it.
         */
        public static String path;

        @Override public boolean onCreate() { return true; }

        @Override public String getType(Uri uri) { return "image/jpeg"; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor has one row and only the DATA column, whatever Uri or projection is asked
            // for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        /** The media store's scan of the file that a camera intent names: its content Uri for the camera. */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // Records the file path passed in arg as the picked image and returns a fixed content
            // Uri under the media store authority in EXTRA_STREAM.
            path = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/1"));
            return out;
        }

        /**
         * Writes are not supported, so these return null or zero and change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
