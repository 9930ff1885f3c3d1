package gr.valmevex.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

/**
 * Grant check that also takes app-ops state into account, since a runtime grant alone may still be
 * blocked there.
 */
public class PermissionUtils {
    private static final String TAG = PermissionUtils.class.getSimpleName();

    private PermissionUtils() { /* Empty constructor to prevent instantiation. */ }

    /**
     * Checks to see if the specified permission is granted by the user, from within
     * the provided context.
     *
     * @param context Context to check the specified permission from.
     * @param permission Permission to be checked.
     *
     * @return TRUE, if the permission has been granted, FALSE otherwise.
     */
    public static boolean isPermissionGranted(final Context context,
                                              final String permission) {
        if (context == null) {
            throw new NullPointerException("Argument [context] cannot be NULL.");
        }

        // Before API 23 permissions are granted at install time, so every permission is reported
        // as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        final int pid = Process.myPid();
        final int uid = Process.myUid();

        // Make sure it's granted normally.
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return false;
        }

        // Also check that it's granted under app ops.
        final String appOpsPermission = AppOpsManager.permissionToOp(permission);

        // If there's no mapping, we're done.
        if (appOpsPermission == null) {
            return true;
        }

        String packageName = context.getPackageName();

        // If there's a package name, we're good.
        if (packageName != null) {
            // noteProxyOp records the operation and returns its mode; anything other than
            // MODE_ALLOWED (ignored, errored, default) counts as not granted.
            return context.getSystemService(AppOpsManager.class)
                    .noteProxyOp(appOpsPermission, packageName) == AppOpsManager.MODE_ALLOWED;
        }

        // Otherwise, use the first package on this UID's list.
        final String[] packageNames = context.getPackageManager().getPackagesForUid(uid);

        // Make sure we have a package name.
        if (packageNames == null || packageNames.length <= 0) {
            return false;
        }

        packageName = packageNames[0];

        return context.getSystemService(AppOpsManager.class)
                .noteProxyOp(appOpsPermission, packageName) == AppOpsManager.MODE_ALLOWED;
    }
}
