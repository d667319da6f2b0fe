package com.fenvolia.taskerm.helper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// started for events that reach the app while it may be asleep, such as a failed password;
// each start is handled and the service stops
public class HelperMonitorService extends Service {
    public static void startMonitor(final Context context, final Intent intent) {
        context.startService(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
