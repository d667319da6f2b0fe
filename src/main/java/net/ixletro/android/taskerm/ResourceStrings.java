package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.res.Resources;

public class ResourceStrings {
    public static String getString(Context context, int resId, Object... args) {
        return getString(context.getResources(), resId, args);
    }

    public static String getString(Resources res, int resId, Object... args) {
        return args.length == 0 ? res.getString(resId) : res.getString(resId, args);
    }

    public static String getResourceString(Resources res, int resId, Object... args) {
        return getString(res, resId, args);
    }
}
