package com.fenvolia.taskerm.helper;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Keeps the device awake from start to stop, while a request for the helper monitor is handed
 * over, and gives the intent that starts it.
 */
public class ServiceHelper {
    private final Context context;
    private PowerManager.WakeLock wakeLock;

    public ServiceHelper(final Context context) {
        this.context = context;
    }

    public void start() {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "taskerm:helper");
        wakeLock.acquire(10000);
    }

    public Intent getIntent() {
        return new Intent(context, HelperMonitorService.class);
    }

    public void stop() {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        wakeLock = null;
    }
}
