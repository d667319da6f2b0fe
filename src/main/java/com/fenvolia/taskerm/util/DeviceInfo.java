package com.fenvolia.taskerm.util;

import android.os.Build;

public class DeviceInfo {
    // TelephonyManager.getMeid came with Android 8
    public static boolean supportsMeid() {
        return Build.VERSION.SDK_INT >= 26;
    }

    // from Android 8 the phone number has a permission of its own
    public static boolean needsPhoneNumbersPermission() {
        return Build.VERSION.SDK_INT >= 26;
    }
}
