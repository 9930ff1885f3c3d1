package gr.valmevex.ui.dialogs;

import android.content.Context;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import gr.valmevex.R;

/**
 * The dialog shown when the user has not enabled Bluetooth prior to performing
 * a check-in.
 *
 */
public class BluetoothDisabledDialog extends BaseDialog {

	// the listener
	private BluetoothListener listener;

	/**
	 * Constructs a new {@link BluetoothDisabledDialog}.
	 *
	 * @param context a valid {@link Context} instance
	 */
	public BluetoothDisabledDialog(Context context) {
		super(context);
	}

	/**
	 * Sent when the user presses the positive Button.
	 */
	private void onConfirm() {
		// Both handlers dismiss before notifying, so the listener never has to close the dialog
		// itself.
		dismiss();

		if (listener != null) {
			listener.onConfirm();
		}
	}

	/**
	 * Sent when the user presses the negative Button.
	 */
	private void onCancel() {
		dismiss();

		if (listener != null) {
			listener.onCancel();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected MaterialDialog createDialog(Context context) {
		// The positive button leads to onConfirm and the negative one to onCancel.
		return new MaterialDialog.Builder(context).autoDismiss(false).cancelable(false)
				.content(R.string.check_in_bluetooth_disabled_desc)
				.positiveText(R.string.check_in_bluetooth_disabled_positive)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						onConfirm();
					}
				}).negativeText(R.string.check_in_bluetooth_disabled_negative)
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						onCancel();
					}
				}).build();
	}

	/**
	 * Sets the {@link BluetoothListener} of the current
	 * {@link BluetoothDisabledDialog}.
	 *
	 * @param listener the {@link BluetoothListener}
	 */
	public void setListener(BluetoothListener listener) {
		this.listener = listener;
	}

	/**
	 * {@code BluetoothListener} is a callback that notifies the listener when this
	 * {@link BaseDialog} has been dismissed.
	 *
	 * @see BaseDialog#show()
	 */
	public interface BluetoothListener {

		/**
		 * Sent when the user presses the "Positive" Button.
		 */
		void onConfirm();

		/**
		 * Sent when the user presses the "Negative" Button.
		 */
		void onCancel();
	}
}
