package gr.valmevex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a permission request in two rounds: the first check asks the system (after a rationale
 * dialog if needed), and every later check only reads the current grant state and reports it. One
 * instance handles one request at a time.
 */
public class PermissionChecker {
    private final String[] permissions;

    private final CharSequence rationaleTitle;
    private final CharSequence rationaleMessage;
    private final CharSequence rationaleAction;

    private final PermissionGrantedListener grantedListener;
    private final PermissionDeniedListener deniedListener;

    /**
     * Set while a request is in flight so that repeated checks before the result arrives are
     * ignored instead of asking again.
     */
    private AtomicBoolean requestPending;

    /**
     * -1 means no request is waiting; a result carrying any other code is matched against this.
     */
    private int requestCode;
    /**
     * Once true, it is never reset, so every later check reads the grant state directly and never
     * shows the system dialog again.
     */
    private boolean requested;

    private PermissionChecker(final String[] permissions,
                              final CharSequence rationaleTitle,
                              final CharSequence rationaleMessage,
                              final CharSequence rationaleAction,
                              final PermissionGrantedListener grantedListener,
                              final PermissionDeniedListener deniedListener) {
        this.permissions       = permissions;
        this.rationaleTitle    = rationaleTitle;
        this.rationaleMessage  = rationaleMessage;
        this.rationaleAction   = rationaleAction;
        this.grantedListener   = grantedListener;
        this.deniedListener    = deniedListener;
        this.requestPending    = new AtomicBoolean(false);
        this.requestCode       = -1;
        this.requested         = false;
    }

