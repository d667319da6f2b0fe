package com.fenvolia.taskerm.handlers;

import android.app.ActivityManager;
import android.content.Context;

import com.fenvolia.taskerm.util.Clipboard;

import net.ixletro.android.taskerm.Log;

/**
 * Force-stops an app through the system's own call, which needs FORCE_STOP_PACKAGES (a privileged
 * install).
 */
public class AppKiller {
    private final Context context;
    private final String packageName;

    public AppKiller(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    // false when the system refuses
    public Boolean kill() {
        ActivityManager manager = Clipboard.getActivityManager(context);
        try {
            ActivityManager.class.getMethod("forceStopPackage", String.class).invoke(manager, packageName);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.warning("AppKiller", "can't force-stop " + packageName + ": " + e);
            return false;
        }
    }
}
