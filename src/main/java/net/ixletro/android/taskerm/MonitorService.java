package net.ixletro.android.taskerm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class MonitorService extends Service {
    public static final String PREF_FOREGROUND = "monitorForeground";

    /** Records whether the monitor is to run as a foreground service. */
    public static void setForeground(Context context, boolean foreground) {
        Util.getPrefs(context).edit().putBoolean(PREF_FOREGROUND, foreground).apply();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