    /**
     * Requests permissions from the provided activity.
     *
     * @param activity Activity to request permission(s) from.
     * @param requestCode Code to be used for permission request.
     */
    private void requestFromActivity(final Activity activity,
                                     final int requestCode) {
        // The code and flag are set before the system call so that a result delivered at once
        // still matches.
        this.requestCode = requestCode;
        this.requested   = true;
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Requests permissions from the provided fragment.
     *
     * @param fragment Fragment to request permission(s) from.
     * @param requestCode Code to be used for permission request.
     */
    private void requestFromFragment(final Fragment fragment,
                                      final int requestCode) {
        this.requestCode = requestCode;
        this.requested   = true;
        fragment.requestPermissions(permissions, requestCode);
    }

    /**
     * Displays the rationale to the user from the provided {@link Activity},
     * and requests permissions after that.
     *
     * @param activity Activity to request permission(s) from.
     * @param requestCode Code to be used for permission request.
     */
    private void showRationaleFromActivity(final Activity activity,
                                           final int requestCode) {
        // The dialog cannot be cancelled, so the only way out is the action button, which always
        // goes on to the real request.
        new AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setCancelable(false)
                .setTitle(rationaleTitle)
                .setMessage(rationaleMessage)
                .setPositiveButton(rationaleAction, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        requestFromActivity(activity, requestCode);
                    }
                })
                .show();
    }

    /**
     * Displays the rationale to the user from the provided {@link Fragment},
     * and requests permissions after that.
     *
     * @param fragment Fragment to request permission(s) from.
     * @param requestCode Code to be used for permission request.
     */
    private void showRationaleFromFragment(final Fragment fragment,
                                           final int requestCode) {
        new AlertDialog.Builder(fragment.getActivity(),
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setCancelable(false)
                .setTitle(rationaleTitle)
                .setMessage(rationaleMessage)
                .setPositiveButton(rationaleAction, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        requestFromFragment(fragment, requestCode);
                    }
                })
                .show();
    }

    /**
     * Should be called from within the
     * {@link Activity#onRequestPermissionsResult(int, String[], int[])}
     * or
     * {@link Fragment#onRequestPermissionsResult(int, String[], int[])}
     * method.
     *
     * @param requestCode Code of the finished permission request.
     * @param permissions Permissions that were requested.
     * @param grantResults Grant results of the requested permissions.
     */
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Results for other request codes are ignored, so several checkers can share one
        // onRequestPermissionsResult callback.
        if (this.requestCode == requestCode) {
            requestPending.set(false);
            // Reset so that a second delivery of the same result is ignored.
            this.requestCode = -1;

            // Any single denial counts as a denial of the whole set. An empty result array, from a
            // request the system interrupted, counts as denied.
            boolean granted = grantResults.length > 0;

            for (int res : grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            if (granted) {
                grantedListener.onPermissionGranted();
            } else {
                deniedListener.onPermissionDenied();
            }
        }
    }

    /**
     * Verifies permissions from the activity specified.
     *
     * @param activity Activity to check permissions from.
     * @param requestCode Code to be used for permission request.
     */
    public void checkFromActivity(final Activity activity,
                                  final int requestCode) {
        if (activity == null) {
            throw new NullPointerException("Argument [activity] cannot be NULL.");
        }

        // Only one check can start at a time; a call made while a request is pending returns
        // without notifying either listener.
        if (!requestPending.compareAndSet(false, true)) {
            return;
        }

        if (this.requested) {
            // No asynchronous request follows in this branch, so the pending flag is cleared at
            // once.
            requestPending.set(false);

            boolean permissionsGranted = true;

            for (String currentPermission : permissions) {
                if (!PermissionUtils.isPermissionGranted(activity, currentPermission)) {
                    permissionsGranted = false;
                    break;
                }
            }

            if (permissionsGranted) {
                grantedListener.onPermissionGranted();
            } else {
                deniedListener.onPermissionDenied();
            }
        } else {
            // As in the fragment path, the rationale shows when any one permission asks for it.
            boolean showRationale = false;

            // If any permission should be shown rationale, then show them all at once.
            for (String currentPermission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, currentPermission)) {
                    showRationale = true;
                    break;
                }
            }

            if (showRationale) {
                showRationaleFromActivity(activity, requestCode);
            } else {
                requestFromActivity(activity, requestCode);
            }
        }
    }

    /**
     * Verifies permissions from the fragment specified.
     *
     * @param fragment Fragment to check permissions from.
     * @param requestCode Code to be used for permission request.
     */
    public void checkFromFragment(final Fragment fragment,
                                   final int requestCode) {
        if (fragment == null) {
            throw new NullPointerException("Argument [fragment] cannot be NULL.");
        }

        if (!requestPending.compareAndSet(false, true)) {
            return;
        }

        if (this.requested) {
            requestPending.set(false);

            boolean permissionsGranted = true;

            for (String currentPermission : permissions) {
                if (!PermissionUtils.isPermissionGranted(fragment.getContext(), currentPermission)) {
                    permissionsGranted = false;
                    break;
                }
            }

            if (permissionsGranted) {
                grantedListener.onPermissionGranted();
            } else {
                deniedListener.onPermissionDenied();
            }
        } else {
            // This starts false, unlike the activity path, and turns true on the first permission
            // that asks for a rationale.
            boolean showRationale = false;

            // If any permission should be shown rationale, then show them all at once.
            for (String currentPermission : permissions) {
                if (fragment.shouldShowRequestPermissionRationale(currentPermission)) {
                    showRationale = true;
                    break;
                }
            }

            if (showRationale) {
                showRationaleFromFragment(fragment, requestCode);
            } else {
                requestFromFragment(fragment, requestCode);
            }
        }
    }

    /**
     * Every setter must be called before build(); rationale texts are read from resources through
     * the given context at set time.
     */
    public static class Builder {
        private final Context context;

        private String[] permissions;

        private CharSequence rationaleTitle;
        private CharSequence rationaleMessage;
        private CharSequence rationaleAction;

        private PermissionGrantedListener grantedListener;
        private PermissionDeniedListener deniedListener;

        public Builder(final Context context) {
            if (context == null) {
                throw new NullPointerException("Argument [context] cannot be NULL.");
            }

            this.context = context;
        }

        public Builder setRationaleTitle(final int resourceId) {
            this.rationaleTitle = context.getText(resourceId);
            return this;
        }

        public Builder setRationaleMessage(final int resourceId) {
            this.rationaleMessage = context.getText(resourceId);
            return this;
        }

        public Builder setRationaleAction(final int resourceId) {
            this.rationaleAction = context.getText(resourceId);
            return this;
        }

        public Builder setGrantedListener(final PermissionGrantedListener grantedListener) {
            this.grantedListener = grantedListener;
            return this;
        }

        public Builder setDeniedListener(final PermissionDeniedListener deniedListener) {
            this.deniedListener = deniedListener;
            return this;
        }

        /**
         * The array is kept by reference and handed on to the checker as it is.
         */
        public Builder setPermissions(final String... permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * The checks run in a fixed order, so the first missing value is the one reported. An
         * empty permission array passes, and the checker then reports a grant every time.
         */
        public PermissionChecker build() {
            // First make some checks.
            if (permissions == null) {
                throw new IllegalStateException("Cannot build PermissionChecker without "
                        + "requested permissions.");
            } else {
                for (String currentPermission : permissions) {
                    if (TextUtils.isEmpty(currentPermission)) {
                        throw new IllegalStateException("Cannot build PermissionChecker without "
                                + "valid permissions.");
                    }
                }
            }

            if (TextUtils.isEmpty(rationaleTitle)) {
                throw new IllegalStateException("Cannot build PermissionChecker without "
                        + "rationale title.");
            }

            if (TextUtils.isEmpty(rationaleMessage)) {
                throw new IllegalStateException("Cannot build PermissionChecker without "
                        + "rationale message.");
            }

            if (TextUtils.isEmpty(rationaleAction)) {
                throw new IllegalStateException("Cannot build PermissionChecker without "
                        + "rationale action text.");
            }

            if (grantedListener == null) {
                throw new IllegalStateException("Cannot build PermissionChecker without "
                        + "on permission granted callback.");
            }

            if (deniedListener == null) {
                throw new IllegalStateException("Cannot build PermissionChecker without "
                        + "on permission denied callback.");
            }

            return new PermissionChecker(this.permissions,
                                         this.rationaleTitle,
                                         this.rationaleMessage,
                                         this.rationaleAction,
                                         this.grantedListener,
                                         this.deniedListener);
        }
    }

    public interface PermissionGrantedListener {
        void onPermissionGranted();
    }

    public interface PermissionDeniedListener {
        void onPermissionDenied();
    }
}
