package com.fenvolia.taskerm.util;

import android.os.Build;
import android.view.WindowManager;

import net.ixletro.android.taskerm.MyAccessibilityService;

/**
 * Window types of scene overlays. With allowSL and the accessibility service running, an overlay
 * is the service's (it may cover the system bars); else it is the app's own overlay.
 */
public class OverlayWindowUtil {

    // scenes can be shown through the accessibility service
    public static boolean isSceneServiceEnabled() {
        return MyAccessibilityService.getWindowManager() != null;
    }

    // overlays that take touches
    @SuppressWarnings("deprecation")
    public static int getWindowType(boolean allowSL) {
        return type(allowSL, WindowManager.LayoutParams.TYPE_PHONE);
    }

    // overlays that let touches through
    @SuppressWarnings("deprecation")
    public static int getOverlayWindowType(boolean allowSL) {
        return type(allowSL, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
    }

    // before Android 8 each kind of overlay had a type of its own
    private static int type(boolean allowSL, int oldType) {
        if (allowSL && isSceneServiceEnabled())
            return WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : oldType;
    }
}
