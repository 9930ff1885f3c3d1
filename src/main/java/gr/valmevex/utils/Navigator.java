/*
 * Builds intents for the app's own screens, for system settings and for outside URL viewers, and
 * starts them from the caller's context. Each method rejects a null context or activity with a
 * NullPointerException before building its intent. Screen-specific data travels as named extras,
 * and those keys must match what each target screen reads. Spot details and SMS verification are
 * started for a result so the caller's onActivityResult can match the reply. Login, and the intro
 * when opened from login, wipe the current task. The class holds no state beyond its tag.
 */
package gr.valmevex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import gr.valmevex.R;
import gr.valmevex.model.PlaceRecord;
import gr.valmevex.model.ProfileDraft;
import gr.valmevex.model.Promotion;
import gr.valmevex.ui.activities.ChangePasswordActivity;
import gr.valmevex.ui.activities.IntroActivity;
import gr.valmevex.ui.activities.LoginActivity;
import gr.valmevex.ui.activities.MainActivity;
import gr.valmevex.ui.activities.ProfileActivity;
import gr.valmevex.ui.activities.PromotionDetailsActivity;
import gr.valmevex.ui.activities.RegistrationActivity;
import gr.valmevex.ui.activities.ResetPasswordActivity;
import gr.valmevex.ui.activities.SmsVerificationActivity;
import gr.valmevex.ui.activities.SpotDetailsActivity;
import gr.valmevex.ui.activities.UrlActivity;

public class Navigator {
    /**
     * Log tag passed to DebugLog when an external URL cannot be opened.
     */
    private static final String TAG = Navigator.class.getSimpleName();

    private Navigator() { /* Empty constructor to prevent instantiation. */ }

    /**
     * Opens the Spot Details screen.
     *
     * @param activity Activity to be used as the context for the screen's launch.
     * @param spot Spot to be displayed.
     * @param requestCode Code to be used for the screen's launch.
     */
    public static void openSpotDetails(final Activity activity,
                                       final PlaceRecord spot,
                                       final int requestCode) {
        if (activity == null) {
            throw new NullPointerException("Argument [activity] cannot be NULL.");
        }

        if (spot == null) {
            throw new NullPointerException("Argument [spot] cannot be NULL or empty.");
        }

        // Rejects zero and negative codes, so every reply to this launch carries a positive code;
        // for example, passing 0 throws here before anything starts.
        if (requestCode <= 0) {
            throw new NullPointerException("Argument [requestCode] should be greater than zero.");
        }

        final Intent intent = new Intent(activity, SpotDetailsActivity.class);
        // The putExtra overload this compiles against means PlaceRecord is Parcelable or
        // Serializable; the key must match the one SpotDetailsActivity reads.
        intent.putExtra("EXTRA_SPOT", spot);

        // The reply returns to this activity's onActivityResult with the same requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the SMS Verification screen.
     *
     * @param activity Activity to be used as the context for the screen's launch.
     * @param mobile Mobile phone number to be verified.
     * @param requestCode Code to be used for the screen's launch.
     */
    public static void openSmsVerification(final Activity activity,
                                           final String mobile,
                                           final int requestCode) {
        if (activity == null) {
            throw new NullPointerException("Argument [activity] cannot be NULL.");
        }

        // TextUtils.isEmpty is true for both null and "", so both throw.
        if (TextUtils.isEmpty(mobile)) {
            throw new NullPointerException("Argument [mobile] cannot be NULL or empty.");
        }

        if (requestCode <= 0) {
            throw new NullPointerException("Argument [requestCode] should be greater than zero.");
        }

        final Intent intent = new Intent(activity, SmsVerificationActivity.class);
        // The key here is "EXTRAS_MOBILE", not "EXTRA_…", and it must be spelled exactly as the
        // verification screen reads it.
        intent.putExtra("EXTRAS_MOBILE", mobile);

        activity.startActivityForResult(intent, requestCode);
    }

    public static void openLogin(final Context context) {
        if (context == null) {
            throw new NullPointerException("Argument [context] cannot be NULL.");
        }

        final Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the current task, so login becomes
        // the only screen and Back cannot return to the screens before it; NEW_TASK also lets a
        // non-Activity context start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(intent);
    }

    public static void openPromotionDetails(final Context context,
                                            final Promotion promotion) {
        if (context == null) {
            throw new NullPointerException("Argument [context] cannot be NULL.");
        }

        if (promotion == null) {
            throw new NullPointerException("Argument [promotion] cannot be NULL.");
        }

        final Intent intent = new Intent(context, PromotionDetailsActivity.class);
        // Plain startActivity, so no result comes back to the caller.
        intent.putExtra("EXTRA_PROMOTION", promotion);

        context.startActivity(intent);
    }

    public static void openRegistration(final Context context,
                                        final ProfileDraft form) {
        if (context == null) {
            throw new NullPointerException("Argument [context] cannot be NULL.");
        }

        final Intent intent = new Intent(context, RegistrationActivity.class);

        // A null form adds no extra at all, so the registration screen sees the key as absent;
        // openRegistrationBlank depends on this.
        if (form != null) {
            intent.putExtra("EXTRAS_REGISTRATION_FORM", form);
        }

        context.startActivity(intent);
    }

    public static void openUrlExternally(final Context context,
                                         final String url) {
        if (context == null) {
            throw new NullPointerException("Argument [context] cannot be NULL.");
        }

        // The url is not checked here; any exception from parsing or from the start itself, such
        // as no installed app handling the URI, is caught below.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // The user gets a short toast and the failure is logged, so the caller never sees an
            // exception.
            Toast.makeText(context, R.string.cannot_open_url, Toast.LENGTH_SHORT).show();
            DebugLog.logError(TAG, "Could not open URL [" + url + "] externally.", e);
        }
    }

