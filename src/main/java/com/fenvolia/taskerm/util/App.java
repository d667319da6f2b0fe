package com.fenvolia.taskerm.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * An app by package name.
 */
public class App {
    private final String packageName;

    private App(String packageName) {
        this.packageName = packageName;
    }

    /**
     * The text is trimmed; if it is not an installed package but the label of an installed app
     * (any case), that app's package is taken.
     */
    public static App get(Context context, String pkgOrLabel) {
        String text = pkgOrLabel.trim();
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo(text, 0);
            return new App(text);
        } catch (PackageManager.NameNotFoundException e) {
            for (ApplicationInfo info : pm.getInstalledApplications(0))
                if (pm.getApplicationLabel(info).toString().equalsIgnoreCase(text))
                    return new App(info.packageName);
        }
        return new App(text);
    }

    public String getPackageName() {
        return packageName;
    }
}
