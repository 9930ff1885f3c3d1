/*
 * Asks the user about disabled Location services with two buttons, closes itself on either press
 * and reports the choice to an optional LocationListener.
 */
package gr.valmevex.ui.dialogs;

import android.content.Context;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import gr.valmevex.R;

/**
 * The dialog shown when the user has not enabled Location services prior to
 * performing a check-in.
 *
 */
public class LocationDisabledDialog extends BaseDialog {

	private LocationListener listener;

	public LocationDisabledDialog(Context context) {
		super(context);
	}

	/**
	 * dismiss() only posts work to the main looper, so when a press arrives on the main thread the
	 * listener runs before the dialog is actually closed and its cached instance cleared.
	 */
	private void onConfirm() {
		dismiss();

		if (listener != null) {
			listener.onConfirm();
		}
	}

	private void onCancel() {
		dismiss();

		if (listener != null) {
			listener.onCancel();
		}
	}

	@Override
	protected MaterialDialog createDialog(Context context) {
		// autoDismiss(false) keeps the library from closing the dialog on a press, so closing
		// always goes through BaseDialog.dismiss(), which clears the cached dialog so the next
		// show() builds a fresh one.
		return new MaterialDialog.Builder(context).autoDismiss(false).cancelable(false)
				.content(R.string.check_in_location_disabled_desc)
				.positiveText(R.string.check_in_location_disabled_positive)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						onConfirm();
					}
				}).negativeText(R.string.check_in_location_disabled_negative)
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						onCancel();
					}
				}).build();
	}

	/**
	 * Sets the {@link LocationDisabledDialog.LocationListener} of the
	 * current {@link LocationDisabledDialog}.
	 *
	 * @param listener the {@link LocationDisabledDialog.LocationListener}
	 */
	public void setListener(LocationListener listener) {
		this.listener = listener;
	}

	public interface LocationListener {

		void onConfirm();

		void onCancel();
	}
}
