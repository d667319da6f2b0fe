/*
 * Whether the device runs Android 6.0 (Marshmallow, API 23) or later, or earlier.
 */
package com.fenvolia.taskerm.util;

import android.os.Build;

public class Versions {
    public static boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isBelowMarshmallow() {
        return !isMarshmallowOrAbove();
    }
}
