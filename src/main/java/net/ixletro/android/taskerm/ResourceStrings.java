/*
 * Static helpers that look up string and string-array resources, from a Context or directly from
 * its Resources. Most overloads pass through to getString(Resources, ...), which is the single
 * place where the plain lookup or the formatting lookup is chosen.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.res.Resources;

public class ResourceStrings {
    public static String getString(Context context, int resId, Object... args) {
        return getString(context.getResources(), resId, args);
    }

    public static String getString(Resources res, int resId, Object... args) {
        // With no arguments the resource text comes back exactly as stored. With arguments it is
        // used as a format string, so getString(res, id, 3) fills in a placeholder such as %1$d.
        return args.length == 0 ? res.getString(resId) : res.getString(resId, args);
    }

    public static String getResourceString(Resources res, int resId, Object... args) {
        return getString(res, resId, args);
    }

    public static String get(Context context, int resId, Object... args) {
        return getString(context, resId, args);
    }

    public static String getContextString(Context context, int resId, Object... args) {
        return getString(context, resId, args);
    }

    public static String format(Context context, int resId) {
        return getString(context, resId);
    }

    public static String forContext(Context context, int resId) {
        return getString(context, resId);
    }

    public static String forResources(Resources res, int resId) {
        return getString(res, resId);
    }

    // keeps the styling of the resource
    public static CharSequence getText(Context context, int resId) {
        return context.getText(resId);
    }

    public static String[] getStringArray(Resources res, int arrayResId) {
        return res.getStringArray(arrayResId);
    }

    public static String[] getStringArray(Context context, int arrayResId) {
        return getStringArray(context.getResources(), arrayResId);
    }

    public static String[] getArray(Resources res, int arrayResId) {
        return getStringArray(res, arrayResId);
    }

    public static String[] getStrings(Resources res, int[] resIds) {
        // The result has the same length and order as resIds, so resIds[i] becomes strings[i]; an
        // empty array of ids gives an empty result.
        String[] strings = new String[resIds.length];
        for (int i = 0; i < resIds.length; i++)
            strings[i] = getString(res, resIds[i]);
        return strings;
    }
}
