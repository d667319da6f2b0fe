package net.ixletro.android.taskerm;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Icons that the scenes' elements share: each is loaded once, until release.
 */
public class SharedResources {
    private static final Map<String, Drawable> icons = new HashMap<>();

    /**
     * Null when the icon can't be loaded; that is not kept, so a later call tries again.
     */
    public static synchronized Drawable getIcon(Context context, TaskIcon icon) {
        String key = icon.isCustom() + ":" + icon.getDescription();
        Drawable d = icons.get(key);
        if (d == null) {
            d = icon.getDrawable(context);
            if (d != null)
                icons.put(key, d);
        }
        return d;
    }

    public static synchronized void release() {
        icons.clear();
    }
}
