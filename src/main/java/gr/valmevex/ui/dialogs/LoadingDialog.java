/*
 * Shows a non-cancelable, indeterminate progress dialog with a please-wait message; having no
 * buttons, it closes only through dismiss().
 */
package gr.valmevex.ui.dialogs;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

import gr.valmevex.R;

public class LoadingDialog extends BaseDialog {

	public LoadingDialog(Context context) {
		super(context);
	}

	@Override
	protected MaterialDialog createDialog(Context context) {
		return new MaterialDialog.Builder(context).cancelable(false).content(R.string.please_wait).progress(true, 0)
				.build();
	}
}
