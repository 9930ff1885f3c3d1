package gr.valmevex.ui.dialogs;

import android.content.Context;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import gr.valmevex.R;

public class RegistrationCompleteDialog extends BaseDialog {

	// the listener
	private CompleteListener listener;

	public RegistrationCompleteDialog(Context context) {
		super(context);
	}

	/**
	 * The dialog is dismissed before the listener hears of it, and the listener cannot decline.
	 */
	private void onConfirm() {
		dismiss();

		if (listener != null) {
			listener.onConfirm();
		}
	}

	@Override
	protected MaterialDialog createDialog(Context context) {
		// A title, a message and a single positive button, with no way to cancel.
		return new MaterialDialog.Builder(context).autoDismiss(false).cancelable(false)
				.title(R.string.registration_complete_title)
				.content(R.string.registration_complete_desc)
				.positiveText(R.string.registration_complete_positive)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						onConfirm();
					}
				}).build();
	}

	/**
	 * Sets the {@link CompleteListener} of the current
	 * {@link RegistrationCompleteDialog}.
	 *
	 * @param listener the {@link CompleteListener}
	 */
	public void setListener(CompleteListener listener) {
		this.listener = listener;
	}

	/**
	 * {@link CompleteListener} is a callback that notifies the listener when this
	 * {@link RegistrationCompleteDialog} has been dismissed.
	 */
	public interface CompleteListener {

		void onConfirm();
	}
}
