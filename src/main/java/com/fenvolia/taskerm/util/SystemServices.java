/*
 * Looks up the window manager from a context's system services, cast to WindowManager.
 */
package com.fenvolia.taskerm.util;

import android.content.Context;
import android.view.WindowManager;

public class SystemServices {
    public static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
