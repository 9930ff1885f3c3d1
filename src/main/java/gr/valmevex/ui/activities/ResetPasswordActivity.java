/*
 * Requests a password reset for an entered email address. Tapping submit runs the validator; on
 * success a progress dialog is shown and AccountManager.resetPassword is called. Its callback
 * closes the dialog and shows a toast, and finishes the activity only on success.
 */
package gr.valmevex.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.rengwuxian.materialedittext.MaterialEditText;

import gr.valmevex.AccountManager;
import gr.valmevex.ApiCallback;
import gr.valmevex.R;
import gr.valmevex.utils.ValidationHelper;

import java.util.List;

public class ResetPasswordActivity extends BaseActivity implements Validator.ValidationListener {

    private static final String TAG = ResetPasswordActivity.class.getSimpleName();

    /**
     * Email format check; a failure is reported through onValidationFailed.
     */
    @Email(messageResId = R.string.form_error_invalid_email)
    private EditText emailField;
    private Button submitButton;
    private MaterialDialog progressDialog;
    private Validator validator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        setToolbar(R.id.toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.reset_password_title);

        emailField = findViewById(R.id.fld_email);
        submitButton = findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set on each tap; the validator is created later in onCreate but
                // exists before any tap can arrive.
                validator.setValidationListener(ResetPasswordActivity.this);
                validator.validate();
            }
        });

        validator = ValidationHelper.createValidator(this);
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        clearEmailError();
        for (ValidationError error : errors) {
            if (error.getView() instanceof MaterialEditText) {
                ((MaterialEditText) error.getView()).setError(error.getCollatedErrorMessage(this));
            }
        }
    }

    @Override
    public void onValidationSucceeded() {
        String email = emailField.getText().toString();

        // A second guard so that an empty address gets a toast instead of a request.
        if (TextUtils.isEmpty(email)) {
            showToast(R.string.reset_password_error_input);
        } else {
            showProgressDialog();
            AccountManager.getInstance().resetPassword(email, new ResetPasswordCallback());
        }
    }

    private void clearEmailError() {
        emailField.setError(null);
    }

    private void showProgressDialog() {
        // A new dialog is built on every call and stored for dismissProgressDialog.
        progressDialog = new MaterialDialog.Builder(this)
                .content(R.string.please_wait)
                .progress(true, 0)
                .show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private class ResetPasswordCallback implements ApiCallback {
        @Override
        public void onSuccess() {
            dismissProgressDialog();
            showToast(R.string.reset_password_success_request);
            // Finishing only on success leaves the form open after a failure, so the address can
            // be corrected and sent again.
            finish();
        }

        @Override
        public void onFailure(Exception ex) {
            dismissProgressDialog();
            showToast(R.string.reset_password_error_request);
        }
    }
}
