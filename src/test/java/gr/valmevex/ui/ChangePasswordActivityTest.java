package gr.valmevex.ui;

import android.widget.EditText;

import com.rengwuxian.materialedittext.MaterialEditText;

import gr.valmevex.AccountManager;
import gr.valmevex.R;
import gr.valmevex.ServerTest;
import gr.valmevex.network.task.GetProfileTask;
import gr.valmevex.ui.activities.ChangePasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest extends ServerTest {

    private ChangePasswordActivity screen;

    private void submit(String oldPassword, String newPassword, String confirmation) {
        ((EditText) screen.findViewById(R.id.fld_password_old)).setText(oldPassword);
        ((EditText) screen.findViewById(R.id.fld_password_new)).setText(newPassword);
        ((EditText) screen.findViewById(R.id.fld_password_new_confirm)).setText(confirmation);
        screen.findViewById(R.id.btn_submit).performClick();
    }

    private String error(int id) {
        CharSequence error = ((MaterialEditText) screen.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void changesThePasswordWithTheRightOldOne() throws Exception {
        loginByEmail();
        String oldToken = AccountManager.getInstance().getAccessToken();
        screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();

        submit(PASSWORD, "Short", "Short");
        assertEquals(screen.getString(R.string.form_error_invalid_password), error(R.id.fld_password_new));
        submit(PASSWORD, "NewPass#1", "NewPass#2");
        assertNull(error(R.id.fld_password_new));
        assertEquals(screen.getString(R.string.form_error_invalid_password_match), error(R.id.fld_password_new_confirm));

        submit("not-it", "NewPass#1", "NewPass#1");
        waitFor("the wrong-password toast", new Condition() {
            @Override public boolean holds() {
                return screen.getString(R.string.error_invalid_current_password).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(screen.isFinishing());

        submit(PASSWORD, "NewPass#1", "NewPass#1");
        waitFor("the screen to close", new Condition() {
            @Override public boolean holds() {
                return screen.isFinishing();
            }
        });
        String newToken = AccountManager.getInstance().getAccessToken();
        assertFalse(newToken.equals(oldToken));
        GetProfileTask withNew = new GetProfileTask(newToken);
        withNew.executeSync();
        assertTrue(withNew.isSucceeded());
    }
}
