/*
 * Collects email, password, name, birth date, gender and region to create an account. A
 * ProfileDraft taken from the intent extras, or a blank one, pre-fills the name, email and birth
 * date. After successful validation the widget values are copied into the draft, which goes to
 * AccountManager together with the password, kept outside the draft. The request callback replaces
 * the loading dialog with a completion dialog whose confirm button finishes the activity, or it
 * shows an error toast; pausing dismisses both dialogs.
 */
package gr.valmevex.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Pattern;
import com.rengwuxian.materialedittext.MaterialEditText;

import gr.valmevex.AccountManager;
import gr.valmevex.ApiCallback;
import gr.valmevex.R;
import gr.valmevex.error.AuthException;
import gr.valmevex.model.Gender;
import gr.valmevex.model.ProfileDraft;
import gr.valmevex.ui.dialogs.LoadingDialog;
import gr.valmevex.ui.dialogs.RegistrationCompleteDialog;
import gr.valmevex.ui.widgets.GenderSpinner;
import gr.valmevex.ui.widgets.MaterialDateText;
import gr.valmevex.ui.widgets.RegionSpinner;
import gr.valmevex.utils.Navigator;
import gr.valmevex.utils.ValidationHelper;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

public class RegistrationActivity extends BaseActivity implements Validator.ValidationListener {

    private static final String TAG = RegistrationActivity.class.getSimpleName();

    private static final String EXTRAS_REGISTRATION_FORM = "EXTRAS_REGISTRATION_FORM";

    @Pattern(regex = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+", messageResId = R.string.form_error_invalid_email)
    private MaterialEditText emailField;

    /**
     * Scheme ANY places no requirement on which kinds of characters the password contains.
     */
    @Password(scheme = Password.Scheme.ANY, messageResId = R.string.form_error_invalid_password)
    private MaterialEditText passwordField;

    /**
     * Must match passwordField, the field the validator treats as the password.
     */
    @ConfirmPassword(messageResId = R.string.form_error_invalid_password_match)
    private MaterialEditText passwordRepeatField;

    @NotEmpty(messageResId = R.string.form_error_field_empty)
    private MaterialEditText nameField;

    private MaterialDateText dateOfBirthField;
    private GenderSpinner genderSpinner;
    private RegionSpinner regionSpinner;

    private Button nextButton;
    private LoadingDialog progressDialog;
    private RegistrationCompleteDialog signupDialog;
    private FinishOnDismissListener finishListener;

    private ProfileDraft registrationForm;
    private Validator validator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        setToolbar(R.id.toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.registration_title);

        // Only the intent extras are read; a missing intent, missing extras or a missing key all
        // leave a blank draft.
        Bundle arguments = getIntent() != null ? getIntent().getExtras() : null;
        if (arguments != null) {
            Serializable serializable = arguments.getSerializable(EXTRAS_REGISTRATION_FORM);
            if (serializable != null) {
                registrationForm = (ProfileDraft) serializable;
            }
        }
        if (registrationForm == null) {
            registrationForm = new ProfileDraft();
        }

        emailField = findViewById(R.id.fld_email);
        passwordField = findViewById(R.id.fld_password);
        passwordRepeatField = findViewById(R.id.fld_password_repeat);
        nameField = findViewById(R.id.fld_name);
        dateOfBirthField = findViewById(R.id.fld_date_of_birth);
        genderSpinner = findViewById(R.id.spinner_gender);
        regionSpinner = findViewById(R.id.spinner_city);

        nextButton = findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateForm();
            }
        });

        nameField.setText(registrationForm.getName());
        emailField.setText(registrationForm.getEmail());
        dateOfBirthField.setDate(registrationForm.getBirthdate());
        // Passes the current time as the upper limit, so a future birth date cannot be chosen.
        dateOfBirthField.setMaxDate(Calendar.getInstance());
        findViewById(R.id.lbl_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String termsTitle = getString(R.string.registration_terms_title);
                String termsUrl = "https://service.example/tos.html";
                // Opens the terms page through Navigator, titled with the localized terms string.
                Navigator.openUrl(RegistrationActivity.this, termsTitle, termsUrl);
            }
        });
        validator = ValidationHelper.createValidator(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissSignupDialog();
        hideProgress();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Clears the errors on all five fields first, so each run shows only the errors it found.
        clearErrors();
        for (ValidationError error : errors) {
            if (error.getView() instanceof MaterialEditText) {
                ((MaterialEditText) error.getView()).setError(error.getCollatedErrorMessage(this));
            }
            if (error.getView() instanceof MaterialDateText) {
                ((MaterialDateText) error.getView()).setError(error.getCollatedErrorMessage(this));
            }
        }
    }

    @Override
    public void onValidationSucceeded() {
        // Get form data
        String name = nameField.getText().toString();
        // The password is read here but never stored in the draft; register receives it as a
        // separate argument.
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        Calendar dateOfBirth = dateOfBirthField.getDate();
        Gender gender = genderSpinner.getSelected();
        String city = regionSpinner.getSelected();

        // Fill registration form
        registrationForm.setEmail(email);
        registrationForm.setName(name);
        registrationForm.setBirthdate(dateOfBirth);
        registrationForm.setGender(gender);
        registrationForm.setCity(city);

        AccountManager.getInstance().register(registrationForm, password, new RegistrationCallback());
        showProgress();
    }

    private void validateForm() {
        validator.setValidationListener(this);
        validator.validate();
    }

    private void clearErrors() {
        nameField.setError(null);
        emailField.setError(null);
        passwordField.setError(null);
        passwordRepeatField.setError(null);
        dateOfBirthField.setError(null);
    }

    private void showSignupDialog() {
        // The dialog and its listener are built once and reused until dismissSignupDialog clears
        // them.
        if (signupDialog == null) {
            finishListener = new FinishOnDismissListener();
            signupDialog = new RegistrationCompleteDialog(this);
            signupDialog.setListener(finishListener);
        }
        signupDialog.show();
    }

    private void dismissSignupDialog() {
        if (signupDialog != null) {
            // The listener is detached before dismissing, so the discarded dialog keeps no route
            // to finishing this activity.
            finishListener = null;
            signupDialog.setListener(null);
            signupDialog.dismiss();
            signupDialog = null;
        }
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.show();
    }

    private void hideProgress() {
        // Nulling the field makes showProgress build a new dialog next time.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Confirming the completion dialog finishes registration and returns to the previous screen.
     */
    private class FinishOnDismissListener implements RegistrationCompleteDialog.CompleteListener {
        @Override
        public void onConfirm() {
            finish();
        }
    }

    private class RegistrationCallback implements ApiCallback {

        @Override
        public void onSuccess() {
            hideProgress();
            showSignupDialog();
        }

        @Override
        public void onFailure(Exception ex) {
            hideProgress();
            // Only an AuthException found as the cause provides a message for the user; any other
            // failure shows the generic internal error.
            if (ex.getCause() instanceof AuthException) {
                showToast(((AuthException) ex.getCause()).getMessage(RegistrationActivity.this));
            } else {
                showToast(R.string.error_internal);
            }
        }
    }
}
