package gr.valmevex.ui.dialogs;

import android.content.Context;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import gr.valmevex.R;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * The dialog notifying of a successful check-in at a given spot, providing info
 * about the POI and how many points earned.
 *
 */
public class CheckInResultDialog extends BaseDialog {

	private static final String TAG = CheckInResultDialog.class.getSimpleName();

	// Dialog Views
	private Button submitButton;
	private TextView messageView;
	// Arguments...
	private String message;
	private int points;
	// The Listener...
	private DoneListener listener;

	/**
	 * Constructs a new {@link CheckInResultDialog}.
	 *
	 * @param activity valid {@link Context} instance
	 * @param message the check-in'ed Point of Interest
	 * @param points the points earned from the check-in
	 */
	public CheckInResultDialog(Context activity, String message, int points) {
		super(activity);

		// A null message shows as empty text and a negative point count shows as 0.
		this.message = message == null ? "" : message;
		this.points = Math.max(points, 0);
	}

	/**
	 * Helper method for constructing a {@link CalligraphyTypefaceSpan}.
	 *
	 * @param context a {@link Context} instance
	 * @param font the font to use
	 * @return a valid {@link CalligraphyTypefaceSpan}
	 */
	private CalligraphyTypefaceSpan createTypefaceSpan(Context context, String font) {
		return new CalligraphyTypefaceSpan(TypefaceUtils.load(context.getAssets(), font));
	}

	/**
	 * Dismisses the dialog and notifies the {@link DoneListener}.
	 */
	private void onSubmit() {
		// dismiss only posts the close, so the listener is notified before the dialog has actually
		// gone.
		dismiss();

		if (listener != null) {
			listener.onDone();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected MaterialDialog createDialog(Context context) {
		MaterialDialog dialog = new MaterialDialog.Builder(context)
				.autoDismiss(false)
				.cancelable(false)
				.customView(R.layout.dialog_check_in_result, false)
				.build();

		// Cache Views...
		messageView = dialog.getCustomView().findViewById(R.id.lbl_message);

		// Assemble message...
		com.binaryfork.spanny.Spanny builder = new com.binaryfork.spanny.Spanny("\nΣυγχαρητήρια!!\n", new RelativeSizeSpan(1.4F), createTypefaceSpan(context, "fonts/Roboto-Bold.ttf"));
		// The message reads as a header line, then the points in the primary colour, then the spot
		// name, each set in bold.
		builder.append("Κέρδισες ");
		builder.append(points + " points\n", new ForegroundColorSpan(context.getResources().getColor(R.color.primary)), createTypefaceSpan(context, "fonts/Roboto-Bold.ttf"));
		builder.append("στο\n");
		builder.append(message, createTypefaceSpan(context, "fonts/Roboto-Bold.ttf"));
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
	 * {@link CheckInResultDialog}.
	 *
	 * @param listener the {@link DoneListener}
	 */
	public void setListener(DoneListener listener) {
		this.listener = listener;
	}

	/**
	 * {@code DoneListener} is a callback that notifies the listener when this
	 * {@link BaseDialog} has been dismissed.
	 *
	 * @see BaseDialog#show()
	 */
	public interface DoneListener {

		/**
		 * Sent when the user presses the submit Button.
		 */
		void onDone();
	}
}
