package gr.valmevex.ui;

import android.content.Intent;
import android.widget.EditText;

import gr.valmevex.AccountManager;
import gr.valmevex.R;
import gr.valmevex.ServerTest;
import gr.valmevex.ui.activities.IntroActivity;
import gr.valmevex.ui.activities.LoginActivity;
import gr.valmevex.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTest {

    private LoginActivity login;

    private void open() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private Intent nextStarted() throws InterruptedException {
        final Intent[] started = new Intent[1];
        waitFor("a screen to open", new Condition() {
            @Override public boolean holds() {
                started[0] = shadowOf(login).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    private void waitForToast(final int resId) throws InterruptedException {
        waitFor("toast", new Condition() {
            @Override public boolean holds() {
                return login.getString(resId).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void emailLoginOpensIntroFirstThenMain() throws Exception {
        open();
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
        type(R.id.fld_username, "not an address");
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
        type(R.id.fld_username, EMAIL);
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());

        type(R.id.fld_password, PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(IntroActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(AccountManager.getInstance().isLoggedIn());

        // A later login: the first one is on record.
        AccountManager.getInstance().logout();
        AccountManager.getInstance().recordFirstTimeLogin();
        open();
        type(R.id.fld_username, EMAIL);
        type(R.id.fld_password, PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void emailLoginRefusals() throws Exception {
        open();
        type(R.id.fld_username, EMAIL);
        login.findViewById(R.id.btn_login).performClick();
        waitForToast(R.string.login_error_invalid_password);

        type(R.id.fld_password, "wrong-password");
        login.findViewById(R.id.btn_login).performClick();
        waitForToast(R.string.error_invalid_password);
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }
}
