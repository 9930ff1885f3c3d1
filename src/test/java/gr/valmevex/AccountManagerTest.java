/*
 * Tests AccountManager against the stub server that ServerTest starts and points the app at before
 * each test. Each test calls an account operation with an Outcome as its callback, then blocks
 * with succeeded(), which fails on any error, or failedWith(), which expects an AuthException
 * cause with a given message text. The tests cover e-mail, SMS and Facebook login, registration,
 * password reset and change, profile refresh and update with a photo, and a refused token.
 * Operations that need a session call loginByEmail() first, so that AccountManager holds a token.
 */
package gr.valmevex;

import android.net.Uri;

import gr.valmevex.model.EditableProfile;
import gr.valmevex.model.Gender;
import gr.valmevex.model.ProfileDraft;
import gr.valmevex.model.UserProfile;
import gr.valmevex.network.task.GetProfileTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest extends ServerTest {

    /**
     * The singleton is fetched on each call rather than kept in a field.
     */
    private AccountManager accounts() {
        return AccountManager.getInstance();
    }

    @Test
    public void emailLoginStoresTheSession() throws Exception {
        // Precondition: a test starts with no session.
        assertFalse(accounts().isLoggedIn());
        loginByEmail();

        assertTrue(accounts().isLoggedIn());
        assertNotNull(accounts().getCredentials().getIdToken());
        assertTrue(accounts().getAccount().hasProvider(gr.valmevex.auth.UserAccount.Provider.AUTH0));
        assertEquals(EMAIL, accounts().getProfile().getEmail());
        // Running GetProfileTask synchronously with the stored access token checks that the server
        // accepts the token, not only that one is stored.
        assertTrue(new GetProfileTask(accounts().getAccessToken()).executeSync() != null);
        // The first-time flag stays set after login until recordFirstTimeLogin() is called.
        assertTrue(accounts().isFirstTimeLogin());
        accounts().recordFirstTimeLogin();
        assertFalse(accounts().isFirstTimeLogin());
    }

    @Test
    public void emailLoginRefusals() throws Exception {
        Outcome<Void> wrong = new Outcome<>();
        accounts().loginWithEmail(EMAIL, "wrong-password", wrong);
        // failedWith compares the AuthException's localized message with this string resource, so
        // each refusal is told apart by its message.
        wrong.failedWith(R.string.error_invalid_password);

        Outcome<Void> unverified = new Outcome<>();
        // A correct password for an account that the test expects to be unverified is refused with
        // its own message.
        accounts().loginWithEmail("nikos@example.com", "Nikos#2024", unverified);
        unverified.failedWith(R.string.error_unverified_email);
        // Neither refusal leaves a session behind.
        assertFalse(accounts().isLoggedIn());
    }

    @Test
    public void mobileLoginWithTheTextedCode() throws Exception {
        Outcome<Boolean> known = new Outcome<>();
        // checkAccountExists takes the bare number and reports through the result, not through a
        // failure, so an unknown number still succeeds with false.
        accounts().checkAccountExists(MOBILE, known);
        assertTrue(known.succeeded().result);
        Outcome<Boolean> unknown = new Outcome<>();
        accounts().checkAccountExists("6999999999", unknown);
        assertFalse(unknown.succeeded().result);

        // The screen sends the number with the country code.
        Outcome<Void> sent = new Outcome<>();
        accounts().sendSmsCode("+30" + MOBILE, sent);
        sent.succeeded();
        // The code is read from the stub server's record of what it sent, since no real text
        // message exists.
        String code = server.lastSmsCode(MOBILE);

        Outcome<Void> wrong = new Outcome<>();
        // Picks a code that surely differs from the real one: if the sent code is "000000" the
        // wrong guess is "111111", otherwise it is "000000".
        accounts().verifySmsCode("+30" + MOBILE, code.equals("000000") ? "111111" : "000000", wrong);
        wrong.failedWith(R.string.error_invalid_sms_code);

        Outcome<Void> verified = new Outcome<>();
        accounts().verifySmsCode("+30" + MOBILE, code, verified);
        verified.succeeded();
        assertTrue(accounts().isLoggedIn());
        // The test expects the mobile number's account to be the same one as the e-mail account.
        assertEquals(EMAIL, accounts().getProfile().getEmail());
    }

    @Test
    public void facebookLogin() throws Exception {
        Outcome<Void> unknown = new Outcome<>();
        // A token that the stub does not know is refused with the Facebook-specific message.
        accounts().loginWithFacebook("not-a-token", unknown);
        unknown.failedWith(R.string.error_invalid_facebook_token);

        Outcome<Void> login = new Outcome<>();
        accounts().loginWithFacebook(FACEBOOK_TOKEN, login);
        login.succeeded();
        assertEquals(EMAIL, accounts().getProfile().getEmail());
        // The account now records the Facebook provider.
        assertTrue(accounts().getAccount().hasProvider(gr.valmevex.auth.UserAccount.Provider.FACEBOOK));
    }

    @Test
    public void registerCreatesTheUserOnce() throws Exception {
        ProfileDraft form = new ProfileDraft();
        form.setEmail("eleni@example.com");
        form.setName("Eleni Georgiou");
        form.setCity("Athens");
        form.setGender(Gender.FEMALE);
        Calendar birthdate = Calendar.getInstance();
        // Calendar.set(year, month, day) keeps the current time of day; months are zero-based
        // constants.
        birthdate.set(1992, Calendar.MARCH, 3);
        form.setBirthdate(birthdate);

        Outcome<Void> created = new Outcome<>();
        // The draft carries the profile fields and the password is passed separately.
        accounts().register(form, "secret12", created);
        created.succeeded();
        Outcome<Boolean> exists = new Outcome<>();
        accounts().checkAccountExists("eleni@example.com", exists);
        // The account is known to the server as soon as registration succeeds.
        assertTrue(exists.succeeded().result);
        // Its e-mail waits for verification.
        Outcome<Void> login = new Outcome<>();
        accounts().loginWithEmail("eleni@example.com", "secret12", login);
        // A new account cannot log in yet, because its e-mail still waits for verification.
        login.failedWith(R.string.error_unverified_email);

        // The same draft with the e-mail of the existing account must be refused, so registration
        // never creates a duplicate.
        form.setEmail(EMAIL);
        Outcome<Void> again = new Outcome<>();
        accounts().register(form, "secret12", again);
        again.failedWith(R.string.error_user_exists);
    }

    @Test
    public void resetPasswordForAKnownEmail() throws Exception {
        Outcome<Void> reset = new Outcome<>();
        accounts().resetPassword(EMAIL, reset);
        // Only the success of the call is checked.
        reset.succeeded();
    }

    @Test
    public void profileRefreshAndUpdateWithPhoto() throws Exception {
        loginByEmail();
        Outcome<Void> refreshed = new Outcome<>();
        accounts().refreshProfile(refreshed);
        refreshed.succeeded();

        // A small temporary file with a .jpg suffix serves as the picked photo.
        File photo = File.createTempFile("avatar", ".jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3});
        out.close();
        // GalleryProvider answers any query with this path in its DATA column, so the content Uri
        // set below resolves to the temporary file.
        GalleryProvider.path = photo.getAbsolutePath();
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery");

        // The editable copy starts from the current profile, so fields left unset keep their
        // values.
        EditableProfile edit = new EditableProfile(accounts().getProfile());
        edit.setName("Maria Nikolaou");
        edit.setCity("Piraeus");
        edit.setGender(Gender.FEMALE);
        Calendar birthdate = Calendar.getInstance();
        birthdate.set(1990, Calendar.JUNE, 15);
        edit.setBirthdate(birthdate);
        edit.setPhotoUri(Uri.parse("content://gallery/images/1"));
        Outcome<Void> updated = new Outcome<>();
        accounts().updateProfile(edit, updated);
        updated.succeeded();

        UserProfile local = accounts().getProfile();
        assertEquals("Maria Nikolaou", local.getFullName());
        // The local profile holds a photo right after the update.
        assertNotNull(local.getProfilePhoto());

        // The server holds the change: a refresh brings it back.
        Outcome<Void> again = new Outcome<>();
        // Refreshing replaces the local profile with the server's copy, so the checks below show
        // what the server stored.
        accounts().refreshProfile(again);
        again.succeeded();
        UserProfile remote = accounts().getProfile();
        assertEquals("Maria Nikolaou", remote.getFullName());
        assertEquals("Piraeus", remote.getCity());
        assertEquals(Gender.FEMALE, remote.getGender());
        assertEquals(1990, remote.getBirthdate().get(Calendar.YEAR));
        // The same photo value after the refresh shows the server kept the uploaded photo.
        assertEquals(local.getProfilePhoto(), remote.getProfilePhoto());
    }

    @Test
    public void changePasswordChecksTheOldOneAndReplacesTheToken() throws Exception {
        loginByEmail();
        // The token is kept to show later that the server no longer accepts it.
        String oldToken = accounts().getAccessToken();

        Outcome<Void> wrong = new Outcome<>();
        // The new password and its confirmation match, so only the wrong current password can
        // cause the refusal.
        accounts().changePassword("not-it", "NewPass#1", "NewPass#1", wrong);
        wrong.failedWith(R.string.error_invalid_current_password);

        Outcome<Void> changed = new Outcome<>();
        accounts().changePassword(PASSWORD, "NewPass#1", "NewPass#1", changed);
        changed.succeeded();
        String newToken = accounts().getAccessToken();
        // A successful change must issue a new token.
        assertFalse(oldToken.equals(newToken));
        GetProfileTask withNew = new GetProfileTask(newToken);
        withNew.executeSync();
        assertTrue(withNew.isSucceeded());
        GetProfileTask withOld = new GetProfileTask(oldToken);
        withOld.executeSync();
        // The server must refuse the replaced token.
        assertFalse(withOld.isSucceeded());
    }

    @Test
    public void refusedTokenAsksForReauthAndLogoutClears() throws Exception {
        loginByEmail();
        // A token that the server did not issue, or that a password change replaced.
        PreferenceHelper.AccountStorage.saveToken(app, "revoked-token");

        Outcome<Void> refresh = new Outcome<>();
        accounts().refreshProfile(refresh);
        // await() rather than failedWith, because only the presence of a failure is checked, not
        // its type.
        refresh.await();
        assertNotNull(refresh.failure);
        // A refused token must leave the manager asking for a new login.
        assertTrue(accounts().isReauthRequired());

        accounts().logout();
        assertFalse(accounts().isLoggedIn());
        // Logout clears both the session and the cached profile.
        assertNull(accounts().getProfile());
    }
}
