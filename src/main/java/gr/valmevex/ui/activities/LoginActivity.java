/*
 * Signs the user in with a mobile number, with an e-mail address plus password, or through the
 * Facebook SDK. The username field is watched while the user types: updateLoginState enables the
 * login button and shows the password field only for an e-mail, and attemptLogin repeats the same
 * classification on submit. E-mail and Facebook sign-ins go through AccountManager with
 * LoginCallback. A mobile number is first checked with CheckUserCallback and then handed to the
 * SMS verification screen, whose outcome returns through onActivityResult with request code 1.
 * Both success paths open the intro on a first login or the main screen otherwise, then finish.
 */
package gr.valmevex.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import gr.valmevex.AccountManager;
import gr.valmevex.ApiCallback;
import gr.valmevex.Callback;
import gr.valmevex.R;
import gr.valmevex.error.AuthException;
import gr.valmevex.utils.DebugLog;
import gr.valmevex.utils.Navigator;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity {
  private static final String logTag = LoginActivity.class.getSimpleName();

  /**
   * Read permissions requested by the Facebook login button: the public profile plus e-mail
   * access.
   */
  private static final List<String> facebookPermissions = Arrays.asList("public_profile", "email");
  /**
   * Matches exactly ten digits starting with 69, e.g. "6912345678"; "691234567" (nine digits) or
   * "+306912345678" do not match.
   */
  private static final Pattern mobilePattern = Pattern.compile("^69[0-9]{8}$");
  private static final Pattern emailPattern = Patterns.EMAIL_ADDRESS;

  private EditText usernameField;
  private EditText passwordField;
  private Button loginButton;
  private LoginButton facebookLoginButton;
  private Button fakeFacebookButton;
  private TextView registerLabel;
  private TextView forgotPasswordLabel;

  private MaterialDialog progressDialog;
  private CallbackManager facebookCallbackManager;
  private boolean shouldFinish = false;

  private void attemptLogin() {
    // Trimmed so that stray spaces around the number or address do not stop either pattern from
    // matching.
    String username = usernameField.getText().toString().trim();

    // Mobile numbers are verified by SMS; e-mail addresses need a password.
    if (isMobileNumber(username)) {
      showProgress();
      // The number is kept in the callback so the SMS screen can be opened with it once the
      // account is confirmed.
      AccountManager.getInstance().checkAccountExists(username, new CheckUserCallback(username));
    } else if (isEmailAddress(username)) {
      // Sent as typed: spaces belong to the password.
      String password = passwordField.getText().toString();

      // Only emptiness is checked here.
      if (TextUtils.isEmpty(password)) {
        showToast(R.string.login_error_invalid_password);
        return;
      }

      showProgress();
      AccountManager.getInstance().loginWithEmail(username, password, new LoginCallback());
    } else {
      // updateLoginState normally keeps the button disabled for such input, so this branch is a
      // fallback.
      showToast(R.string.login_error_invalid_email_or_mobile);
    }
  }

  private boolean isMobileNumber(String input) {
    return mobilePattern.matcher(input).matches();
  }

  private void openRegister() {
    Navigator.openRegistrationBlank(this);
  }

  private boolean isEmailAddress(String input) {
    return emailPattern.matcher(input).matches();
  }

  private void openForgotPassword() {
    Navigator.openResetPassword(this);
  }

  private void updateLoginState() {
    String username = usernameField.getText().toString().trim();

    // Checks run in the same order as in attemptLogin, so the button state and the submit path
    // classify text the same way.
    if (isMobileNumber(username)) {
      loginButton.setEnabled(true);
      // INVISIBLE rather than GONE keeps the field's space, so the layout does not shift as the
      // input switches between number and e-mail.
      passwordField.setVisibility(View.INVISIBLE);
    } else if (isEmailAddress(username)) {
      loginButton.setEnabled(true);
      passwordField.setVisibility(View.VISIBLE);
    } else {
      loginButton.setEnabled(false);
      passwordField.setVisibility(View.INVISIBLE);
    }
  }

  private void showProgress() {
    // Not cancelable, so the user cannot dismiss it and start a second request while one is
    // running.
    progressDialog = new MaterialDialog.Builder(this).cancelable(false).content(R.string.please_wait).progress(true, 0).show();
  }

  private void hideProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The Facebook SDK delivers its login result through this manager, so every result is
    // forwarded before the local request code is checked.
    facebookCallbackManager.onActivityResult(requestCode, resultCode, data);

    // Result of the SMS verification screen
    if (requestCode == 1) {
      // Success is judged by AccountManager's login state rather than resultCode, so leaving the
      // SMS screen without signing in ends in the error toast.
      if (AccountManager.getInstance().isLoggedIn()) {
        if (AccountManager.getInstance().isFirstTimeLogin()) {
          AccountManager.getInstance().recordFirstTimeLogin();
          // The first-login flag is recorded before the intro opens, so the intro appears only on
          // that first login.
          Navigator.openIntro(this, true);
        } else {
          Navigator.openMain(this);
        }
        finish();
      } else {
        showToast(R.string.login_error_sms);
      }
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Initializes the SDK before inflating the layout that holds the Facebook LoginButton.
    FacebookSdk.sdkInitialize(getApplicationContext());
    setContentView(R.layout.activity_login);

    usernameField = findViewById(R.id.fld_username);
    usernameField.addTextChangedListener(new InputTextWatcher());

    passwordField = findViewById(R.id.fld_password);

    loginButton = findViewById(R.id.btn_login);
    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        attemptLogin();
      }
    });

    facebookCallbackManager = CallbackManager.Factory.create();

    facebookLoginButton = findViewById(R.id.btn_facebook_login);
    facebookLoginButton.setReadPermissions(facebookPermissions);
    facebookLoginButton.registerCallback(facebookCallbackManager, new FacebookLoginCallback());

    fakeFacebookButton = findViewById(R.id.btn_facebook_login_fake);
    fakeFacebookButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The styled button only forwards clicks to the real LoginButton, so the SDK flow and its
        // registered callback still run.
        facebookLoginButton.performClick();
      }
    });

    registerLabel = findViewById(R.id.lbl_register);
    registerLabel.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        openRegister();
      }
    });

    forgotPasswordLabel = findViewById(R.id.lbl_forgot_password);
    forgotPasswordLabel.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        openForgotPassword();
      }
    });

    findViewById(R.id.lbl_terms).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Navigator.openUrl(LoginActivity.this, getString(R.string.login_terms_title), "https://terms.example/tos.html");
      }
    });
  }

  @Override protected void onResume() {
    super.onResume();

    if (shouldFinish) {
      finish();
    }

    // Re-applied on resume because the watcher fires only on edits, and text restored by the
    // system would otherwise not be reflected in the button and password field.
    updateLoginState();
  }

  private class FacebookLoginCallback implements FacebookCallback<LoginResult> {
    @Override public void onSuccess(LoginResult loginResult) {
      DebugLog.logInfo(logTag, "Facebook login succeeded.");
      showProgress();

      // Only the access token string is passed on; AccountManager then reports through
      // LoginCallback, the same as the e-mail path.
      AccountManager.getInstance().loginWithFacebook(loginResult.getAccessToken().getToken(), new LoginCallback());
    }

    @Override public void onCancel() {
      DebugLog.logInfo(logTag, "User cancelled Facebook login.");
    }

    @Override public void onError(FacebookException exception) {
      // Logging out of the SDK clears any partial session so the next attempt starts fresh.
      LoginManager.getInstance().logOut();
      DebugLog.logError(logTag, "Facebook login failed.", exception);
      showToast(R.string.login_error_facebook);
    }
  }

  private class LoginCallback implements ApiCallback {
    @Override public void onSuccess() {
      hideProgress();

      if (AccountManager.getInstance().isFirstTimeLogin()) {
        AccountManager.getInstance().recordFirstTimeLogin();
        Navigator.openIntro(LoginActivity.this, true);
      } else {
        Navigator.openMain(LoginActivity.this);
      }

      finish();
    }

    @Override public void onFailure(Exception exception) {
      hideProgress();

      // Auth errors arrive as the cause and bring their own message; any other failure shows a
      // generic error.
      if (exception.getCause() instanceof AuthException) {
        showToast(((AuthException)exception.getCause()).getMessage(LoginActivity.this));
      } else {
        showToast(R.string.error_internal);
      }
    }
  }

  private class CheckUserCallback implements Callback<Boolean> {
    private String phoneNumber;

    public CheckUserCallback(String phoneNumber) {
      this.phoneNumber = phoneNumber;
    }

    @Override public void onSuccess(Boolean result) {
      hideProgress();

      if (result) {
        // Request code 1 ties the verification result back to onActivityResult above.
        Navigator.openSmsVerification(LoginActivity.this, phoneNumber, 1);
      } else {
        // False means no account exists for the number, so the verification screen is not opened.
        showToast(R.string.login_error_not_old_user);
      }
    }

    @Override public void onFailure(Exception exception) {
      hideProgress();
      // A failed check gets its own message, separate from the one for an unknown number.
      showToast(R.string.login_error_request);
    }
  }

  private class InputTextWatcher implements TextWatcher {
    @Override
    public void afterTextChanged(Editable s) {
      // Runs after each edit so that the button and password field follow the text as it changes.
      updateLoginState();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
  }
}
