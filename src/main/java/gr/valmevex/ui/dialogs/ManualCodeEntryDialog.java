package gr.valmevex.ui.dialogs;

import android.content.Context;
import android.text.TextUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.rengwuxian.materialedittext.MaterialEditText;

import gr.valmevex.R;

/**
 * {@code ManualCodeEntryDialog} is responsible for enabling the user to enter
 * the check-in code manually.
 *
 */
public class ManualCodeEntryDialog extends BaseDialog {

	// Dialog Views
	private MaterialEditText codeField;
	// The Listener...
	private CodeEnteredListener listener;

	/**
	 * Constructs a new {@link ManualCodeEntryDialog}.
	 *
	 * @param context a valid {@link Context} instance
	 */
	public ManualCodeEntryDialog(Context context) {
		super(context);
	}

	/**
	 * Validates the entered code; if valid, dismisses the dialog and
	 * passes the code to the {@link CodeEnteredListener}.
	 */
	private void onConfirm() {
		// Only an empty field is rejected; any other text, whitespace included, is passed on
		// unchanged.
		String code = codeField.getText().toString();

		// The dialog stays open on an empty code so the user can retry.
		if (TextUtils.isEmpty(code)) {
			showToast(R.string.check_in_manual_entry_error_invalid_code);
		} else {
			dismiss();

			if (listener != null) {
				listener.onCodeEntered(code);
			}
		}
	}

	/**
	 * Dismisses the dialog.
	 */
	private void onCancel() {
		dismiss();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected MaterialDialog createDialog(Context context) {
		// The buttons call onConfirm and onCancel, which decide for themselves whether to dismiss.
		MaterialDialog dialog = new MaterialDialog.Builder(context).autoDismiss(false).cancelable(false)
				.customView(R.layout.dialog_code_manual_entry, false)
				.positiveText(R.string.check_in_manual_entry_positive)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						onConfirm();
					}
				}).negativeText(R.string.check_in_manual_entry_negative)
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						onCancel();
					}
				}).build();
		// Cache Views
		codeField = dialog.getCustomView().findViewById(R.id.fld_code);

		return dialog;
	}

	/**
	 * Sets the {@link CodeEnteredListener} of the current
	 * {@link ManualCodeEntryDialog}.
	 *
	 * @param listener the {@link CodeEnteredListener}
	 */
	public void setListener(CodeEnteredListener listener) {
		this.listener = listener;
	}

	/**
	 * {@code CodeEnteredListener} is a callback that passes the entered code
	 * to the listener once this {@link BaseDialog} has been dismissed.
	 *
	 * @see BaseDialog#show()
	 */
	public interface CodeEnteredListener {

		/**
		 * Sent when the user presses the positive Button with a non-empty code.
		 *
		 * @param code the entered code
		 */
		void onCodeEntered(String code);
	}
}