    /**
     * Unlike openUrlExternally, this shows the page inside the app's own UrlActivity and requires
     * both a non-empty title and url.
     */
    public static void openUrl(final Context context,
                               final String title,
                               final String url) {
        if (context == null) {
            throw new NullPointerException("Argument [context] cannot be NULL.");
        }

        if (TextUtils.isEmpty(title)) {
            throw new NullPointerException("Argument [title] cannot be NULL.");
        }

        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException("Argument [url] cannot be NULL.");
        }

        final Intent intent = new Intent(context, UrlActivity.class);
        intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("EXTRA_URL", url);

        context.startActivity(intent);
    }

    public static void openIntro(final Context context,
                                 final boolean fromLogin) {
        if (context == null) {
            throw new NullPointerException("Argument [context] cannot be NULL.");
        }

        final Intent intent = new Intent(context, IntroActivity.class);

        // Only the login path clears the task; from settings the intro is stacked on top, so Back
        // returns to settings.
        if (fromLogin) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // The open type tells IntroActivity which of the two entry paths launched it.
        intent.putExtra("EXTRA_OPEN_TYPE", fromLogin
                ? IntroActivity.OpenType.FROM_LOGIN
                : IntroActivity.OpenType.FROM_SETTINGS);

        context.startActivity(intent);
    }

    public static void openRegistrationBlank(final Context context) {
        // Passing null makes openRegistration omit the form extra.
        openRegistration(context, null);
    }

    public static void openResetPassword(final Context context) {
        if (context == null) {
            throw new NullPointerException("Argument [context] cannot be NULL.");
        }

        context.startActivity(new Intent(context, ResetPasswordActivity.class));
    }

    public static void openMain(final Context context) {
        if (context == null) {
            throw new NullPointerException("Argument [context] cannot be NULL.");
        }

        // Started without flags, so earlier screens stay on the back stack below the main screen.
        context.startActivity(new Intent(context, MainActivity.class));
    }

    public static void openProfile(final Context context) {
        if (context == null) {
            throw new NullPointerException("Argument [context] cannot be NULL.");
        }

        context.startActivity(new Intent(context, ProfileActivity.class));
    }

    public static void openChangePassword(final Context context) {
        if (context == null) {
            throw new NullPointerException("Argument [context] cannot be NULL.");
        }

        context.startActivity(new Intent(context, ChangePasswordActivity.class));
    }

    public static void openLocationSettings(final Context context) {
        if (context == null) {
            throw new NullPointerException("Argument [context] cannot be NULL.");
        }

        // The context only starts the system settings screen; if no activity handles the action,
        // startActivity throws, and unlike openUrlExternally nothing here catches it.
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void openBluetoothSettings(final Context context) {
        if (context == null) {
            throw new NullPointerException("Argument [context] cannot be NULL.");
        }

        context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    public static void openAppSettings(final Context context) {
        if (context == null) {
            throw new NullPointerException("Argument [context] cannot be NULL.");
        }

        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package:" URI naming this app makes the details-settings screen open for this app.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));

        context.startActivity(intent);
    }
}
