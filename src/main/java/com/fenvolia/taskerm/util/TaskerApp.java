package com.fenvolia.taskerm.util;

import android.app.Application;
import android.content.SharedPreferences;

import com.fenvolia.taskerm.licensing.LicenceChecker;

import net.ixletro.android.taskerm.LicenceSettings;
import net.ixletro.android.taskerm.Util;

public class TaskerApp extends Application {
    private final LicenceChecker licenceChecker = new LicenceChecker();

    @Override
    public void onCreate() {
        super.onCreate();
        // The trial counts from the first start; later starts keep that time.
        SharedPreferences prefs = Util.getPrefs(this);
        if (!prefs.contains(LicenceSettings.Keys.installTime)) {
            prefs.edit().putLong(LicenceSettings.Keys.installTime, System.currentTimeMillis()).commit();
        }
    }

    public LicenceChecker getLicenceChecker() {
        return licenceChecker;
    }
}
