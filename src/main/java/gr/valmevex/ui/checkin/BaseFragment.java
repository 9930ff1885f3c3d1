/*
 * Gives UI fragments helpers that act only while isAdded() reports the fragment attached to an
 * Activity. Each toast helper posts its work to that Activity's UI thread. The snackbar helpers
 * keep a single current Snackbar in a field, guarded by the fragment's own monitor, so a new one
 * replaces the old. A foreground flag is set by onFragmentVisible, cleared by onFragmentInvisible
 * and read through isForeground, which lets subclasses skip UI work while not in front. The
 * Up/home menu item is consumed here, and every other item goes to the superclass.
 */
package gr.valmevex.ui.checkin;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sbrukhanda.fragmentviewpager.FragmentVisibilityListener;

import gr.valmevex.R;

import java.io.Serializable;

/**
 * Base class for UI fragments, providing safe methods for running actions or displaying UI
 * alerts, as long as the Fragment is attached to an Activity.
 */
public abstract class BaseFragment extends Fragment implements FragmentVisibilityListener {

    /**
     * Flag indicating whether this fragment is in the foreground or not.
     */
    private boolean foreground;
    /**
     * A {@link Snackbar} instance of the currently displayed Snackbar.
     */
    private Snackbar snackbar;

    /**
     * Returns a serializable value stored in the specified bundle, or NULL if the value is not of
     * the specified type.
     *
     * @param bundle The bundle to extract the argument from.
     * @param key    The key to use for value fetch and type cast.
     * @param type   The type of the argument to return.
     */
    protected final <T> T getSerializableArg(Bundle bundle, String key, Class<T> type) {
        if (bundle == null) {
            throw new NullPointerException("Argument [bundle] cannot be NULL.");
        }
        if (key == null) {
            throw new NullPointerException("Argument [key] cannot be NULL.");
        }
        if (type == null) {
            throw new NullPointerException("Argument [type] cannot be NULL.");
        }
        Serializable arg = bundle.getSerializable(key);
        // isInstance is false for null, so a missing key and a value of another class both yield
        // null rather than a ClassCastException. The unchecked cast below is reached only after
        // this test passes.
        if (!type.isInstance(arg)) {
            return null;
        }
        return (T) arg;
    }

    /**
     * Runs the specified action on the application's main UI thread, but only if the fragment is
     * attached to an Activity.
     *
     * @param action The action to run.
     */
    public final void runIfAdded(Runnable action) {
        // When the fragment is detached, the action is dropped rather than queued. runOnUiThread
        // runs it at once if the caller is already on the UI thread, and otherwise posts it.
        if (isAdded()) {
            getActivity().runOnUiThread(action);
        }
    }

    /**
     * Displays a Toast popup with the specified String resource ID, but only if the fragment is
     * attached to an Activity.
     *
     * @param messageResId The String resource ID to display.
     */
    public final void showShortToast(final int messageResId) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The attachment check is made when the runnable is posted, but the Activity
                    // used as the Toast context is looked up again when the runnable runs on the
                    // UI thread.
                    Toast.makeText(getActivity(), messageResId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Displays a Toast popup with the specified String value, but only if the fragment is attached
     * to an Activity.
     *
     * @param message The String value to display.
     */
    public final void showLongToast(final String message) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This is the same pattern as the resource-ID overloads, with a literal
                    // message and LENGTH_LONG.
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Displays a Toast popup with the specified String resource ID, but only if the fragment is
     * attached to an Activity.
     *
     * @param messageResId The String resource ID to display.
     */
    public final void showLongToast(final int messageResId) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), messageResId, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Displays a Snackbar popup on the specified container View, but only if this fragment is attached to an
     * Activity; otherwise the request is ignored.
     *
     * @param container     The container on which the Snackbar will be displayed.
     * @param messageResId  The String resource ID of the message to display.
     * @param actionResId   The String resource ID of the action name to display, or -1.
     * @param actionHandler The instance to use for handling action taps.
     */
    public final void showSnackbar(View container, int messageResId,
            int actionResId, View.OnClickListener actionHandler) {
        if (container == null) {
            throw new NullPointerException("Argument [container] cannot be NULL.");
        }
        // Valid resource IDs are positive, so zero or a negative value is refused before any UI
        // work.
        if (messageResId <= 0) {
            throw new NullPointerException("Argument [messageResId] must be a valid String "
                    + "resource ID.");
        }
        // The argument checks come before this test, so bad arguments throw even while the
        // fragment is detached; only the display itself is skipped.
        if (!isAdded()) {
            return;
        }
        // Any earlier Snackbar is dismissed before the new one is stored, so the field always
        // holds the newest Snackbar created here.
        dismissSnackbar();
        // Lock sensitive code block to ensure SnackBar creation/display is synchronously executed
        synchronized (this) {
            snackbar = Snackbar.make(container, messageResId, Snackbar.LENGTH_LONG).setDuration(10_000);
            // add action if specified
            if (actionResId > 0) {
                // With actionResId of -1 or 0 this branch is skipped, so actionHandler is never
                // used and may be null in that case.
                snackbar.setAction(actionResId, actionHandler);
                snackbar.setActionTextColor(Color.WHITE);
            }
            // format text to allow 3 lines
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            // findViewById returns null when the layout has no view with that ID, so the
            // three-line limit is applied only when the text view is found.
            if (tv != null) {
                tv.setMaxLines(3);
            }
            snackbar.show();
        }
    }

    /**
     * Dismisses the currently displayed Snackbar popup, but only if fragment is attached to an
     * Activity; otherwise the request is ignored.
     */
    public final void dismissSnackbar() {
        if (!isAdded()) {
            return;
        }
        // Lock sensitive code block to ensure SnackBar state checking/dismissal is synchronously
        // executed
        synchronized (this) {
            // Only a Snackbar for which isShown() returns true is dismissed and cleared. Otherwise the
            // field keeps its reference until showSnackbar overwrites it.
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
                snackbar = null;
            }
        }
    }

    /**
     * Marks this fragment as being in the foreground.
     */
    @Override
    public void onFragmentVisible() {
        foreground = true;
    }

    /**
     * Marks this fragment as no longer being in the foreground.
     */
    @Override
    public void onFragmentInvisible() {
        foreground = false;
    }

    /**
     * Returns TRUE if this fragment is in the foreground, FALSE otherwise.
     *
     * @return boolean
     */
    public boolean isForeground() {
        return foreground;
    }

    /**
     * Returning true marks the home item as handled here. Every other item falls through to the
     * default Fragment handling, which decides its own result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // navigate up from this screen
                NavUtils.navigateUpFromSameTask(getActivity());
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
