package com.fenvolia.taskerm.util;

import android.content.Context;

import net.ixletro.android.taskerm.PrefKeys;

public class TipUtil {
    // tips are on until the user turns them off
    public static boolean shouldShowTips(Context context) {
        return context.getSharedPreferences(PrefKeys.PREFS_NAME, 0).getBoolean(PrefKeys.SHOW_TIPS, true);
    }
}
