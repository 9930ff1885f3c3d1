/*
 * Lets a signed-in user edit their profile (name, birth date, gender, region and avatar photo)
 * while showing the account's email and mobile for reading only. An EditableProfile, copied from
 * the account profile or restored from saved state, is the one draft. saveFormData reads the
 * widgets back into it before state is saved and before submitting. Avatar changes go through a
 * context menu: capture starts the camera directly, while picking first passes a storage
 * permission check whose granted listener opens the gallery. Both results come back through
 * onActivityResult, which checks the file before putting its URI in the draft. Submitting
 * validates the form and, on success, sends the draft to AccountManager behind a loading dialog.
 */
package gr.valmevex.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.squareup.picasso.Picasso;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Pattern;
import com.rengwuxian.materialedittext.MaterialEditText;

import gr.valmevex.AccountManager;
import gr.valmevex.ApiCallback;
import gr.valmevex.R;
import gr.valmevex.model.EditableProfile;
import gr.valmevex.model.Gender;
import gr.valmevex.model.UserProfile;
import gr.valmevex.ui.dialogs.LoadingDialog;
import gr.valmevex.ui.widgets.GenderSpinner;
import gr.valmevex.ui.widgets.MaterialDateText;
import gr.valmevex.ui.widgets.RegionSpinner;
import gr.valmevex.utils.FileUtils;
import gr.valmevex.utils.ImageIntents;
import gr.valmevex.utils.PermissionChecker;
import gr.valmevex.utils.ValidationHelper;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class ProfileActivity extends BaseActivity implements Validator.ValidationListener {

    private static final String TAG = ProfileActivity.class.getSimpleName();

    /**
     * Bundle key for the serialized draft, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String EXTRA_UPDATE_FORM = "EXTRA_UPDATE_FORM";
    /**
     * Bundle key for the camera output URI, so a capture survives the screen being recreated.
     */
    private static final String EXTRA_PHOTO_URI = "EXTRA_PHOTO_URI";
    private static final String FILE_NAME = "pixie_profile_photo";

    // 10 MB
    private static final long MAX_UPLOAD_SIZE = 10485760L;

    /**
     * Request codes passed to ImageIntents and matched in onActivityResult to tell camera and
     * gallery results apart, so they must stay distinct.
     */
    private static final int INTENT_CAPTURE = 1;
    private static final int INTENT_PICK = 2;
    /**
     * Request code handed to the permission checker; its answer comes back through
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 5;

    /**
     * Item ids for the avatar context menu, matched in onContextItemSelected.
     */
    private static final int MENU_ACTION_CAPTURE = 1;
    private static final int MENU_ACTION_PICK = 2;
    private static final int MENU_ACTION_REMOVE = 3;
    private static final int MENU_CANCEL = 4;

    /**
     * An empty name fails validation, and onValidationFailed shows this message on the field.
     */
    @NotEmpty(messageResId = R.string.form_error_field_empty)
    private MaterialEditText nameField;

    private MaterialDateText dateOfBirthField;
    private GenderSpinner genderSpinner;
    private RegionSpinner regionSpinner;
    private Button submitButton;
    /**
     * Camera output URI, held only between starting a capture and handling its result, then
     * cleared.
     */
    private Uri photoUri;
    private MaterialEditText emailField;

    /**
     * Accepts an empty value or 69 followed by exactly eight digits, so 6912345678 passes while
     * 2101234567 and 691234567 fail.
     */
    @Pattern(regex = "^$|^69[0-9]{8}$", messageResId = R.string.form_error_invalid_mobile)
    private MaterialEditText mobileField;

    private Validator validator;
    private EditableProfile profileForm;
    private UserProfile user;
    private CircularImageView avatarView;
    private PermissionChecker permissionHelper;
    private LoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setToolbar(R.id.toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.profile_title);

        // The account profile supplies the read-only email and mobile on every creation, while the
        // editable values come from the draft.
        user = AccountManager.getInstance().getProfile();
        // A restored draft keeps unsaved edits across recreation; otherwise the draft starts as a
        // copy of the account profile.
        if (savedInstanceState != null) {
            profileForm = getBundleExtra(savedInstanceState, EXTRA_UPDATE_FORM, EditableProfile.class);
            photoUri = savedInstanceState.getParcelable(EXTRA_PHOTO_URI);
        } else {
            profileForm = new EditableProfile(user);
        }

        avatarView = findViewById(R.id.img_profile);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registering and opening in the same click makes the menu appear on a plain tap
                // instead of a long press.
                registerForContextMenu(v);
                openContextMenu(v);
            }
        });

        emailField = findViewById(R.id.fld_email);
        mobileField = findViewById(R.id.fld_mobile);
        nameField = findViewById(R.id.fld_name);
        dateOfBirthField = findViewById(R.id.fld_date_of_birth);
        genderSpinner = findViewById(R.id.spinner_gender);
        regionSpinner = findViewById(R.id.spinner_city);
        submitButton = findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateForm();
            }
        });

        // Only the gallery path goes through this check: the granted listener continues to
        // pickImageFromGallery and the denied listener shows a toast.
        permissionHelper = new PermissionChecker.Builder(this)
                .setPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})
                .setRationaleTitle(R.string.profile_permission_storage_rationale_title)
                .setRationaleMessage(R.string.profile_permission_storage_rationale_desc)
                .setRationaleAction(R.string.profile_permission_storage_rationale_action)
                .setGrantedListener(new PermissionChecker.PermissionGrantedListener() {
                    @Override
                    public void onPermissionGranted() {
                        pickImageFromGallery();
                    }
                })
                .setDeniedListener(new PermissionChecker.PermissionDeniedListener() {
                    @Override
                    public void onPermissionDenied() {
                        showNoStoragePermission();
                    }
                }).build();
        validator = ValidationHelper.createValidator(this);

        // Show email and mobile only when the profile has them
        if (TextUtils.isEmpty(user.getEmail())) {
            emailField.setVisibility(View.GONE);
        } else {
            emailField.setVisibility(View.VISIBLE);
            emailField.setText(user.getEmail());
        }

        if (TextUtils.isEmpty(user.getMobile())) {
            mobileField.setVisibility(View.GONE);
        } else {
            mobileField.setVisibility(View.VISIBLE);
            mobileField.setText(user.getMobile());
        }

        nameField.setText(profileForm.getName());
        dateOfBirthField.setDate(profileForm.getBirthdate());
        // Passes the current time as the upper limit, so a future birth date cannot be chosen.
        dateOfBirthField.setMaxDate(Calendar.getInstance());
        genderSpinner.setSelected(profileForm.getGender());
        regionSpinner.setSelected(profileForm.getCity());

        // Shows the draft's photo or the placeholder, so a restored draft keeps its chosen avatar.
        refreshAvatar();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.img_profile) {
            menu.setHeaderTitle(R.string.profile_avatar_title);

            // Add available menu actions
            menu.add(Menu.NONE, MENU_ACTION_CAPTURE, 0, getString(R.string.profile_avatar_capture_photo));
            menu.add(Menu.NONE, MENU_ACTION_PICK, 0, getString(R.string.profile_avatar_select_photo));
            // The remove action is offered only when the draft has a photo.
            if (profileForm.hasPhoto()) {
                menu.add(Menu.NONE, MENU_ACTION_REMOVE, 0, getString(R.string.profile_avatar_remove_photo));
            }
            menu.add(Menu.NONE, MENU_CANCEL, 0, getString(R.string.profile_avatar_cancel));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ACTION_CAPTURE:
                // The URI returned here is kept in a field because onActivityResult reads the
                // capture result from this field rather than from the result intent.
                photoUri = ImageIntents.captureImage(this, INTENT_CAPTURE, FILE_NAME);
                break;

            case MENU_ACTION_PICK:
                // Does not open the gallery itself; the checker calls the granted listener,
                // possibly after asking and hearing back through onRequestPermissionsResult.
                permissionHelper.checkFromActivity(this, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                break;

            case MENU_ACTION_REMOVE:
                // Only the draft changes here; the account receives the removal when the form is
                // submitted through updateProfile.
                profileForm.setPhotoUri(null);
                refreshAvatar();
                break;

            case MENU_CANCEL:
                closeContextMenu();
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets the checker run its granted or denied listener for the storage request.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results leave the draft and the avatar untouched.
        if (resultCode == RESULT_OK) {
            // The null check skips a capture that produced no URI. The field is cleared whether or
            // not the photo passed, so a later result cannot reuse it.
            if (requestCode == INTENT_CAPTURE && photoUri != null) {
                if (isValidPhoto(photoUri)) {
                    profileForm.setPhotoUri(photoUri);
                    refreshAvatar();
                } else {
                    showToast(R.string.profile_error_photo);
                }
                photoUri = null;
            }

            if (requestCode == INTENT_PICK) {
                // The gallery returns its selection inside the result intent, which is resolved to
                // a URI here.
                Uri uri = ImageIntents.getResultUri(this, data);
                if (isValidPhoto(uri)) {
                    profileForm.setPhotoUri(uri);
                    refreshAvatar();
                } else {
                    showToast(R.string.profile_error_photo);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        saveFormData();
        // saveFormData runs first so the serialized draft holds the current widget values, not the
        // ones from the last submit.
        outState.putSerializable(EXTRA_UPDATE_FORM, profileForm);
        outState.putParcelable(EXTRA_PHOTO_URI, photoUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // Leaving the screen drops the loading dialog; a callback that arrives later finds the
        // field null and only shows its toast.
        hideProgress();
        super.onPause();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Clears the old name error first, so a name that now passes no longer shows one.
        clearNameError();
        for (ValidationError error : errors) {
            // Errors are routed by widget type because the text and date widgets each have their
            // own setError.
            if (error.getView() instanceof MaterialEditText) {
                ((MaterialEditText) error.getView()).setError(error.getCollatedErrorMessage(this));
            }
            if (error.getView() instanceof MaterialDateText) {
                ((MaterialDateText) error.getView()).setError(error.getCollatedErrorMessage(this));
            }
        }
    }

    @Override
    public void onValidationSucceeded() {
        // Widget values are copied into the draft first, because the draft is what updateProfile
        // receives.
        saveFormData();
        showProgress();
        AccountManager.getInstance().updateProfile(profileForm, new ProfileUpdateCallback());
    }

    private void pickImageFromGallery() {
        ImageIntents.pickImage(this, INTENT_PICK);
    }

    private boolean isValidPhoto(Uri photoUri) {
        boolean isValid = false;
        File photoFile = FileUtils.getFileFromUri(this, photoUri);
        // Rejects a URI that resolves to no file, or to a file larger than 10485760 bytes; a file
        // of exactly that size passes. The extension comparison includes the dot and ignores case,
        // so photo.JPEG passes and photo.gif fails.
        if (photoFile != null && photoFile.length() <= MAX_UPLOAD_SIZE) {
            String ext = FileUtils.getFileExtension(photoFile.getAbsolutePath());
            boolean isPng = ".png".equalsIgnoreCase(ext);
            boolean isJpg = ".jpg".equalsIgnoreCase(ext);
            boolean isJpeg = ".jpeg".equalsIgnoreCase(ext);
            isValid = isPng || isJpg || isJpeg;
        }

        return isValid;
    }

    private void showNoStoragePermission() {
        showToast(R.string.profile_error_no_storage_permission);
    }

    private void validateForm() {
        // The listener is set again before each run, so results always reach this activity.
        validator.setValidationListener(this);
        validator.validate();
    }

    private void refreshAvatar() {
        Uri uri = profileForm.getPhotoUri();
        // With no photo, the placeholder is set directly.
        if (uri != null) {
            Picasso.with(this)
                    .load(uri)
                    .placeholder(R.drawable.ic_profile_placeholder)
                    .fit()
                    .centerCrop()
                    .into(avatarView);
        } else {
            avatarView.setImageResource(R.drawable.ic_profile_placeholder);
        }
    }

    private void clearNameError() {
        nameField.setError(null);
    }

    private void saveFormData() {
        // Email and mobile are not copied, since they are shown only for reading.
        String name = nameField.getText().toString();
        Calendar dateOfBirth = dateOfBirthField.getDate();
        Gender gender = genderSpinner.getSelected();
        String city = regionSpinner.getSelected();

        profileForm.setName(name);
        profileForm.setBirthdate(dateOfBirth);
        profileForm.setGender(gender);
        profileForm.setCity(city);
    }

    private void showProgress() {
        // One dialog is reused while it exists; hideProgress discards it, so the next call builds
        // a new one.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    private void hideProgress() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Both outcomes close the loading dialog and show a toast, and the screen stays open so the
     * user can keep editing.
     */
    private class ProfileUpdateCallback implements ApiCallback {
        @Override
        public void onSuccess() {
            hideProgress();
            showToast(R.string.profile_success_request);
        }

        @Override
        public void onFailure(Exception ex) {
            hideProgress();
            showToast(R.string.profile_error_request);
        }
    }
}
