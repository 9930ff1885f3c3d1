/*
 * Asks the user to confirm redeeming a product, building its text from the product's points and
 * name, and passes the button choice to a ConfirmListener without closing itself.
 */
package gr.valmevex.ui.dialogs;

import android.content.Context;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import gr.valmevex.R;
import gr.valmevex.model.RedeemProduct;

public class ConfirmRedeemDialog extends BaseDialog {

	private static final String TAG = ConfirmRedeemDialog.class.getSimpleName();

	// Arguments...
	private RedeemProduct offer;
	// The Listener...
	private ConfirmListener listener;

	/**
	 * The offer is stored without a null check but is first read in createDialog, so a null offer
	 * fails only once show() runs on the main looper.
	 */
	public ConfirmRedeemDialog(Context context, RedeemProduct offer) {
		super(context);

		this.offer = offer;
	}

	/**
	 * Unlike the check-in dialogs, neither handler calls dismiss(); with autoDismiss(false) and
	 * cancelable(false) the dialog stays open until the listener's owner calls dismiss().
	 */
	private void onConfirm() {
		if (listener != null) {
			listener.onConfirm();
		}
	}

	private void onCancel() {
		if (listener != null) {
			listener.onCancel();
		}
	}

	@Override
	protected MaterialDialog createDialog(Context context) {
		// The string resource receives the points as its first argument and the product name as
		// its second.
		return new MaterialDialog.Builder(context).autoDismiss(false).cancelable(false)
				.content(context.getString(R.string.spot_details_confirm_redeem_desc, offer.getPoints(), offer.getName()))
				.positiveText(R.string.spot_details_confirm_redeem_positive)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						onConfirm();
					}
				}).negativeText(R.string.spot_details_confirm_redeem_negative)
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						onCancel();
					}
				}).build();
	}

	/**
	 * Sets the {@link ConfirmListener} of the current
	 * {@link ConfirmRedeemDialog}.
	 *
	 * @param listener the {@link ConfirmListener}
	 */
	public void setListener(ConfirmListener listener) {
		this.listener = listener;
	}

	public interface ConfirmListener {

		void onConfirm();

		void onCancel();
	}
}
