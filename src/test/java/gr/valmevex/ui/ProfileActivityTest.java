/*
 * Exercises ProfileActivity against the server: the logged-in user's profile fills the form, which
 * is then edited through the controls a user touches (avatar menu, permission callback, gallery or
 * camera result, date picker, spinners), submitted, and checked by refreshing the profile through
 * AccountManager. Photos are served by GalleryProvider, registered as a content provider under an
 * authority, and permission and activity results are fed to the activity by hand through
 * Robolectric shadows. The profile field holds the activity that every helper works on, so a test
 * must build it before calling them.
 */
package gr.valmevex.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import gr.valmevex.AccountManager;
import gr.valmevex.R;
import gr.valmevex.ServerTest;
import gr.valmevex.model.Gender;
import gr.valmevex.model.UserProfile;
import gr.valmevex.ui.activities.ProfileActivity;
import gr.valmevex.ui.widgets.GenderSpinner;
import gr.valmevex.ui.widgets.RegionSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends ServerTest {

    private ProfileActivity profile;

    private EditText field(int id) {
        return profile.findViewById(id);
    }

    private String text(int id) {
        return field(id).getText().toString();
    }

    /** Picks a photo as the user does: the avatar's menu, the storage permission, the gallery. */
    private void pickPhoto(Uri picked) {
        profile.findViewById(R.id.img_profile).performClick();
        // Item 1 of the avatar menu is the gallery choice; item 0, used by the camera test, opens
        // the camera.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Earlier starts are cleared so that the next started activity read below is the one the
        // permission grant triggers.
        shadowOf(profile).clearNextStartedActivities();
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent gallery = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The picked content URI comes back as the result's data, as a gallery app returns it.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private void pickBirthDate(int year, int month, int day) {
        profile.findViewById(R.id.fld_material_date_text).performClick();
        // Idling the main looper lets the date picker fragment be added before it is looked up by
        // tag in the framework FragmentManager.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) profile.getFragmentManager().findFragmentByTag("DatePickerDialog");
        // month is zero-based as in Calendar, so Calendar.JULY with 20 shows as "1991-07-20".
        picker.onDayOfMonthSelected(year, month, day);
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
    }

    @Test
    public void showsAndSavesTheProfile() throws Exception {
        loginByEmail();
        String oldPhoto = AccountManager.getInstance().getProfile().getProfilePhoto();
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        GenderSpinner gender = profile.findViewById(R.id.spinner_gender);
        RegionSpinner city = profile.findViewById(R.id.spinner_city);
        // The form is filled from the logged-in profile before any edit, including the birth date
        // as yyyy-MM-dd.
        assertEquals(EMAIL, text(R.id.fld_email));
        assertEquals(MOBILE, text(R.id.fld_mobile));
        assertEquals("Maria Papadopoulou", text(R.id.fld_name));
        assertEquals("1990-03-05", text(R.id.fld_material_date_text));
        assertEquals(Gender.FEMALE, gender.getSelected());
        assertEquals("Athens", city.getSelected());

        // An empty name stays on the form.
        field(R.id.fld_name).setText("");
        // An empty name must put the empty-field error on the name field, and with no toast the
        // form is not sent.
        profile.findViewById(R.id.btn_submit).performClick();
        assertEquals(profile.getString(R.string.form_error_field_empty),
                ((MaterialEditText) field(R.id.fld_name)).getError().toString());
        assertNull(ShadowToast.getLatestToast());

        File photo = File.createTempFile("avatar", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3});
        }
        // The static path must be set before the provider is registered and the picked URI is
        // read.
        GalleryProvider.path = photo.getAbsolutePath();
        Robolectric.setupContentProvider(GalleryProvider.class, "profile-gallery");
        pickPhoto(Uri.parse("content://profile-gallery/images/7"));
        field(R.id.fld_name).setText("Maria Nikolaou");
        pickBirthDate(1991, Calendar.JULY, 20);
        assertEquals("1991-07-20", text(R.id.fld_material_date_text));
        // Gender index 1 saves as MALE and city index 2 as "Piraeus", as asserted below.
        gender.setSelection(1);
        city.setSelection(2);
        profile.findViewById(R.id.btn_submit).performClick();
        waitForToast(R.string.profile_success_request);

        Outcome<Void> refreshed = new Outcome<>();
        // The saved profile is read back from the server rather than from the form, so each
        // asserted field must have been sent.
        AccountManager.getInstance().refreshProfile(refreshed);
        refreshed.succeeded();
        UserProfile saved = AccountManager.getInstance().getProfile();
        assertEquals("Maria Nikolaou", saved.getFullName());
        assertEquals(1991, saved.getBirthdate().get(Calendar.YEAR));
        assertEquals(20, saved.getBirthdate().get(Calendar.DAY_OF_MONTH));
        assertEquals(Gender.MALE, saved.getGender());
        assertEquals("Piraeus", saved.getCity());
        assertFalse(oldPhoto.equals(saved.getProfilePhoto()));
    }

    @Test
    public void aCameraPhotoSurvivesTheScreenBeingRecreatedAndIsSaved() throws Exception {
        loginByEmail();
        String oldPhoto = AccountManager.getInstance().getProfile().getProfilePhoto();
        // A ResolveInfo for ACTION_IMAGE_CAPTURE makes the capture intent resolve to an activity,
        // so the camera item of the menu has something to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        profile = controller.get();
        profile.findViewById(R.id.img_profile).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent capture = shadowOf(profile).getNextStartedActivity();
        // Bytes are written to GalleryProvider.path after the capture intent is started, as a
        // camera app writes its photo.
        try (FileOutputStream out = new FileOutputStream(GalleryProvider.path)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 4, 5, 6});
        }

        // The system recreates the screen while the camera app is in front.
        profile = controller.recreate().get();
        // The result carries an empty intent, so the recreated screen must still know where the
        // photo was written to save it.
        shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, new Intent());
        profile.findViewById(R.id.btn_submit).performClick();
        waitForToast(R.string.profile_success_request);
        assertNotEquals(oldPhoto, AccountManager.getInstance().getProfile().getProfilePhoto());
    }

    @Test
    public void anInterruptedStoragePermissionRequestCountsAsDenied() throws Exception {
        loginByEmail();
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.img_profile).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        shadowOf(profile).clearNextStartedActivities();
        // Empty permission and result arrays are what an interrupted request returns; the screen
        // must then start no gallery and show the storage permission toast.
        profile.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        assertNull(shadowOf(profile).getNextStartedActivity());
        assertEquals(profile.getString(R.string.profile_error_no_storage_permission), ShadowToast.getTextOfLatestToast());
    }
}
