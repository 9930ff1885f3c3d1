/*
 * Runs the SMS code check for a mobile number. The number comes from the starting intent or from
 * saved state, and gets a +30 prefix when it lacks one. onResume calls refreshStatus, which asks
 * AccountManager to send the SMS while sendStatus is PENDING. SendCallback then moves the status
 * to SUCCESS or FAILURE and refreshes the label and the progress dialog. The typed code goes to
 * verifySmsCode, and on success VerifyCallback reports RESULT_OK and closes the screen. The resend
 * label only puts the status back to PENDING, so the same refresh path sends again.
 */
package gr.valmevex.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import gr.valmevex.AccountManager;
import gr.valmevex.ApiCallback;
import gr.valmevex.R;
import gr.valmevex.error.AuthException;
import gr.valmevex.utils.DebugLog;

public class SmsVerificationActivity extends BaseActivity {
    private static final String TAG = SmsVerificationActivity.class.getSimpleName();
    private String mobile;
    private MaterialDialog progressDialog;
    /**
     * PENDING means a send is due or in flight, and SUCCESS and FAILURE are the outcomes
     * SendCallback reports. The value is saved as a Serializable so a recreated screen resumes at
     * the same step.
     */
    private enum SendStatus {PENDING, SUCCESS, FAILURE}
    private SendStatus sendStatus;
    /**
     * True while this screen's send request is out, so a resume does not send another.
     */
    private boolean sending;
    private TextView descriptionLabel;
    private EditText codeField;
    private Button submitButton;
    private TextView resendLabel;

    /**
     * Goes through runOnUiThread so the callbacks can update the label from whatever thread they
     * run on; on the UI thread it runs at once.
     */
    private void showDescription(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                descriptionLabel.setText(getString(resId));
            }
        });
    }

    private void showFormattedDescription(final int resId, final Object... args) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                descriptionLabel.setText(getString(resId, args));
            }
        });
    }

    private void refreshStatus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // sendStatus must not be null here, because a switch on a null enum throws
                // NullPointerException; onCreate sets it on both of its paths.
                switch (sendStatus) {
                    case PENDING:
                        resendLabel.setEnabled(false);
                        showDescription(R.string.sms_verification_desc_pending);
                        // A refresh in PENDING issues a request unless this screen has one out.
                        // A screen restored in that state sends the SMS again.
                        if (!sending) {
                            sending = true;
                            sendVerificationSms();
                        }
                        showProgress();
                        break;
                    case SUCCESS:
                        resendLabel.setEnabled(true);
                        showDescription(R.string.sms_verification_desc_success);
                        hideProgress();
                        break;
                    case FAILURE:
                        resendLabel.setEnabled(true);
                        // The failure text is formatted with the number after prefixing, so it
                        // always shows the +30 form.
                        showFormattedDescription(R.string.sms_verification_desc_failure, mobile);
                        hideProgress();
                        break;
                }
            }
        });
    }

    private void sendVerificationSms() {
        AccountManager.getInstance().sendSmsCode(mobile, new SendCallback());
    }

    private void submitCode() {
        String code = codeField.getText().toString();

        // An empty field only shows a toast; no request is made and no progress dialog appears.
        if (TextUtils.isEmpty(code)) {
            showToast(R.string.sms_verification_error_input);
        } else {
            showProgress();
            AccountManager.getInstance().verifySmsCode(mobile, code, new VerifyCallback());
        }
    }

    private void resendSms() {
        sendStatus = SendStatus.PENDING;
        refreshStatus();
    }

    /**
     * Builds the please-wait dialog with an indeterminate progress bar and keeps it in
     * progressDialog, so hideProgress can dismiss it from the callbacks or from onPause.
     */
    private void showProgress() {
        progressDialog = new MaterialDialog.Builder(this)
            .cancelable(false)
            .content(R.string.please_wait)
            .progress(true, 0)
            .show();
    }

    private void hideProgress() {
        // progressDialog stays null until the first showProgress, for example when onPause runs
        // before anything was sent.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_verification);
        setToolbar(R.id.toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.sms_verification_title);

        // On recreation the saved number already carries the prefix, and the +30 check below
        // leaves it unchanged.
        if (savedInstanceState != null) {
            mobile = savedInstanceState.getString("EXTRAS_MOBILE");
            sendStatus = getBundleExtra(savedInstanceState, "EXTRAS_SMS_SEND_STATUS", SendStatus.class);
        } else {
            mobile = getIntent() != null ? getIntent().getStringExtra("EXTRAS_MOBILE") : null;
            sendStatus = SendStatus.PENDING;
        }

        // Calling finish() inside onCreate makes Android skip onResume, so the early return keeps
        // refreshStatus away from view fields that were never bound.
        if (TextUtils.isEmpty(mobile)) {
            showToast(R.string.sms_verification_error_no_mobile);
            finish();
            return;
        }

        // Prefix the number with the Greek country code when it is missing.
        mobile = !mobile.trim().startsWith("+30") ? "+30" + mobile.trim() : mobile.trim();
        descriptionLabel = findViewById(R.id.lbl_desc);
        codeField = findViewById(R.id.fld_code);
        submitButton = findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });

        resendLabel = findViewById(R.id.lbl_resend_sms);
        resendLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendSms();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from outliving the paused window; if the status is
        // still PENDING, onResume shows it again.
        hideProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshStatus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Storing sendStatus lets onResume after recreation show the SUCCESS or FAILURE text
        // instead of starting over.
        outState.putString("EXTRAS_MOBILE", mobile);
        outState.putSerializable("EXTRAS_SMS_SEND_STATUS", sendStatus);
        super.onSaveInstanceState(outState);
    }

    /**
     * Both outcomes set the status before refreshStatus, which then re-enables the resend label
     * and hides the progress dialog.
     */
    private class SendCallback implements ApiCallback {
        @Override
        public void onSuccess() {
            sending = false;
            sendStatus = SendStatus.SUCCESS;
            refreshStatus();
        }

        @Override
        public void onFailure(Exception error) {
            DebugLog.logError(TAG, "Could not send verification SMS.", error);
            sending = false;
            sendStatus = SendStatus.FAILURE;
            refreshStatus();
        }
    }

    private class VerifyCallback implements ApiCallback {
        @Override
        public void onSuccess() {
            hideProgress();
            Intent data = new Intent();

            // When this activity is embedded in a parent, the result must be set on the parent for
            // the caller to receive it.
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, data);
            } else {
                getParent().setResult(Activity.RESULT_OK, data);
            }

            finish();
        }

        @Override
        public void onFailure(Exception error) {
            hideProgress();

            // Only an AuthException wrapped as the cause yields its own message; any other error,
            // including one with no cause, shows the generic internal error.
            if (error.getCause() instanceof AuthException) {
                showToast(((AuthException) error.getCause()).getMessage(SmsVerificationActivity.this));
            } else {
                showToast(R.string.error_internal);
            }
        }
    }
}
