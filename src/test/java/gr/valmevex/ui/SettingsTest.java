/*
 * Opens the Settings tab of MainActivity and clicks its preference rows by adapter position,
 * checking which screen each row starts, what logout leaves behind, and which rows a Facebook
 * account gets.
 */
package gr.valmevex.ui;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import gr.valmevex.AccountManager;
import gr.valmevex.R;
import gr.valmevex.ServerTest;
import gr.valmevex.ui.activities.ChangePasswordActivity;
import gr.valmevex.ui.activities.IntroActivity;
import gr.valmevex.ui.activities.LoginActivity;
import gr.valmevex.ui.activities.MainActivity;
import gr.valmevex.ui.activities.ProfileActivity;
import gr.valmevex.ui.activities.UrlActivity;
import gr.valmevex.ui.checkin.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTest {

    // Rows in the order of res/xml/settings.xml.
    private static final int PROFILE = 0, CHANGE_PASSWORD = 1, INTRO = 2, TERMS = 3, LOGOUT = 4, VERSION = 5;

    /**
     * Both fields are set by openSettings, and every helper reads them.
     */
    private MainActivity main;
    private SettingsFragment settings;

    private void openSettings() {
        // No login happens here, so each test logs in before calling this.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_settings).performClick();
        // settings keeps the last SettingsFragment found and stays null if none is attached, which
        // makes row() throw.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                settings = (SettingsFragment) fragment;
            }
        }
    }

    private View row(int position) {
        RecyclerView list = settings.getListView();
        // Scrolling and then idling the main looper lays the row out, so the view holder at that
        // adapter position exists when it is looked up.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The screen this click opens, or null; screens the other tabs opened are passed over. */
    private Intent click(int position) {
        View row = row(position);
        shadowOf(main).clearNextStartedActivities();
        row.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        // Only the started intent's target class is compared, not its extras.
        return intent.getComponent().getClassName();
    }

    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        loginByEmail();
        openSettings();
        assertEquals(ProfileActivity.class.getName(), screen(click(PROFILE)));
        assertEquals(ChangePasswordActivity.class.getName(), screen(click(CHANGE_PASSWORD)));
        Intent intro = click(INTRO);
        assertEquals(IntroActivity.class.getName(), screen(intro));
        assertEquals(IntroActivity.OpenType.FROM_SETTINGS, intro.getSerializableExtra("EXTRA_OPEN_TYPE"));
        Intent terms = click(TERMS);
        assertEquals(UrlActivity.class.getName(), screen(terms));
        // The Terms row opens UrlActivity with the terms URL as EXTRA_URL, and the Version row's
        // summary reads "1.0".
        assertEquals("https://terms.example/tos.html", terms.getStringExtra("EXTRA_URL"));
        assertEquals("1.0", ((TextView) row(VERSION).findViewById(android.R.id.summary)).getText().toString());

        // Logout is clicked last, since it ends the session and opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), screen(click(LOGOUT)));
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertNull(AccountManager.getInstance().getProfile());
    }

    @Test
    public void changePasswordIsOffForAFacebookAccount() throws Exception {
        // A Facebook login replaces the email login used by the other test.
        Outcome<Void> login = new Outcome<>();
        AccountManager.getInstance().loginWithFacebook(FACEBOOK_TOKEN, login);
        login.succeeded();
        openSettings();
        assertFalse(row(CHANGE_PASSWORD).isEnabled());
        // A disabled row starts nothing when clicked, so click returns null.
        assertNull(click(CHANGE_PASSWORD));
        assertTrue(row(PROFILE).isEnabled());
    }
}
