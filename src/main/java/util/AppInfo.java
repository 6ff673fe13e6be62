/*
 * Looks up this package's own PackageInfo and returns its versionName, with an empty string as the
 * fallback.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The installed app's versionName, or "" when the package manager has none.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package also gives the empty string, so callers never receive null.
            return "";
        }
    }
}
