package gr.valmevex.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * Helpers for starting camera-capture and gallery-pick intents and reading their results.
 */
public class ImageIntents {
    private static final String TAG = ImageIntents.class.getSimpleName();

    /**
     * Derived from the class hash, so both values change between runs and can be negative; neither
     * captureImage nor pickImage uses them, because callers pass their own codes.
     */
    private static final int CAPTURE_REQUEST_CODE = ImageIntents.class.hashCode() + 1;
    private static final int PICK_REQUEST_CODE = ImageIntents.class.hashCode() + 2;

    private ImageIntents() { /* Empty constructor to prevent instantiation. */ }

    /**
     * Creates and launches an intent which will capture an image and return it to
     * the provided {@link Activity}, using the provided request code.
     *
     * @param activity Activity to receive the result of image capture.
     * @param requestCode Code to be used as request code for {@link Activity}.
     * @param fileNamePrefix Prefix of the name of the file to store the resulting capture.
     * @return Uri of created image, null if not possible to create the intent.
     */
    public static Uri captureImage(final Activity activity,
                                   final int requestCode,
                                   final String fileNamePrefix) {
        if (activity == null) {
            throw new NullPointerException("Argument [activity] cannot be NULL.");
        }

        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Without a camera app to handle the intent, nothing is created or started, and null is
        // returned.
        if (captureIntent.resolveActivity(activity.getPackageManager()) != null) {
            final File imageFile;
            try {
                // createTempFile adds a random part between the prefix and ".jpg", so names do not
                // collide. The prefix must be at least three characters long, or an
                // IllegalArgumentException is thrown and not caught here.
                imageFile = File.createTempFile(
                        fileNamePrefix,
                        ".jpg",
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES));
            } catch (IOException e) {
                DebugLog.logError(TAG, "Could not create image file.", e);
                return null;
            }

            // The camera writes the full image to this file. The returned Uri points to it,
            // because data in the result intent may be empty when EXTRA_OUTPUT is set.
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));

            activity.startActivityForResult(captureIntent, requestCode);

            return Uri.fromFile(imageFile);
        }

        return null;
    }

    /**
     * Returns the resulting URI from an image pick or capture intent after its result
     * code is dispatched to the target in {@link Activity#onActivityResult(int, int, Intent)}.
     *
     * @param activity Activity receiving the resulting intent.
     * @param resultIntent Intent of the resulting intent.
     * @return The URI of the image pick or capture.
     */
    public static Uri getResultUri(final Activity activity,
                                   final Intent resultIntent) {
        if (activity == null) {
            throw new NullPointerException("Argument [activity] cannot be NULL.");
        }

        if (resultIntent == null) {
            throw new NullPointerException("Argument [intent] cannot be NULL.");
        }

        // For a pick this is the chosen content Uri; for a capture with EXTRA_OUTPUT it may be
        // null, so use the Uri that captureImage returned instead.
        return resultIntent.getData();
    }

    public static boolean pickImage(final Activity activity,
                                    final int requestCode) {
        if (activity == null) {
            throw new NullPointerException("Argument [activity] cannot be NULL.");
        }

        final Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");

        activity.startActivityForResult(pickIntent, requestCode);

        // Always true; whether any app handles the intent is not checked here.
        return true;
    }
}
