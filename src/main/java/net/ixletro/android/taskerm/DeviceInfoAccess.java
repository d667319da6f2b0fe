package net.ixletro.android.taskerm;

import android.content.pm.PackageManager;

public class DeviceInfoAccess {
    // the Bluetooth pickers of the argument editors need it
    public static boolean hasFeature(PackageManager pm) {
        return pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }
}
