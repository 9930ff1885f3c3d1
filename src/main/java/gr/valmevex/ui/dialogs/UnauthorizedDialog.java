package gr.valmevex.ui.dialogs;

import android.content.Context;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import gr.valmevex.R;

public class UnauthorizedDialog extends BaseDialog {

	// the listener
	private UnauthorizedListener listener;

	/**
	 * Constructs a new {@link UnauthorizedDialog}.
	 *
	 * @param context a valid {@link Context} instance
	 */
	public UnauthorizedDialog(Context context) {
		super(context);
	}

	/**
	 * Sent when the user presses the positive Button.
	 */
	private void onConfirm() {
		// The close is queued before the listener runs, so the listener need not dismiss.
		dismiss();

		if (listener != null) {
			listener.onConfirm();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected MaterialDialog createDialog(Context context) {
		// A single positive button, so onConfirm is the only way out of this dialog.
		return new MaterialDialog.Builder(context).autoDismiss(false).cancelable(false)
				.title(R.string.main_user_unauthorized_title)
				.content(R.string.main_user_unauthorized_desc)
				.positiveText(R.string.main_user_unauthorized_positive)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						onConfirm();
					}
				}).build();
	}

	/**
	 * Sets the {@link UnauthorizedListener} of the current
	 * {@link UnauthorizedDialog}.
	 *
	 * @param listener the {@link UnauthorizedListener}
	 */
	public void setListener(UnauthorizedListener listener) {
		this.listener = listener;
	}

	/**
	 * {@code UnauthorizedListener} is a callback that notifies the listener when this
	 * {@link BaseDialog} has been dismissed.
	 *
	 * @see BaseDialog#show()
	 */
	public interface UnauthorizedListener {

		/**
		 * Sent when the user presses the positive Button.
		 */
		void onConfirm();
	}
}
