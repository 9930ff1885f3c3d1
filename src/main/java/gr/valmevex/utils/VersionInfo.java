package gr.valmevex.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionInfo {

    private VersionInfo() {

    }

    /**
     * @return The versionName of the manifest, or an empty string if the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
