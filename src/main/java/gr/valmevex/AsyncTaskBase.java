package gr.valmevex;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import gr.valmevex.error.NonFatalException;
import gr.valmevex.utils.BackgroundExecutor;
import gr.valmevex.utils.DebugLog;

import java.util.concurrent.Callable;

/*
 * Represents a task to be executed asynchronously and provides a mechanism for managing errors, termination and
 * cancellation of tasks without the need to throw exceptions.
 */
public abstract class AsyncTaskBase<T> {

	/*
	 * Enumerates execution modes
	 */
	public enum ExecutionMode {
		SYNCHRONOUS, ASYNCHRONOUS;
	}

	/*
	 * Enumerates task states
	 */
	public enum TaskState {
		NOT_EXECUTED, PENDING, SUCCEEDED, FAILED, CANCELED, INTERRUPTED;
	}

	// Fields
	private static final String TAG = AsyncTaskBase.class.getSimpleName();
	/**
	 * Starts at NOT_EXECUTED and becomes PENDING once. From there it reaches SUCCEEDED, FAILED,
	 * CANCELED or INTERRUPTED. FAILED and CANCELED are set only from PENDING. INTERRUPTED can
	 * later replace CANCELED or SUCCEEDED, but never FAILED.
	 */
	private TaskState state;
	private ExecutionMode executionMode;
	/**
	 * executeAsync fills only callback and executeAsyncWithListener only resultListener.
	 * TaskRunner forwards to whichever is non-null.
	 */
	private ApiCallback callback;
	private T result;
	private Exception failure;
	private Exception cancellation;
	private Callback<T> resultListener;

	// Constructor
	protected AsyncTaskBase() {
		// Initialize
		this.state = TaskState.NOT_EXECUTED;
	}

	// Methods

	/*
	 * Submits the task for execution at a future time using an executor service and forwards callbacks to given listener.
	 */
	public void executeAsync(ApiCallback callback) {
		// The state leaves NOT_EXECUTED before submitting, so a second call throws even if the
		// first could not be queued.
		if (this.state != TaskState.NOT_EXECUTED)
			throw new IllegalStateException("Execution is allowed only once.");

		// Initialize
		this.state = TaskState.PENDING;
		this.executionMode = ExecutionMode.ASYNCHRONOUS;
		this.callback = callback;

		// If the executor refuses the task, the caller hears of it through onFailure. The state
		// stays PENDING, so this instance can never run.
		try {
			// Queue task
			BackgroundExecutor.getExecutor().submit(new TaskRunner());
		} catch (Exception e) {
			String errorMsg = "Task [" + this.getTaskName() + "] was aborted.";
			DebugLog.logError(TAG, errorMsg, e);

			if (callback != null)
				callback.onFailure(new Exception(errorMsg));
		}
	}

	/*
	 * Submits the task for asynchronous execution at a future time using an executor service and forwards callbacks
	 * to given listener.
	 */
	public void executeAsyncWithListener(Callback<T> callback) {
		if (this.state != TaskState.NOT_EXECUTED)
			throw new IllegalStateException("Execution is only allowed once.");

		// Initialize
		this.state = TaskState.PENDING;
		this.executionMode = ExecutionMode.ASYNCHRONOUS;
		this.resultListener = callback;

		try {
			// Queue task
			BackgroundExecutor.getExecutor().submit(new TaskRunner());
		} catch (Exception e) {
			String errorMsg = "Task [" + this.getTaskName() + "] was aborted.";
			DebugLog.logError(TAG, errorMsg, e);

			if (callback != null)
				callback.onFailure(new Exception(errorMsg));
		}
	}

	/*
	 * Stores the result obtained by the execution of this action.
	 */
	protected final void setResult(T result) {
		this.result = result;
	}

	/*
	 * Marks this action as canceled and stores the reason.
	 */
	protected final void cancelTask(String msg) {
		this.cancelTask(msg, null);
	}

	/*
	 * Marks this action as canceled and stores the reason.
	 */
	protected final void cancelTask(String msg, Throwable t) {
		// An empty message counts as null here and throws NullPointerException.
		if (TextUtils.isEmpty(msg))
			throw new NullPointerException("Argument [msg] cannot be NULL or empty.");

		// cancellation is set only by a cancel that took effect. Outside PENDING the call is
		// ignored, and a later call does not throw.
		if (this.cancellation != null)
			throw new IllegalStateException("cancelTask() should be called only once.");

		// Cancel only if pending
		if (this.state == TaskState.PENDING) {
			this.cancellation = new Exception(msg, t);
			this.state = TaskState.CANCELED;
			DebugLog.logError(TAG, "Task [" + this.getTaskName() + "] cancelled: " + msg, t);
		}
	}

	/*
	 * Marks this action as failed and stores the reason.
	 */
	protected final void failTask(Throwable t) {
		// The throwable's own message is used. A throwable with a null or empty message makes
		// failTask throw NullPointerException.
		if (t == null)
			throw new NullPointerException("Argument [throwable] cannot be NULL or empty.");

		this.failTask(t.getMessage(), t);
	}

	/*
	 * Marks this action as failed and stores the error message.
	 */
	protected final void failTask(String msg) {
		this.failTask(msg, null);
	}

