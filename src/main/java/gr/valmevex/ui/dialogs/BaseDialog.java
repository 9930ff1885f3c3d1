package gr.valmevex.ui.dialogs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import gr.valmevex.utils.DebugLog;

/**
 * The base class of the application's dialogs.
 *
 */
public abstract class BaseDialog {

	private static final String TAG = BaseDialog.class.getSimpleName();
	/**
	 * One handler bound to the main looper, so show and dismiss may be called from any thread and
	 * always run on the UI thread.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The {@link MaterialDialog} handled by
	 * this wrapper.
	 */
	private MaterialDialog dialog;
	/**
	 * The {@link Context} used to
	 * construct the {@link MaterialDialog}.
	 */
	private Context context;
	/**
	 * The {@link DismissListener} for the
	 * {@link MaterialDialog} handled by
	 * this wrapper.
	 */
	private DismissListener listener;

	/**
	 * Constructs a new {@link BaseDialog}.
	 *
	 * @param context the {@link Context}
	 */
	public BaseDialog(Context context) {
		// The context is kept for the dialog's whole life and passed to createDialog on every
		// show.
		if (context == null)
			throw new NullPointerException("Argument [context] cannot be NULL.");

		this.context = context;
	}

	/**
	 * Sole abstract method of the {@link BaseDialog} class, called when needed
	 * to generate a {@link MaterialDialog} instance.
	 *
	 * @param context the {@link Context}
	 * @return a valid {@link MaterialDialog}
	 */
	protected abstract MaterialDialog createDialog(Context context);

	/**
	 * Schedules the newly-constructed (via a call to
	 * {@link BaseDialog#createDialog(android.content.Context)}) {@link MaterialDialog} to
	 * appear on screen, i.e. attach it to the app's {@link android.view.Window}.
	 */
	public final void show() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The dialog is built lazily and reused on later shows until dismiss clears it.
				if (dialog == null)
					dialog = createDialog(context);
				if (dialog != null)
					dialog.show();
				else
					throw new IllegalStateException("Make sure that createDialog() returns a valid MaterialDialog.");
			}
		});
	}

	/**
	 * Sets the {@link DismissListener} of the current
	 * {@link BaseDialog}.
	 *
	 * @param listener the {@link DismissListener}
	 */
	public void setDismissListener(DismissListener listener) {
		this.listener = listener;
	}

	/**
	 * A convenience method for displaying messages to the user.
	 *
	 * @param message the message to display (res-id)
	 */
	protected final void showToast(int message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Schedules to {@code android.app.Dialog#dismiss()} current
	 * {@link MaterialDialog}.
	 */
	public final void dismiss() {
		// Posted after any pending show, so a show followed at once by dismiss still closes the
		// dialog.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (dialog != null && dialog.isShowing()) {
						// The listener runs only when a dialog is actually showing, before it
						// closes.
						if (listener != null) {
							listener.onDismiss();
						}

						dialog.dismiss();
					}
				} catch (Exception cause) {
					DebugLog.logError(TAG, "Could not gracefully close dialog.", cause);
				} finally {
					// Always cleared, even after a failure, so the next show builds a fresh
					// dialog.
					dialog = null;
				}
			}
		});
	}

	/**
	 * {@code DismissListener} is a callback that notifies of the dismissal
	 * of the {@link MaterialDialog} handled by this {@link BaseDialog}.
	 */
	public interface DismissListener {

		/**
		 * Sent when the shown {@link MaterialDialog} is dismissed through
		 * {@link BaseDialog#dismiss()}, right before the
		 * {@link android.app.Dialog#dismiss()} is being called.
		 */
		void onDismiss();
	}
}
