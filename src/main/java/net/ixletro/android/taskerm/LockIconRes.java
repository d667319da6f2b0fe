package net.ixletro.android.taskerm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class LockIconRes {
    // the drawable resource that the context's theme gives a reference attribute
    public static int resolveAttr(final Context context, final int attrId) {
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrId, value, true);
        return value.resourceId;
    }

    // the drawable that the app's theme gives a reference attribute, also for a service's context
    public static Drawable getDrawableFromAttr(final Context context, final int attrId) {
        return context.getDrawable(resolveAttr(new ContextThemeWrapper(context, R.style.AppTheme), attrId));
    }
}
