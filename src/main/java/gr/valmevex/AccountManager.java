package gr.valmevex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.auth0.android.Auth0;
import com.facebook.login.LoginManager;

import gr.valmevex.error.AuthException;
import gr.valmevex.error.TokenExpiredException;
import gr.valmevex.model.EditableProfile;
import gr.valmevex.model.Gender;
import gr.valmevex.model.ProfileDraft;
import gr.valmevex.model.UserProfile;
import gr.valmevex.auth.UserAccount;
import gr.valmevex.api.auth.LoginTask;
import gr.valmevex.network.task.ExchangeTokenTask;
import gr.valmevex.network.task.GetProfileTask;
import gr.valmevex.network.task.IsOldCustomerTask;
import gr.valmevex.network.task.UploadProfilePhotoTask;
import gr.valmevex.PreferenceHelper.AccountStorage;
import gr.valmevex.utils.DebugLog;
import gr.valmevex.utils.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the login state and runs every account operation as a background task; a user counts as
 * logged in whenever stored credentials can be parsed.
 */
public class AccountManager {

    private static final String TAG = AccountManager.class.getSimpleName();

    /**
     * The instance keeps only the application context, so the static field does not hold an
     * activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static AccountManager instance;

    /**
     * Flag that is set to TRUE if an expired token is encountered in any API call.
     */
    private boolean reauthRequired;

    private Context context;
    private Auth0 auth0Client;

    private AccountManager(Context context) {
        this.context = context.getApplicationContext();
        this.auth0Client = new Auth0(context.getString(R.string.com_auth0_client_id),
                System.getProperty("rewards.server", context.getString(R.string.com_auth0_domain)));
        this.reauthRequired = false;
    }

    /**
     * Returns the implicit instance of this Manager class (Singleton pattern).
     */
    public static AccountManager getInstance() {
        // getInstance throws rather than creating the manager lazily, because it needs a Context.
        if (instance == null) {
            throw new IllegalStateException("Call AccountManager.initialize() prior calling this method.");
        }
        return instance;
    }

