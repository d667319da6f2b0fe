package net.ixletro.android.taskerm;

import android.content.Context;
import android.util.TypedValue;

public class LockIconRes {
    // the drawable resource that the context's theme gives a reference attribute
    public static int resolveAttr(final Context context, final int attrId) {
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrId, value, true);
        return value.resourceId;
    }
}
