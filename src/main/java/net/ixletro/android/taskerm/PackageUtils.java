/*
 * Checks whether a package is installed by asking PackageManager for its info. A null name, or a
 * NameNotFoundException, gives false.
 */
package net.ixletro.android.taskerm;

import android.content.pm.PackageManager;

public class PackageUtils {
    public static boolean isInstalled(final PackageManager pm, final String pkg) {
        if (pkg == null)
            return false;
        try {
            pm.getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