    /**
     * Initialize this Manager class. Every call creates a new manager instance.
     */
    public static synchronized void initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Argument [context] cannot be NULL.");
        }
        // Replacing the instance drops the current reauth flag and Auth0 client.
        instance = new AccountManager(context);
    }

    public void updateProfile(EditableProfile profileForm, ApiCallback callback) {
        if (profileForm == null) {
            throw new NullPointerException("Argument [profileForm] cannot be NULL.");
        }
        if (callback == null) {
            throw new NullPointerException("Argument [callback] cannot be NULL.");
        }
        if (!isLoggedIn()) {
            throw new IllegalStateException("Cannot update a user without profile.");
        }
        new UpdateProfileTask(profileForm).executeAsync(callback);
    }

    /**
     * Attempts to register the user with Auth0.
     */
    public void register(ProfileDraft form, String password, ApiCallback callback) {
        if (form == null) {
            throw new NullPointerException("Argument [registrationForm] cannot be NULL.");
        }
        if (callback == null) {
            throw new NullPointerException("Argument [callback] cannot be NULL.");
        }
        if (isLoggedIn()) {
            throw new IllegalStateException("Cannot register, while there is an already logged in user.");
        }
        new RegisterTask(form, password).executeAsync(callback);
    }

    /**
     * Fetches the latest profile info from the server.
     */
    public void refreshProfile(ApiCallback callback) {
        if (!isLoggedIn()) {
            throw new IllegalStateException("Cannot refresh profile, while there is no logged in user.");
        }
        new ProfileRefreshTask().executeAsync(callback);
    }

    /**
     * Attempts to login the user with an AccessToken from FB. Callback is notified for the result
     * of the action.
     */
    public void loginWithFacebook(String accessToken, ApiCallback callback) {
        if (TextUtils.isEmpty(accessToken)) {
            throw new NullPointerException("Argument [accessToken] cannot be empty or NULL.");
        }
        if (callback == null) {
            throw new NullPointerException("Argument [callback] cannot be NULL.");
        }
        if (isLoggedIn()) {
            throw new IllegalStateException("Cannot log in, while there is an already logged in user.");
        }
        new FacebookLoginTask(accessToken.trim()).executeAsync(callback);
    }

    /**
     * Unlike the other entry points, this one does no argument or login-state checks.
     */
    public void checkAccountExists(String email, Callback<Boolean> callback) {
        new IsOldCustomerTask(email).executeAsyncWithListener(callback);
    }

    /**
     * Attempts to login the user with email and password. Callback is notified for the result of the
     * action.
     */
    public void loginWithEmail(String email, String password,
                               ApiCallback callback) {
        if (TextUtils.isEmpty(email)) {
            throw new NullPointerException("Argument [email] cannot be NULL.");
        }
        if (TextUtils.isEmpty(password)) {
            throw new NullPointerException("Argument [password] cannot be NULL.");
        }
        if (callback == null) {
            throw new NullPointerException("Argument [callback] cannot be NULL.");
        }
        if (isLoggedIn()) {
            throw new IllegalStateException("Cannot log in, while there is an already logged in user.");
        }
        new EmailLoginTask(email.trim(), password).executeAsync(callback);
    }

    /**
     * Changes the password of the logged in user. Callback is notified for the result of the action.
     */
    public void changePassword(String oldPassword, String newPassword,
                               String verifyNewPassword, ApiCallback callback) {
        if (TextUtils.isEmpty(oldPassword)) {
            throw new NullPointerException("Argument [oldPassword] cannot be NULL.");
        }
        if (TextUtils.isEmpty(newPassword)) {
            throw new NullPointerException("Argument [newPassword] cannot be NULL.");
        }
        if (TextUtils.isEmpty(verifyNewPassword)) {
            throw new NullPointerException("Argument [verifyNewPassword] cannot be NULL.");
        }
        if (callback == null) {
            throw new NullPointerException("Argument [callback] cannot be NULL.");
        }
        if (!isLoggedIn()) {
            throw new IllegalStateException("Cannot change password, while there is no logged in user.");
        }
        new ChangePasswordTask(oldPassword, newPassword, verifyNewPassword).executeAsync(callback);
    }

    /**
     * Attempts to trigger an e-mail that will include a password reset link for the corresponding user
     * account (identified by e-mail).
     */
    public void resetPassword(String email, ApiCallback callback) {
        if (TextUtils.isEmpty(email)) {
            throw new NullPointerException("Argument [email] cannot be NULL.");
        }
        if (callback == null) {
            throw new NullPointerException("Argument [callback] cannot be NULL.");
        }
        if (isLoggedIn()) {
            throw new IllegalStateException("Cannot reset password, while there is an already logged in user.");
        }
        new ResetPasswordTask(email).executeAsync(callback);
    }

    /**
     * Verifies the given code integrity, for the account associated with given mobile.
     */
    public void verifySmsCode(String mobile, String code, ApiCallback callback) {
        if (TextUtils.isEmpty(mobile)) {
            throw new NullPointerException("Argument [mobile] cannot be NULL or empty.");
        }
        if (TextUtils.isEmpty(code)) {
            throw new NullPointerException("Argument [code] cannot be NULL or empty.");
        }
        if (callback == null) {
            throw new NullPointerException("Argument [callback] cannot be NULL.");
        }
        // SMS login is allowed even while a user is already logged in, unlike the email and
        // Facebook logins.
        new SmsLoginTask(mobile, code).executeAsync(callback);
    }

    /**
     * @return Whether any user is logged in.
     */
    public boolean isLoggedIn() {
        // Storage that is missing or cannot be parsed counts as logged out.
        return (getCredentials() != null);
    }

    /**
     * Wipe out all logged in user data.
     */
    public void logout() {
        if (!isLoggedIn()) {
            throw new IllegalStateException("User should be authenticated before using this method.");
        }
        // Local storage is cleared before the Facebook session, so the Auth0 and app state are
        // gone even if the Facebook logout fails.
        AccountStorage.clearAccount(context);
        LoginManager.getInstance().logOut();
    }

    /**
     * Send SMS code for this mobile; this is only intended to be used for validation purposes.
     */
    public void sendSmsCode(String mobile, ApiCallback callback) {
        if (TextUtils.isEmpty(mobile)) {
            throw new NullPointerException("Argument [mobile] cannot be NULL.");
        }
        if (callback == null) {
            throw new NullPointerException("Argument [callback] cannot be NULL.");
        }
        // There is no login-state check here, so a code can be sent either logged in or out.
        new SendSmsCodeTask(mobile).executeAsync(callback);
    }

    public com.auth0.android.result.Credentials getCredentials() {
        String credentialsJson = AccountStorage.getAuth0Credentials(context);
        return JsonParser.fromJson(credentialsJson, com.auth0.android.result.Credentials.class);
    }

    /**
     * @return User account (with details like email, name, gender, etc).
     */
    public UserAccount getAccount() {
        String accountJson = AccountStorage.getAuth0Profile(context);
        return JsonParser.fromJson(accountJson, UserAccount.class);
    }

    /**
     * @return User API token.
     */
    public String getAccessToken() {
        return AccountStorage.getPixieToken(context);
    }

    /**
     * @return User API profile.
     */
    public UserProfile getProfile() {
        String profileJson = AccountStorage.getPixieProfile(context);
        return JsonParser.fromJson(profileJson, UserProfile.class);
    }

    /**
     * @return Whether this is the first time that the user logins in the application; if not, it is a
     *         re-login operation.
     */
    public boolean isFirstTimeLogin() {
        // A stored date of any value means the user has logged in before.
        return (AccountStorage.getFirstLoginDate(context) == null);
    }

    public void recordFirstTimeLogin() {
        // A failed write is only logged, so the next login will again be reported as the first.
        boolean success = AccountStorage.saveFirstLoginDate(context, Calendar.getInstance());
        if (!success) {
            DebugLog.forceLogError(TAG, "Could not set first time login date.");
        }
    }

    /**
     * @return Whether the user needs to re-authenticate to perform any API calls.
     */
    public boolean isReauthRequired() {
        return reauthRequired;
    }

    /**
     * Flag for triggering the re-authentication procedure. This is called when an expired token is
     * encountered in a response.
     */
    public void setReauthRequired() {
        this.reauthRequired = true;
    }

    /**
     * Remove the flag for re-authentication. Usual flow is to remove this whenever a new access token is
     * issued.
     */
    public void clearReauthRequired() {
        this.reauthRequired = false;
    }

    /******************** Tasks ********************/

    private class FacebookLoginTask extends LockedTask<Void> {

        private String accessToken;

        public FacebookLoginTask(String accessToken) {
            this.accessToken = accessToken;
        }

        @Override
        protected void onExecute() {
            // Step 1: Exchange access token for credentials.
            com.auth0.android.result.Credentials credentials;
            try {
                com.auth0.android.authentication.AuthenticationAPIClient authenticator = new com.auth0.android.authentication.AuthenticationAPIClient(auth0Client);
                // The Facebook token is exchanged synchronously; this is safe because
                // onExecute is off the main thread.
                credentials = authenticator.loginWithOAuthAccessToken(accessToken, "facebook").execute();
            } catch (com.auth0.android.authentication.AuthenticationException auth0Fail) {
                // A rejected Facebook token is reported apart from other Auth0 errors so the UI
                // can ask for a fresh Facebook login.
                if (auth0Fail.isAccessDenied()) {
                    // Invalid FB access token.
                    failTask(AuthException.invalidFacebookToken());
                    return;
                }
                failTask(AuthException.fromAuth0Error(auth0Fail));
                return;
            }

            // Step 2: Fetch user details from Auth0.
            com.auth0.android.result.UserProfile userInfo;
            try {
                com.auth0.android.authentication.AuthenticationAPIClient authenticator = new com.auth0.android.authentication.AuthenticationAPIClient(auth0Client);
                userInfo = authenticator.userInfo(credentials.getAccessToken()).execute();
            } catch (com.auth0.android.authentication.AuthenticationException auth0Fail) {
                failTask(AuthException.failedAuth0ProfileFetch());
                return;
            }

            // Step 3: Exchange Auth0 ID token for Pixie access token.
            String identityToken = credentials.getIdToken();
            ExchangeTokenTask exchangeTokenTask = new ExchangeTokenTask(identityToken);
            // The Auth0 ID token, not its access token, is what gets exchanged for the app's API
            // token.
            String token = exchangeTokenTask.executeSync();
            if (!exchangeTokenTask.isSucceeded()) {
                failTask(AuthException.failedPixieTokenFetch());
                return;
            }

            // Step 4: Fetch Pixie user profile from the API.
            String userProfile;
            GetProfileTask getProfileTask = new GetProfileTask(token);
            userProfile = getProfileTask.executeSync();
            if (!getProfileTask.isSucceeded()) {
                failTask(AuthException.failedPixieProfileFetch());
                return;
            }

            // Step 5: Convert credentials and Auth0 profile to JSON for persistence.
            String credentialsJson = JsonParser.toJson(credentials);
            // Persistence is all-or-nothing: every value is built before saveSession, so a failure
            // leaves the previous state in place.
            if (credentialsJson == null) {
                // Could not convert credentials to JSON.
                failTask(AuthException.invalidAuth0CredentialsFormat());
                return;
            }
            UserAccount account;
            try {
                // This may throw if the userInfo object does not have the expected format.
                account = UserAccount.fromProfile(userInfo);
            } catch (Exception e) {
                // The Auth0 profile did not have the expected format.
                failTask(AuthException.invalidAuth0ProfileFormat());
                return;
            }
            String accountJson = JsonParser.toJson(account);

            // Step 6: Persist Auth0 credentials, user account details and PixieAPI profile.
            boolean success = AccountStorage.saveSession(context, credentialsJson, accountJson, token, userProfile);
            if (!success) {
                failTask(AuthException.failedPersistence());
                return;
            }
            // The reauth flag is cleared only after the new token has been persisted.
            clearReauthRequired();
        }
    }

    private class ProfileRefreshTask extends LockedTask<Void> {

        @Override
        protected void onExecute() {
            // Step 1: Fetch profile from Pixie API and store it.
            String accessToken = getAccessToken();
            GetProfileTask getProfileTask = new GetProfileTask(accessToken);
            String userProfile = getProfileTask.executeSync();
            if (!getProfileTask.isSucceeded()) {
                // Only a TokenExpiredException as the direct cause sets the reauth flag; other
                // failures leave it untouched.
                Throwable deepException = getProfileTask.getFailure().getCause();
                if (deepException instanceof TokenExpiredException) {
                    setReauthRequired();
                }
                failTask(AuthException.failedPixieProfileFetch());
                return;
            }

            // Step 2: Persist profile.
            if (!AccountStorage.savePixieProfile(context, userProfile)) {
                failTask(AuthException.failedPersistence());
                return;
            }
        }
    }

    private class UpdateProfileTask extends LockedTask<Void> {

        private EditableProfile profileForm;

        public UpdateProfileTask(EditableProfile profileForm) {
            this.profileForm = profileForm;
        }

        @Override
        protected void onExecute() {
            // Step 1: Update the PixieAPI user profile.
            String accessToken = getAccessToken();
            gr.valmevex.network.task.UpdateProfileTask updateProfileTask =
                    new gr.valmevex.network.task.UpdateProfileTask(accessToken, profileForm);
            // The server is updated first, so a later photo or storage failure leaves the server
            // ahead of the local copy.
            updateProfileTask.executeSync();
            if (!updateProfileTask.isSucceeded()) {
                Throwable deepException = updateProfileTask.getFailure().getCause();
                if (deepException instanceof TokenExpiredException) {
                    setReauthRequired();
                }
                failTask(AuthException.failedProfileUpload());
                return;
            }

            // Update the local copy of the user profile.
            UserProfile userProfile = getProfile();
            // The local profile is patched from the form rather than fetched again, saving a round
            // trip.
            userProfile.applyEditable(profileForm);

            // Step 2: If new photo is selected, upload it and set the profile picture URL locally.
            if (profileForm.hasPhoto()) {
                UploadProfilePhotoTask uploadPhotoTask =
                        new UploadProfilePhotoTask(context, accessToken, profileForm.getPhotoUri());
                // The photo is uploaded only after the text fields succeed; if it fails, the new
                // text fields are not saved locally.
                String profilePhotoUrl = uploadPhotoTask.executeSync();
                if (!uploadPhotoTask.isSucceeded()) {
                    Throwable deepException = uploadPhotoTask.getFailure().getCause();
                    if (deepException instanceof TokenExpiredException) {
                        setReauthRequired();
                    }
                    failTask(AuthException.failedProfilePhotoUpload());
                    return;
                }
                // Photo uploaded successfully, set the URL.
                userProfile.setProfilePhoto(profilePhotoUrl);
            }

            // Step 3: Save the updated profile.
            String userProfileJson = JsonParser.toJson(userProfile);
            if (!AccountStorage.savePixieProfile(context, userProfileJson)) {
                failTask(AuthException.failedPersistence());
                return;
            }
        }
    }

    private class EmailLoginTask extends LockedTask<Void> {

        private String email;
        private String password;

        public EmailLoginTask(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        protected void onExecute() {
            // Step 1: Login with email/credentials.
            com.auth0.android.result.Credentials credentials;
            try {
                com.auth0.android.authentication.AuthenticationAPIClient authenticator = new com.auth0.android.authentication.AuthenticationAPIClient(auth0Client);
                credentials = authenticator
                        .login(email, password, "Username-Password-Authentication")
                        .execute();
            } catch (com.auth0.android.authentication.AuthenticationException auth0Fail) {
                // Unsuccessful login.
                String auth0Error = (auth0Fail.getCode() != null ? auth0Fail.getCode() : "");
                String auth0Description = (auth0Fail.getDescription() != null ? auth0Fail.getDescription() : "");

                // Auth0 reports an unverified email as "unauthorized", so the description text is
                // what tells it apart from a wrong password; it must be checked before the
                // credentials test.
                if (auth0Error.equalsIgnoreCase("unauthorized")
                        && auth0Description.equalsIgnoreCase("Please verify your email before logging in.")) {
                    failTask(AuthException.unverifiedEmail());
                    return;
                }

                // This check must come after the unverified-email test, which Auth0 may also
                // report as invalid credentials.
                if (auth0Fail.isInvalidCredentials()) {
                    // Invalid Credentials.
                    failTask(AuthException.invalidCredentials());
                    return;
                }
                // Unexpected error.
                failTask(AuthException.fromAuth0Error(auth0Fail));
                return;
            }

            // Step 2: Retrieve Auth0 user profile.
            com.auth0.android.result.UserProfile userInfo;
            try {
                com.auth0.android.authentication.AuthenticationAPIClient authenticator = new com.auth0.android.authentication.AuthenticationAPIClient(auth0Client);
                userInfo = authenticator.userInfo(credentials.getAccessToken()).execute();
            } catch (com.auth0.android.authentication.AuthenticationException auth0Fail) {
                failTask(AuthException.failedAuth0ProfileFetch());
                return;
            }

            // Step 3: Exchange Auth0 ID token for Pixie access token.
            String identityToken = credentials.getIdToken();
            ExchangeTokenTask exchangeTokenTask = new ExchangeTokenTask(identityToken);
            String token = exchangeTokenTask.executeSync();
            if (!exchangeTokenTask.isSucceeded()) {
                failTask(AuthException.failedPixieTokenFetch());
                return;
            }

            // Step 4: Fetch Pixie user profile from the API.
            String userProfile;
            GetProfileTask getProfileTask = new GetProfileTask(token);
            userProfile = getProfileTask.executeSync();
            if (!getProfileTask.isSucceeded()) {
                failTask(AuthException.failedPixieProfileFetch());
                return;
            }

            // Step 5: Convert credentials and Auth0 profile to JSON for persistence.
            String credentialsJson = JsonParser.toJson(credentials);
            if (credentialsJson == null) {
                // Could not convert credentials to JSON.
                failTask(AuthException.invalidAuth0CredentialsFormat());
                return;
            }
            UserAccount account;
            try {
                // This may throw if the userInfo object does not have the expected format.
                account = UserAccount.fromProfile(userInfo);
            } catch (Exception e) {
                // The Auth0 profile did not have the expected format.
                failTask(AuthException.invalidAuth0ProfileFormat());
                return;
            }
            String accountJson = JsonParser.toJson(account);

            // Step 6: Persist Auth0 credentials, user account details and PixieAPI profile.
            boolean success = AccountStorage.saveSession(context, credentialsJson, accountJson, token, userProfile);
            if (!success) {
                failTask(AuthException.failedPersistence());
                return;
            }
            clearReauthRequired();
        }
    }

    private class SmsLoginTask extends LockedTask<Void> {

        private String mobile;
        private String code;

        public SmsLoginTask(String mobile, String code) {
            this.mobile = mobile;
            this.code = code;
        }

        @Override
        protected void onExecute() {
            // Step 1: Authenticate mobile/code with Auth0.
            com.auth0.android.result.Credentials credentials;
            try {
                com.auth0.android.authentication.AuthenticationAPIClient authenticator = new com.auth0.android.authentication.AuthenticationAPIClient(auth0Client);
                // A rejected code is reported as an invalid SMS code, apart from other Auth0
                // errors.
                credentials = authenticator
                        .loginWithPhoneNumber(mobile, code, "sms")
                        .execute();
            } catch (com.auth0.android.authentication.AuthenticationException auth0Fail) {
                if (auth0Fail.isInvalidCredentials()) {
                    // Invalid SMS code.
                    failTask(AuthException.invalidSmsCode());
                    return;
                }
                // Unexpected error.
                failTask(AuthException.fromAuth0Error(auth0Fail));
                return;
            }

            // Step 2: Retrieve Auth0 user profile.
            com.auth0.android.result.UserProfile userInfo;
            try {
                com.auth0.android.authentication.AuthenticationAPIClient authenticator = new com.auth0.android.authentication.AuthenticationAPIClient(auth0Client);
                userInfo = authenticator.userInfo(credentials.getAccessToken()).execute();
            } catch (com.auth0.android.authentication.AuthenticationException auth0Fail) {
                failTask(AuthException.failedAuth0ProfileFetch());
                return;
            }

            // Step 3: Exchange Auth0 ID token for Pixie access token.
            String identityToken = credentials.getIdToken();
            ExchangeTokenTask exchangeTokenTask = new ExchangeTokenTask(identityToken);
            String token = exchangeTokenTask.executeSync();
            if (!exchangeTokenTask.isSucceeded()) {
                failTask(AuthException.failedPixieTokenFetch());
                return;
            }

            // Step 4: Fetch Pixie user profile from the API.
            String userProfile;
            GetProfileTask getProfileTask = new GetProfileTask(token);
            userProfile = getProfileTask.executeSync();
            if (!getProfileTask.isSucceeded()) {
                failTask(AuthException.failedPixieProfileFetch());
                return;
            }

            // Step 5: Convert credentials and Auth0 profile to JSON for persistence.
            String credentialsJson = JsonParser.toJson(credentials);
            if (credentialsJson == null) {
                // Could not convert credentials to JSON.
                failTask(AuthException.invalidAuth0CredentialsFormat());
                return;
            }
            UserAccount account;
            try {
                // This may throw if the userInfo object does not have the expected format.
                account = UserAccount.fromProfile(userInfo);
            } catch (Exception e) {
                // The Auth0 profile did not have the expected format.
                failTask(AuthException.invalidAuth0ProfileFormat());
                return;
            }
            String accountJson = JsonParser.toJson(account);

            // Step 6: Persist Auth0 credentials, user account details and PixieAPI profile.
            boolean success = AccountStorage.saveSession(context, credentialsJson, accountJson, token, userProfile);
            if (!success) {
                failTask(AuthException.failedPersistence());
                return;
            }
            clearReauthRequired();
        }
    }

    private class RegisterTask extends LockedTask<Void> {

        private ProfileDraft form;
        private String password;

        public RegisterTask(ProfileDraft form, String password) {
            this.form = form;
            this.password = password;
        }

        private String formatBirthday(Calendar birthday) {
            /**
             * `Locale.US` keeps all digits in Latin characters.
             */
            return (birthday != null) ?
                        new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthday.getTime())
                        : "";
        }

        @Override
        protected void onExecute() {
            try {
                // Map details with auth0 fields;
                Map<String, Object> userMetadata = new HashMap<>();
                userMetadata.put("full_name", form.getName());
                userMetadata.put("city", form.getCity());
                userMetadata.put("birthday", formatBirthday(form.getBirthdate()));
                userMetadata.put("gender", Gender.toString(form.getGender()));

                Map<String, Object> userPayload = new HashMap<>();
                userPayload.put("user_metadata", userMetadata);

                new com.auth0.android.authentication.AuthenticationAPIClient(auth0Client)
                        .createUser(form.getEmail(), password, "Username-Password-Authentication")
                        .addParameters(userPayload)
                        .execute();
            } catch (com.auth0.android.authentication.AuthenticationException auth0Fail) {
                // An "unauthorized" error returns without calling failTask, so the task reports
                // success. getCode() is never null: without a code it answers the SDK's unknown one.
                if (auth0Fail.getCode().equals("unauthorized")) {
                    return;
                } else if (auth0Fail.getCode().equals("user_exists")
                        || auth0Fail.getCode().equals("username_exists")) {
                    // Used when the user has been already registered.
                    failTask(AuthException.userExists());
                } else {
                    // Unknown error.
                    failTask(AuthException.fromAuth0Error(auth0Fail));
                }
            }
        }
    }

    private class ChangePasswordTask extends LockedTask<Void> {

        private String oldPassword;
        private String newPassword;
        private String verifyNewPassword;

        public ChangePasswordTask(String oldPassword, String newPassword, String verifyNewPassword) {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
            this.verifyNewPassword = verifyNewPassword;
        }

        @Override
        protected void onExecute() {
            // Step 1: Verify the current password by authenticating with Auth0.
            String auth0ClientId = context.getString(R.string.com_auth0_client_id);
            // The email comes from the stored API profile, so a logged-in user whose profile is
            // not stored fails here with a null pointer.
            String accountEmail = getProfile().getEmail();
            LoginTask loginTask = new LoginTask(auth0ClientId, accountEmail, oldPassword);
            Boolean userAuthenticated = loginTask.executeSync();
            // Both checks are needed: the task can succeed yet report that the password was wrong.
            if (!loginTask.isSucceeded() || !userAuthenticated) {
                failTask(AuthException.invalidCurrentPassword());
                return;
            }

            // Step 2: Request PixieAPI to change password.
            String accessToken = getAccessToken();
            gr.valmevex.network.task.ChangePasswordTask changePasswordTask =
                    new gr.valmevex.network.task.ChangePasswordTask(accessToken, oldPassword, newPassword, verifyNewPassword);
            // The server issues a new token when the password changes, so the old token must be
            // replaced.
            String newAccessToken = changePasswordTask.executeSync();
            if (!changePasswordTask.isSucceeded()) {
                Throwable deepException = changePasswordTask.getFailure().getCause();
                if (deepException instanceof TokenExpiredException) {
                    setReauthRequired();
                }
                failTask(AuthException.failedPasswordChange());
                return;
            }

            // Step 3: Persist new access token.
            if (!AccountStorage.saveToken(context, newAccessToken)) {
                failTask(AuthException.failedPersistence());
                return;
            }
        }
    }

    private class ResetPasswordTask extends LockedTask<Void> {

        private String email;

        public ResetPasswordTask(String email) {
            this.email = email;
        }

        @Override
        protected void onExecute() {
            try {
                new com.auth0.android.authentication.AuthenticationAPIClient(auth0Client)
                        .resetPassword(email, "Username-Password-Authentication")
                        .execute();
            } catch (com.auth0.android.authentication.AuthenticationException exception) {
                DebugLog.logError(TAG, "Could not reset password.", exception);
                // The raw Auth0 exception is passed on unwrapped, unlike the login tasks, which
                // map errors to AuthException.
                failTask(exception);
            }
        }
    }

    private class SendSmsCodeTask extends LockedTask<Void> {

        private String mobile;

        public SendSmsCodeTask(String mobile) {
            this.mobile = mobile;
        }

        @Override
        protected void onExecute() {
            try {
                // CODE asks Auth0 to text a one-time code, which verifySmsCode then exchanges for
                // credentials.
                new com.auth0.android.authentication.AuthenticationAPIClient(auth0Client)
                        .passwordlessWithSMS(mobile, com.auth0.android.authentication.PasswordlessType.CODE)
                        .execute();
            } catch (com.auth0.android.authentication.AuthenticationException exception) {
                DebugLog.logError(TAG, "Could not send verification SMS.", exception);
                failTask(exception);
            }
        }
    }
}
