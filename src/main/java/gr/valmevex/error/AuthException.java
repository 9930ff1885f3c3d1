/*
 * Describes authentication and account failures as unchecked exceptions built only through static
 * factories. Each factory pairs an error category, an English diagnostic message and a string
 * resource for the user. Many infrastructure failures share the generic internal-error string, so
 * the user sees one message while the diagnostic text keeps the detail. The diagnostic is read
 * with the inherited getMessage(), and the localized text with getMessage(Context).
 */
package gr.valmevex.error;

import android.content.Context;

import gr.valmevex.R;

public class AuthException extends RuntimeException {

    /**
     * Category of the failure, fixed by the factory that built the exception.
     */
    private AuthErrorType type;

    /**
     * String resource shown to the user; getMessage(Context) resolves it only when it is positive.
     */
    private int messageResId;

    /**
     * Private, so every instance comes from a factory and always carries all three values
     * together.
     */
    private AuthException(AuthErrorType type, String message, int messageResId) {
        super(message);
        this.type = type;
        this.messageResId = messageResId;
    }

    /**
     * Registration failed because the username is already taken; this has its own user-facing
     * string.
     */
    public static AuthException userExists() {
        return new AuthException(
                AuthErrorType.USER_EXISTS,
                "Authentication failed due to username being already used",
                R.string.error_user_exists
        );
    }

    /**
     * Catch-all for Auth0 errors with no dedicated mapping. The code and description go into the
     * diagnostic text, and the user gets only the internal-error string. The error must not be
     * null, since its getters are called while the message is built.
     */
    public static AuthException fromAuth0Error(com.auth0.android.authentication.AuthenticationException error) {
        return new AuthException(
                AuthErrorType.UNHANDLED_AUTH0_ERROR,
                "Authentication failed due to an unhandled auth0 error [" + error.getCode() + "]: " + error.getDescription(),
                R.string.error_internal
        );
    }

    /**
     * User-correctable cases such as this one, the unverified email, and the SMS, Facebook and
     * current-password cases each get a specific string; the fetch, upload, format and persistence
     * failures below all fall back to the internal-error string.
     */
    public static AuthException invalidCredentials() {
        return new AuthException(
                AuthErrorType.INVALID_EMAIL_OR_PASSWORD,
                "Authentication failed due to invalid email and/or password",
                R.string.error_invalid_password
        );
    }

    public static AuthException unverifiedEmail() {
        return new AuthException(
                AuthErrorType.VERIFY_EMAIL,
                "Authentication failed due to unverified email",
                R.string.error_unverified_email
        );
    }

    public static AuthException invalidSmsCode() {
        return new AuthException(
                AuthErrorType.INVALID_MOBILE_OR_SMS_CODE,
                "Authentication failed due to invalid mobile and/or sms code",
                R.string.error_invalid_sms_code
        );
    }

    public static AuthException invalidFacebookToken() {
        return new AuthException(
                AuthErrorType.INVALID_FACEBOOK_TOKEN,
                "Authentication failed due to invalid facebook token",
                R.string.error_invalid_facebook_token
        );
    }

    public static AuthException invalidCurrentPassword() {
        return new AuthException(
                AuthErrorType.INVALID_CURRENT_PASSWORD,
                "Current password is incorrect",
                R.string.error_invalid_current_password
        );
    }

    /**
     * This exception is raised when Authentication failed because
     * the auth0 profile of the user could not be fetched.
     */
    public static AuthException failedAuth0ProfileFetch() {
        return new AuthException(
                AuthErrorType.FAILED_AUTH0_PROFILE_FETCH,
                "Authentication failed due to failed auth0 profile fetch",
                R.string.error_internal
        );
    }

    /**
     * This exception is raised when Authentication failed because
     * PIXIE could not fetch the token.
     */
    public static AuthException failedPixieTokenFetch() {
        return new AuthException(
                AuthErrorType.FAILED_PIXIE_TOKEN_FETCH,
                "Authentication failed due failed Pixie token fetch",
                R.string.error_internal
        );
    }

    /**
     * This exception is raised when Authentication failed because
     * PIXIE could not fetch the profile of the user.
     */
    public static AuthException failedPixieProfileFetch() {
        return new AuthException(
                AuthErrorType.FAILED_PIXIE_PROFILE_FETCH,
                "Authentication failed due failed Pixie profile fetch",
                R.string.error_internal
        );
    }

    /**
     * Raised when the profile photo upload fails; it is kept apart from the profile data upload
     * below so that callers can tell which step failed.
     */
    public static AuthException failedProfilePhotoUpload() {
        return new AuthException(
                AuthErrorType.FAILED_PIXIE_PROFILE_PHOTO_UPLOAD,
                "Pixie profile photo could not be uploaded to server",
                R.string.error_internal
        );
    }

    public static AuthException failedProfileUpload() {
        return new AuthException(
                AuthErrorType.FAILED_PIXIE_PROFILE_UPLOAD,
                "Pixie profile could not be uploaded to server",
                R.string.error_internal
        );
    }

    /**
     * This exception is raised when Authentication failed because
     * auth0 did not return a valid credentials object.
     */
    public static AuthException invalidAuth0CredentialsFormat() {
        return new AuthException(
                AuthErrorType.INVALID_AUTH0_CREDENTIALS_FORMAT,
                "Authentication failed due invalid auth0 credentials format",
                R.string.error_internal
        );
    }

    /**
     * This exception is raised when Authentication failed because
     * auth0 did not return a valid profile object.
     */
    public static AuthException invalidAuth0ProfileFormat() {
        return new AuthException(
                AuthErrorType.INVALID_AUTH0_PROFILE_FORMAT,
                "Authentication failed due invalid auth0 profile format",
                R.string.error_internal
        );
    }

    public static AuthException failedPasswordChange() {
        return new AuthException(
                AuthErrorType.FAILED_PASSWORD_CHANGE,
                "Password could not be changed to new one",
                R.string.error_internal
        );
    }

    public static AuthException failedPersistence() {
        return new AuthException(
                AuthErrorType.FAILED_PERSISTENCE,
                "Could not persist Account information to internal DB",
                R.string.error_internal
        );
    }

    /**
     * Overload that resolves the user-facing resource through the given context, unlike the
     * inherited getMessage(), which returns the English diagnostic. It returns an empty string
     * when the id is zero or negative.
     */
    public String getMessage(Context context) {
        return messageResId > 0 ? context.getString(messageResId) : "";
    }

    /**
     * The blank lines split the categories into groups: user input errors, failed fetches and
     * uploads, malformed Auth0 responses, password and persistence failures, and the catch-all for
     * unmapped Auth0 errors.
     */
    public enum AuthErrorType {
        USER_EXISTS,
        INVALID_EMAIL_OR_PASSWORD,
        VERIFY_EMAIL,
        INVALID_MOBILE_OR_SMS_CODE,
        INVALID_FACEBOOK_TOKEN,
        INVALID_CURRENT_PASSWORD,

        FAILED_AUTH0_PROFILE_FETCH,
        FAILED_PIXIE_TOKEN_FETCH,
        FAILED_PIXIE_PROFILE_FETCH,
        FAILED_PIXIE_PROFILE_UPLOAD,
        FAILED_PIXIE_PROFILE_PHOTO_UPLOAD,

        INVALID_AUTH0_CREDENTIALS_FORMAT,
        INVALID_AUTH0_PROFILE_FORMAT,

        FAILED_PASSWORD_CHANGE,
        FAILED_PERSISTENCE,

        UNHANDLED_AUTH0_ERROR,
    }

}
