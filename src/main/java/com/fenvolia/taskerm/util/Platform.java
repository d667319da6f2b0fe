/*
 * True on Android 8.0 (Oreo, API 26) and later.
 */
package com.fenvolia.taskerm.util;

import android.os.Build;

public class Platform {
    public static boolean isAndroidOreoOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
