package net.ixletro.android.taskerm;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class LockIconRes {
    // the drawable resource that the context's theme gives a reference attribute
    public static int resolveAttr(final Context context, final int attrId) {
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrId, value, true);
        return value.resourceId;
    }

    // Argument editors: icons and colours from the theme

    // the frame drawn round previews
    public static int getFrameColour(Context context) {
        return getIconColour(context);
    }

    public static int dpToPx(int dp) {
        return CollectionUtil.dpToPx(dp);
    }

    // null when the theme doesn't set the attribute
    public static Drawable getAttrDrawable(Context context, int attrId) {
        int id = resolveAttr(context, attrId);
        return id == 0 ? null : context.getDrawable(id);
    }

    // the app's theme shows icons in their own colours
    public static boolean isTintedTheme() {
        return false;
    }

    public static int getIconColour(Context context) {
        return getAttrColour(context, android.R.attr.textColorPrimary, "LockIconRes");
    }

    public static boolean isDarkColour(int colour) {
        return Color.luminance(colour) < 0.5f;
    }

    public static boolean isLightTheme(Context context) {
        return !isDarkColour(getAttrColour(context, android.R.attr.colorBackground, "LockIconRes"));
    }

    // 0 when the theme doesn't set the attribute; callerTag only goes into the log
    public static int getAttrColour(Context context, int attrId, String callerTag) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrId, value, true)) {
            Log.warn(callerTag, "no colour attribute " + attrId);
            return 0;
        }
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    // the drawable that the app's theme gives a reference attribute, also for a service's context
    public static Drawable getDrawableFromAttr(final Context context, final int attrId) {
        return context.getDrawable(resolveAttr(new ContextThemeWrapper(context, R.style.AppTheme), attrId));
    }

    // Task editor

    public static int getDimensionPx(Context context, int dimenRes) {
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    // the app's themes are Material ones from Android 5 on
    public static boolean isMaterial() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
