/*
 * Lets a signed-in user change their password: Saripaar annotations on the three fields define the
 * form rules, the submit button runs the validator, and this activity is its listener. On failure
 * each offending field shows its collated message. On success the three values go to
 * AccountManager.changePassword while a progress dialog is shown. PasswordChangeCallback dismisses
 * that dialog and then either closes the screen or shows a toast, so showProgress and hideProgress
 * are paired for each request.
 */
package gr.valmevex.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.rengwuxian.materialedittext.MaterialEditText;

import gr.valmevex.AccountManager;
import gr.valmevex.ApiCallback;
import gr.valmevex.R;
import gr.valmevex.error.AuthException;
import gr.valmevex.ui.widgets.MaterialDateText;
import gr.valmevex.utils.ValidationHelper;

import java.util.List;

public class ChangePasswordActivity extends BaseActivity implements Validator.ValidationListener {
  private static final String logTag = ChangePasswordActivity.class.getSimpleName();

  @NotEmpty(messageResId = R.string.form_error_field_empty) private EditText oldPasswordField;
  @Password(messageResId = R.string.form_error_invalid_password, min = 6, scheme = Password.Scheme.ANY) private EditText newPasswordField;
  @ConfirmPassword(messageResId = R.string.form_error_invalid_password_match) private EditText confirmPasswordField;

  private Validator validator;
  private MaterialDialog progressDialog;

  /**
   * Runs before new errors are applied, so a field fixed since the last attempt loses its old
   * message.
   */
  private void clearErrors() {
    oldPasswordField.setError(null);
    newPasswordField.setError(null);
    confirmPasswordField.setError(null);
  }

  private void showProgress() {
    progressDialog = new MaterialDialog.Builder(this).content(R.string.please_wait).progress(true, 0).show();
  }

  private void hideProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_change_password);

    setToolbar(R.id.toolbar);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(R.string.change_password_title);

    oldPasswordField = findViewById(R.id.fld_password_old);
    newPasswordField = findViewById(R.id.fld_password_new);
    confirmPasswordField = findViewById(R.id.fld_password_new_confirm);

    findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The listener is set on each click, just before validate, so validation results come back
        // to this activity.
        validator.setValidationListener(ChangePasswordActivity.this);
        validator.validate();
      }
    });

    // Assigned after the click listener is installed, which works because no click can be handled
    // before onCreate returns.
    validator = ValidationHelper.createValidator(this);
  }

  @Override public void onValidationFailed(List<ValidationError> errors) {
    clearErrors();
    for (ValidationError error : errors) {
      // Only MaterialEditText and MaterialDateText views receive the message; a view of any other
      // type gets none.
      if (error.getView() instanceof MaterialEditText) {
        ((MaterialEditText)error.getView()).setError(error.getCollatedErrorMessage(this));
      }
      if (error.getView() instanceof MaterialDateText) {
        ((MaterialDateText)error.getView()).setError(error.getCollatedErrorMessage(this));
      }
    }
  }

  @Override public void onValidationSucceeded() {
    String oldPassword = oldPasswordField.getText().toString();
    String newPassword = newPasswordField.getText().toString();
    String newPasswordConfirm = confirmPasswordField.getText().toString();

    showProgress();
    // All three values are sent, including the confirmation already checked to match.
    AccountManager.getInstance().changePassword(oldPassword, newPassword, newPasswordConfirm,
        new PasswordChangeCallback());
  }

  private class PasswordChangeCallback implements ApiCallback {
    @Override public void onSuccess() {
      hideProgress();
      // The screen closes only after success; on failure it stays open so the user can retry.
      finish();
    }

    @Override public void onFailure(Exception exception) {
      hideProgress();
      // Auth failures arrive as the cause of the reported exception and carry their own localized
      // message; any other failure shows a generic internal error.
      if (exception.getCause() instanceof AuthException) {
        showToast(((AuthException)exception.getCause()).getMessage(ChangePasswordActivity.this));
      } else {
        showToast(R.string.error_internal);
      }
    }
  }
}