	/*
	 * Marks this action as failed and stores the exception and its reason.
	 */
	protected final void failTask(String msg, Throwable t) {
		if (TextUtils.isEmpty(msg))
			throw new NullPointerException("Argument [msg] cannot be NULL or empty.");

		// As with cancellation, only a failure recorded while PENDING makes a repeated call throw.
		if (this.failure != null)
			throw new IllegalStateException("failTask() should be called only once.");

		// Update state only if still pending
		if (this.state == TaskState.PENDING) {
			// Unlike cancellation, a failure is also reported to Crashlytics as a non-fatal.
			this.failure = new Exception(msg, t);
			this.state = TaskState.FAILED;
			DebugLog.logError(TAG, "Task [" + this.getTaskName() + "] failed: " + msg, t);

			// Send non-fatal report
			Crashlytics.logException(new NonFatalException(msg, t));
		}
	}

	/*
	 * Performs the operations of this task.
	 */
	protected abstract void onExecute();

	/*
	 * Called after onExecute(). Intended to be used for performing cleanup operations common in each execution path.
	 * Exceptions thrown here are only logged.
	 */
	protected abstract void onAfterExecute(TaskState state);

	/*
	 * Called before executing the task. Throwing an exception will abort this action.
	 */
	protected abstract void onBeforeExecute();

	/*
	 * Immediately executes the action in the current thread and returns the result obtained after execution
	 * finishes. Callbacks will not be forwarded to any listening classes.
	 */
	public T executeSync() {
		// Runs on the caller's thread, and no listener is called in SYNCHRONOUS mode. The returned
		// value is whatever setResult stored, even after a failure or cancellation. Check
		// isSucceeded() or getFailure().
		if (this.state != TaskState.NOT_EXECUTED)
			throw new IllegalStateException("Execution is only allowed once.");

		// Initialize
		this.state = TaskState.PENDING;
		this.executionMode = ExecutionMode.SYNCHRONOUS;

		// Execute
		new TaskRunner().call();

		// Return
		return this.getResult();
	}

	/*
	 * Marks this action as interrupted if it is still pending.
	 */
	public void interruptIfPending() {
		if (this.state == TaskState.PENDING)
			markInterrupted();
	}

	/*
	 * An action is interrupted when it is explicitly marked by calling markInterrupted(). Such an action has not been
	 * accomplished, so that its results are invalid.
	 */
	protected final void markInterrupted() {
		// A FAILED task keeps its state, so its failure is still forwarded.
		if (this.state == TaskState.FAILED || this.state == TaskState.INTERRUPTED)
			return;

		// Initialize
		DebugLog.logWarning(TAG, "Task [" + this.getTaskName() + "] was interrupted. "
				+ "Any results will be nullified and callbacks ignored.");
		this.state = TaskState.INTERRUPTED;
		// With listeners and result cleared, an interrupted task delivers nothing, not even a
		// failure.
		this.callback = null;
		this.resultListener = null;
		this.result = null;
	}

	// Properties

	public boolean isSucceeded() {
		return this.state == TaskState.SUCCEEDED;
	}

	public T getResult() {
		return this.result;
	}

	public Exception getFailure() {
		return this.failure;
	}

	public Exception getCancellation() {
		return cancellation;
	}

	protected String getTaskName() {
		return this.getClass().getSimpleName();
	}

	// Inner classes

	/*
	 * Runs the task's life-cycle and forwards its outcome.
	 */
	private class TaskRunner implements Callable<T> {
		@Override
		public T call() {
			DebugLog.logInfo(TAG, "Started task [" + getTaskName() + "].");

			try {
				// If this throws, the task fails and onExecute is skipped, but onAfterExecute
				// still runs.
				onBeforeExecute();
			} catch (Exception e) {
				failTask("Uncaught exception from onBeforeExecute()", e);
			}

			// Check if we need to exit now
			if (Thread.currentThread().isInterrupted())
				markInterrupted();

			// The thread's interrupt flag is only read, never cleared, so once set every later
			// check sees it.
			if (state == TaskState.PENDING) {
				// Start task
				try {
					onExecute();
				} catch (Exception e) {
					failTask("Uncaught exception from onExecute()", e);
				}

				// Check if we need to exit now
				if (Thread.currentThread().isInterrupted())
					markInterrupted();
			}

			// Clean up
			try {
				// A normal run is passed as PENDING here, because SUCCEEDED is only set
				// afterwards.
				onAfterExecute(state);
			} catch (Exception e) {
				DebugLog.logError(TAG, "Uncaught exception from onAfterExecute()", e);
			}

			// Check if we need to exit now
			if (Thread.currentThread().isInterrupted())
				markInterrupted();

			if (state != TaskState.INTERRUPTED) {
				// Set succeed if we are still in pending
				if (state == TaskState.PENDING) {
					state = TaskState.SUCCEEDED;
					DebugLog.logInfo(TAG, "Task [" + getTaskName() + "] finished.");
				}

				if (executionMode == ExecutionMode.ASYNCHRONOUS) {
					// Forward to listeners
					if (resultListener != null)
						switch (state) {
							case SUCCEEDED:
								// The result may be null if the task never called setResult.
								resultListener.onSuccess(getResult());
								break;

							case CANCELED:
								resultListener.onFailure(getCancellation());
								break;

							case FAILED:
								resultListener.onFailure(getFailure());
								break;

							default:
								break;
						}

					// Forward to callback
					if (callback != null)
						switch (state) {
							case SUCCEEDED:
								callback.onSuccess();
								break;

							case CANCELED:
								callback.onFailure(getCancellation());
								break;

							case FAILED:
								callback.onFailure(getFailure());
								break;

							default:
								break;
						}
				}
			}
			// The result is never returned here. It reaches callers through the listener or
			// getResult().
			return null;
		}
	}
}
