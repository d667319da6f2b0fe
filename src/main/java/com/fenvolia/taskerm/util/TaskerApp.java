package com.fenvolia.taskerm.util;

import android.app.Application;
import android.content.SharedPreferences;

import com.fenvolia.taskerm.licensing.LicenceChecker;

import net.ixletro.android.taskerm.LicenceSettings;
import net.ixletro.android.taskerm.StateSpecRegistry;
import net.ixletro.android.taskerm.Util;

public class TaskerApp extends Application {
    private static TaskerApp instance;
    private final LicenceChecker licenceChecker = new LicenceChecker();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // the state pickers and lookups read the states' names
        StateSpecRegistry.loadStateNames(this);
        // The trial counts from the first start; later starts keep that time.
        SharedPreferences prefs = Util.getPrefs(this);
        if (!prefs.contains(LicenceSettings.Keys.installTime)) {
            prefs.edit().putLong(LicenceSettings.Keys.installTime, System.currentTimeMillis()).commit();
        }
    }

    public LicenceChecker getLicenceChecker() {
        return licenceChecker;
    }

    /**
     * The running app, for code that has no context of its own (such as action names).
     */
    public static TaskerApp get() {
        return instance;
    }
}
