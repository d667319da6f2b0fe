/*
 * ClipDescription extras exist from Android 7 (API 24) on.
 */
package com.fenvolia.taskerm.util;

import android.os.Build;

public class DeviceFeatures {
    public static boolean hasClipDescriptionExtras() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
