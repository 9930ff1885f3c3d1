/*
 * Builds the dialog shown after a redemption: a styled message holding the current time, the
 * product name and the spot name, plus a submit button that reports to a DoneListener. The message
 * is assembled once, in createDialog, when show() first runs on the main looper.
 */
package gr.valmevex.ui.dialogs;

import android.content.Context;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import gr.valmevex.R;
import gr.valmevex.model.PlaceRecord;
import gr.valmevex.model.RedeemProduct;
import gr.valmevex.utils.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class RedeemResultDialog extends BaseDialog {

	private static final String TAG = RedeemResultDialog.class.getSimpleName();

	// Dialog Views
	private Button submitButton;
	private TextView messageView;
	// Arguments...
	private PlaceRecord spot;
	private RedeemProduct product;
	// The Listener...
	private DoneListener listener;

	public RedeemResultDialog(Context context, PlaceRecord spot, RedeemProduct product) {
		super(context);

		this.spot = spot;
		this.product = product;
	}

	/**
	 * Formats with the pattern HH:mm, dd-MM-yy in Locale.US so the output does not vary with the
	 * device locale; any failure, such as a null date, is logged and the result falls back to "-".
	 */
	private String formatDate(Calendar date) {
		String formattedDate = "-";

		try {
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm, dd-MM-yy", Locale.US);
			formattedDate = formatter.format(date.getTime());
		} catch (Exception cause) {
			DebugLog.logError(TAG, "Could not format Redeem message date.", cause);
		}

		return formattedDate;
	}

	private CalligraphyTypefaceSpan createTypefaceSpan(Context context, String font) {
		return new CalligraphyTypefaceSpan(TypefaceUtils.load(context.getAssets(), font));
	}

	/**
	 * Only notifies the listener and does not call dismiss(), so closing the dialog is left to the
	 * listener or to the user cancelling it.
	 */
	private void onSubmit() {
		if (listener != null) {
			listener.onDone();
		}
	}

	@Override
	protected MaterialDialog createDialog(Context context) {
		// Unlike the other dialogs here it is cancelable, so the user can close it directly; that
		// path skips BaseDialog.dismiss(), leaving the cached dialog set, so a later show()
		// displays the same message and timestamp again.
		MaterialDialog dialog = new MaterialDialog.Builder(context)
				.autoDismiss(true)
				.cancelable(true)
				.customView(R.layout.dialog_redeem_result, false)
				.build();

		// Cache Views...
		messageView = dialog.getCustomView().findViewById(R.id.lbl_message);

		// Assemble message...
		com.binaryfork.spanny.Spanny builder = new com.binaryfork.spanny.Spanny(formatDate(Calendar.getInstance()));
		// The heading follows the time line and is enlarged 1.4 times and set in bold.
		builder.append("\nΣυγχαρητήρια!!\n", new RelativeSizeSpan(1.4F), createTypefaceSpan(context, "fonts/Roboto-Bold.ttf"));
		builder.append("Κέρδισες\n");
		// product and spot are read here, so either being null fails when the dialog is built.
		builder.append(product.getName(), new ForegroundColorSpan(context.getResources().getColor(R.color.primary)), createTypefaceSpan(context, "fonts/Roboto-Bold.ttf"));
		builder.append(" στο\n");
		builder.append(spot.getName(), createTypefaceSpan(context, "fonts/Roboto-Bold.ttf"));
		// Display message...
		messageView.setText(builder);

		// Submit Button...
		submitButton = dialog.getCustomView().findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSubmit();
			}
		});

		return dialog;
	}

	/**
	 * Sets the {@link DoneListener} of the current
	 * {@link RedeemResultDialog}.
	 *
	 * @param listener the {@link DoneListener}
	 */
	public void setListener(DoneListener listener) {
		this.listener = listener;
	}

	public interface DoneListener {

		void onDone();
	}
}
