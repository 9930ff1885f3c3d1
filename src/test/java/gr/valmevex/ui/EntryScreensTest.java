/*
 * Covers the screens that come before the main one: the splash delay and its tap shortcut, email,
 * mobile and social login, sign-up and password-reset forms, the intro slides and the terms page.
 * Each test builds an activity with Robolectric and follows navigation by reading the next intent
 * that activity started from its shadow, without running the screen that intent names. The SMS
 * screen, the intro and the web page are built only where their own behaviour is checked, and the
 * SMS screen is built from the same intent that LoginActivity started. Server answers appear only
 * as toasts, dialogs or started screens.
 */
package gr.valmevex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import gr.valmevex.AccountManager;
import gr.valmevex.R;
import gr.valmevex.ServerTest;
import gr.valmevex.ui.activities.IntroActivity;
import gr.valmevex.ui.activities.LoginActivity;
import gr.valmevex.ui.activities.MainActivity;
import gr.valmevex.ui.activities.RegistrationActivity;
import gr.valmevex.ui.activities.ResetPasswordActivity;
import gr.valmevex.ui.activities.SmsVerificationActivity;
import gr.valmevex.ui.activities.SplashActivity;
import gr.valmevex.ui.activities.UrlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens before the main one.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest extends ServerTest {

    /**
     * Compares class names only, so extras and flags are not checked; a null intent fails with a
     * NullPointerException, not an assertion message.
     */
    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void splashOpensLoginAfterItsDelayOrOnATapAndMainWhenLoggedIn() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 4900 ms is not enough and 200 ms more is, so the delay ends after 4.9 s and by 5.1 s;
        // when it does, the splash also finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertOpens(LoginActivity.class, shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());

        SplashActivity tapped = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A single ACTION_DOWN at the origin skips the wait; no looper time passes before the
        // intent is checked.
        tapped.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertOpens(LoginActivity.class, shadowOf(tapped).getNextStartedActivity());

        // With an account logged in, the same delay leads to MainActivity instead of
        // LoginActivity.
        loginByEmail();
        SplashActivity loggedIn = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertOpens(MainActivity.class, shadowOf(loggedIn).getNextStartedActivity());
    }

    @Test
    public void splashRecreatedDuringItsDelayOpensOneScreen() throws Exception {
        // The first instance is recreated one second into its delay; five seconds later the new
        // instance has recorded one LoginActivity start, and the second read finds nothing more
        // queued.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SplashActivity rotated = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertOpens(LoginActivity.class, shadowOf(rotated).getNextStartedActivity());
        assertNull(shadowOf(rotated).getNextStartedActivity());
    }

    @Test
    public void emailLoginOpensIntroFirstThenMain() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The button enables as soon as fld_username holds a valid address, before any password is
        // typed.
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
        type(login, R.id.fld_username, "not an address");
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
        type(login, R.id.fld_username, EMAIL);
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());

        type(login, R.id.fld_password, PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // A first login goes to the intro; recordFirstTimeLogin after logout marks that as done,
        // so the next login goes straight to MainActivity.
        assertOpens(IntroActivity.class, nextStarted(login));
        assertTrue(AccountManager.getInstance().isLoggedIn());

        // A later login: the first one is on record.
        AccountManager.getInstance().logout();
        AccountManager.getInstance().recordFirstTimeLogin();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.fld_username, EMAIL);
        type(login, R.id.fld_password, PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        assertOpens(MainActivity.class, nextStarted(login));
    }

    @Test
    public void emailLoginRefusals() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.fld_username, EMAIL);
        login.findViewById(R.id.btn_login).performClick();
        // With the password left empty the click gives login_error_invalid_password; a wrong one
        // gives error_invalid_password and leaves the user logged out.
        waitForToast(R.string.login_error_invalid_password);

        type(login, R.id.fld_password, "wrong-password");
        login.findViewById(R.id.btn_login).performClick();
        waitForToast(R.string.error_invalid_password);
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }

    @Test
    public void mobileLoginThroughTheSmsCode() throws Exception {
        // A mobile number the server does not know is refused with login_error_not_old_user;
        // MOBILE opens SMS verification, and that intent both builds the SMS screen and later
        // carries its result back.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.fld_username, "6999999999");
        login.findViewById(R.id.btn_login).performClick();
        waitForToast(R.string.login_error_not_old_user);

        type(login, R.id.fld_username, MOBILE);
        login.findViewById(R.id.btn_login).performClick();
        Intent smsIntent = nextStarted(login);
        assertOpens(SmsVerificationActivity.class, smsIntent);

        final SmsVerificationActivity sms = Robolectric.buildActivity(SmsVerificationActivity.class, smsIntent).setup().get();
        waitFor("the SMS code", new Condition() {
            @Override public boolean holds() {
                return server.lastSmsCode(MOBILE) != null;
            }
        });
        String code = server.lastSmsCode(MOBILE);
        // A wrong code that always differs from the real one: 111111 when the real code is 000000,
        // otherwise 000000.
        type(sms, R.id.fld_code, code.equals("000000") ? "111111" : "000000");
        sms.findViewById(R.id.btn_submit).performClick();
        waitForToast(R.string.error_invalid_sms_code);

        type(sms, R.id.fld_code, code);
        sms.findViewById(R.id.btn_submit).performClick();
        waitFor("the SMS screen to close", new Condition() {
            @Override public boolean holds() {
                return sms.isFinishing();
            }
        });
        // After the right code the SMS screen finishes with RESULT_OK; passing that to
        // LoginActivity through receiveResult makes it open the intro, as a first email login
        // does.
        assertEquals(Activity.RESULT_OK, shadowOf(sms).getResultCode());

        shadowOf(login).receiveResult(smsIntent, Activity.RESULT_OK, new Intent());
        assertOpens(IntroActivity.class, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void facebookLoginThroughTheStandInButton() throws Exception {
        // The facebook.token property is set only for this test, and the finally block clears it
        // even when an assertion fails.
        System.setProperty("facebook.token", FACEBOOK_TOKEN);
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            login.findViewById(R.id.btn_facebook_login_fake).performClick();
            assertOpens(IntroActivity.class, nextStarted(login));
            assertTrue(AccountManager.getInstance().isLoggedIn());
        } finally {
            System.clearProperty("facebook.token");
        }
    }

    @Test
    public void signUpValidatesTheFormThenRegisters() throws Exception {
        RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        type(form, R.id.fld_email, "not-an-email");
        type(form, R.id.fld_password, "abc");
        type(form, R.id.fld_password_repeat, "abd");
        // A single click with every field wrong reports all four errors at once, one per field,
        // including the empty name.
        form.findViewById(R.id.btn_next).performClick();
        assertEquals(form.getString(R.string.form_error_invalid_email), error(form, R.id.fld_email));
        assertEquals(form.getString(R.string.form_error_invalid_password), error(form, R.id.fld_password));
        assertEquals(form.getString(R.string.form_error_invalid_password_match), error(form, R.id.fld_password_repeat));
        assertEquals(form.getString(R.string.form_error_field_empty), error(form, R.id.fld_name));

        type(form, R.id.fld_email, EMAIL);
        type(form, R.id.fld_password, "secret12");
        type(form, R.id.fld_password_repeat, "secret12");
        type(form, R.id.fld_name, "Maria Papadopoulou");
        // With valid fields and the already registered EMAIL there is no field error, yet the
        // server refuses with error_user_exists; a new address then completes registration.
        form.findViewById(R.id.btn_next).performClick();
        assertNull(error(form, R.id.fld_email));
        waitForToast(R.string.error_user_exists);

        type(form, R.id.fld_email, "eleni@example.com");
        form.findViewById(R.id.btn_next).performClick();
        // Casts the latest dialog to MaterialDialog and matches its title against
        // registration_complete_title; confirming it finishes the form once the looper is drained.
        waitFor("the completion dialog", new Condition() {
            @Override public boolean holds() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing()
                        && ((MaterialDialog) dialog).getTitleView().getText().toString()
                        .equals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.registration_complete_title));
            }
        });
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
    }

    @Test
    public void resetPasswordRefusesABadEmailAndSendsForAKnownOne() throws Exception {
        final ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        // An address with nothing after @ is rejected on the field with form_error_invalid_email;
        // the known EMAIL gets the success toast and the screen finishes.
        type(reset, R.id.fld_email, "nobody@");
        reset.findViewById(R.id.btn_submit).performClick();
        assertEquals(reset.getString(R.string.form_error_invalid_email), error(reset, R.id.fld_email));

        type(reset, R.id.fld_email, EMAIL);
        reset.findViewById(R.id.btn_submit).performClick();
        waitForToast(R.string.reset_password_success_request);
        assertTrue(reset.isFinishing());
    }

    @Test
    public void introHasThreeSlidesAndItsDoneDependsOnWhereItOpened() throws Exception {
        loginByEmail();
        // EXTRA_OPEN_TYPE decides where Done leads: FROM_LOGIN starts MainActivity and finishes,
        // FROM_SETTINGS finishes without starting anything.
        Intent fromLogin = new Intent(app, IntroActivity.class)
                .putExtra("EXTRA_OPEN_TYPE", IntroActivity.OpenType.FROM_LOGIN);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, fromLogin).setup().get();
        assertEquals(3, intro.getPager().getAdapter().getCount());
        intro.onDonePressed(null);
        assertOpens(MainActivity.class, shadowOf(intro).getNextStartedActivity());
        assertTrue(intro.isFinishing());

        Intent fromSettings = new Intent(app, IntroActivity.class)
                .putExtra("EXTRA_OPEN_TYPE", IntroActivity.OpenType.FROM_SETTINGS);
        IntroActivity again = Robolectric.buildActivity(IntroActivity.class, fromSettings).setup().get();
        again.onDonePressed(null);
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }

    @Test
    public void termsLinkOpensTheWebPage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Tapping the terms label starts UrlActivity; building it from that same intent shows the
        // terms title in its action bar and loads the terms page into the WebView.
        login.findViewById(R.id.lbl_terms).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertOpens(UrlActivity.class, intent);

        ActivityController<UrlActivity> page = Robolectric.buildActivity(UrlActivity.class, intent).setup();
        assertEquals(login.getString(R.string.login_terms_title), page.get().getSupportActionBar().getTitle());
        assertEquals("https://terms.example/tos.html",
                shadowOf((android.webkit.WebView) page.get().findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
