/*
 * Drives ChangePasswordActivity against the stub server with a logged-in account. submit() types
 * the three password fields and clicks the submit button; the test first checks the form's field
 * errors, then the toast for a wrong current password while the screen stays open, and last that
 * the right old password closes the screen and leaves a new token that the server accepts.
 */
package gr.valmevex.ui;



import gr.valmevex.AccountManager;
import gr.valmevex.R;
import gr.valmevex.ServerTest;
import gr.valmevex.network.task.GetProfileTask;
import gr.valmevex.ui.activities.ChangePasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest extends ServerTest {

    private ChangePasswordActivity screen;

    /**
     * The fields are filled anew on each call, so each submission starts from the given values.
     */
    private void submit(String oldPassword, String newPassword, String confirmation) {
        type(screen, R.id.fld_password_old, oldPassword);
        type(screen, R.id.fld_password_new, newPassword);
        type(screen, R.id.fld_password_new_confirm, confirmation);
        screen.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void changesThePasswordWithTheRightOldOne() throws Exception {
        loginByEmail();
        String oldToken = AccountManager.getInstance().getAccessToken();
        screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();

        // Both new fields match, so the error shows on the new-password field only, for a value
        // that the form rejects.
        submit(PASSWORD, "Short", "Short");
        assertEquals(screen.getString(R.string.form_error_invalid_password), error(screen, R.id.fld_password_new));
        submit(PASSWORD, "NewPass#1", "NewPass#2");
        // A valid new password clears its own error, and the mismatch is shown on the confirmation
        // field.
        assertNull(error(screen, R.id.fld_password_new));
        assertEquals(screen.getString(R.string.form_error_invalid_password_match), error(screen, R.id.fld_password_new_confirm));

        submit("not-it", "NewPass#1", "NewPass#1");
        // waitForToast runs the main looper until the server's refusal appears as a toast.
        waitForToast(R.string.error_invalid_current_password);
        assertFalse(screen.isFinishing());

        submit(PASSWORD, "NewPass#1", "NewPass#1");
        // The screen closes only after the server accepts the change, so the test waits for that
        // rather than checking at once.
        waitFor("the screen to close", new Condition() {
            @Override public boolean holds() {
                return screen.isFinishing();
            }
        });
        String newToken = AccountManager.getInstance().getAccessToken();
        // A successful change leaves a new token in the account manager.
        assertFalse(newToken.equals(oldToken));
        GetProfileTask withNew = new GetProfileTask(newToken);
        withNew.executeSync();
        assertTrue(withNew.isSucceeded());
    }
}
