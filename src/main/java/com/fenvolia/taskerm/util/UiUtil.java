package com.fenvolia.taskerm.util;

import android.app.Activity;

import net.ixletro.android.taskerm.Log;

// what the task editor does around changes to several actions at once
public class UiUtil {
    private static final String TAG = "UiUtil";

    public static void beforeClone(Activity activity) {
        Log.debug(TAG, activity.getLocalClassName() + ": clone");
    }

    public static void beforeToggleEnabled(Activity activity) {
        Log.debug(TAG, activity.getLocalClassName() + ": toggle enabled");
    }

    // under 360 dp across, menu items that would crowd the bar go into the overflow
    public static boolean isNarrowScreen(Activity activity) {
        return activity.getResources().getConfiguration().screenWidthDp < 360;
    }
}
