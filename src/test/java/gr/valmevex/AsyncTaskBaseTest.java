/*
 * Tests the life cycle of AsyncTaskBase through a minimal subclass whose work is a Runnable that
 * either sets a result or ends the task. The tests check that a failure's cause reaches the
 * listener, that executeSync returns the result, that a task refuses a second execution, that a
 * cancellation reaches onFailure with its message, and that an interrupted task calls nothing
 * back. Listener stores whichever callback arrives and releases a latch, so the test thread can
 * wait for work that runs in the background.
 */
package gr.valmevex;

import gr.valmevex.error.AuthException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskBaseTest {

    /** Runs the given body as its work and counts down once its clean-up has run. */
    private static class Task extends AsyncTaskBase<String> {
        /**
         * Counted down in onAfterExecute, so a test can wait for the clean-up even when no
         * listener is called.
         */
        final CountDownLatch finished = new CountDownLatch(1);
        private final Runnable body;

        Task(Runnable body) {
            this.body = body;
        }

        @Override protected void onBeforeExecute() { }

        @Override protected void onExecute() {
            body.run();
        }

        @Override protected void onAfterExecute(TaskState state) {
            finished.countDown();
        }

        /**
         * Exposes the protected failTask and cancelTask to the body Runnable.
         */
        void fail(Throwable t) {
            failTask(t);
        }

        void cancel(String msg) {
            cancelTask(msg);
        }
    }

    /**
     * Implements both callback interfaces, so the same object serves executeAsync and
     * executeAsyncWithListener. Any one of the three callbacks stores its value and releases the
     * latch; AtomicReference makes a value set on a background thread visible to the test thread.
     */
    private static class Listener implements Callback<String>, ApiCallback {
        final CountDownLatch called = new CountDownLatch(1);
        final AtomicReference<Object> outcome = new AtomicReference<>();

        @Override public void onSuccess(String result) { outcome.set(result); called.countDown(); }
        @Override public void onSuccess() { outcome.set("success"); called.countDown(); }
        @Override public void onFailure(Exception error) { outcome.set(error); called.countDown(); }
    }

    @Test
    public void failureCauseReachesTheListener() throws Exception {
        // A one-element array lets the anonymous Runnable reach its own task, which does not exist
        // yet when the Runnable is created; a captured local must be effectively final.
        final Task[] task = new Task[1];
        task[0] = new Task(new Runnable() {
            @Override public void run() {
                task[0].fail(AuthException.invalidCredentials());
            }
        });
        Listener listener = new Listener();
        task[0].executeAsyncWithListener(listener);

        assertTrue(listener.called.await(5, TimeUnit.SECONDS));
        Exception failure = (Exception) listener.outcome.get();
        // The listener receives an exception that wraps the AuthException as its cause, and that
        // cause's getMessage(Context) gives the localized invalid-password text.
        assertTrue(failure.getCause() instanceof AuthException);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_password),
                ((AuthException) failure.getCause()).getMessage(RuntimeEnvironment.getApplication()));
        assertFalse(task[0].isSucceeded());
    }

    @Test
    public void resultReachesTheListenerAndASecondExecutionIsRefused() {
        final Task[] task = new Task[1];
        task[0] = new Task(new Runnable() {
            @Override public void run() {
                task[0].setResult("done");
            }
        });
        // executeSync returns the result that the body set.
        assertEquals("done", task[0].executeSync());
        assertTrue(task[0].isSucceeded());
        try {
            // A task that has already run throws IllegalStateException instead of running again.
            task[0].executeAsync(new Listener());
            fail("A second execution must be refused.");
        } catch (IllegalStateException expected) {
            // refused
        }
    }

    @Test
    public void cancellationIsReportedAsFailure() throws Exception {
        final Task[] task = new Task[1];
        task[0] = new Task(new Runnable() {
            @Override public void run() {
                task[0].cancel("no longer needed");
            }
        });
        Listener listener = new Listener();
        task[0].executeAsync(listener);

        assertTrue(listener.called.await(5, TimeUnit.SECONDS));
        // The message passed to cancelTask becomes the message of the reported exception.
        assertEquals("no longer needed", ((Exception) listener.outcome.get()).getMessage());
    }

    @Test
    public void interruptedTaskCallsNothingBack() throws Exception {
        final Task[] task = new Task[1];
        task[0] = new Task(new Runnable() {
            @Override public void run() {
                task[0].setResult("ignored");
                // Interrupting after setResult discards the result.
                task[0].interruptIfPending();
            }
        });
        Listener listener = new Listener();
        task[0].executeAsyncWithListener(listener);

        // The clean-up still runs, but within 300 ms no listener call arrives and the result is
        // null.
        assertTrue(task[0].finished.await(5, TimeUnit.SECONDS));
        assertFalse(listener.called.await(300, TimeUnit.MILLISECONDS));
        assertNull(task[0].getResult());
    }
}
