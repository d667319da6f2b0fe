package net.ixletro.android.taskerm;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * While the user has it enabled, its window manager can add accessibility overlays, which may lie
 * over the status and navigation bars.
 */
public class MyAccessibilityService extends AccessibilityService {
    private static volatile MyAccessibilityService running;

    /**
     * Null when the service is not running.
     */
    public static WindowManager getWindowManager() {
        MyAccessibilityService service = running;
        return service == null ? null : (WindowManager) service.getSystemService(WINDOW_SERVICE);
    }

    @Override
    protected void onServiceConnected() {
        running = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        running = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
