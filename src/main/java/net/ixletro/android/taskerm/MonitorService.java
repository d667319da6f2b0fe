package net.ixletro.android.taskerm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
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

    // Scenes: the overlay commands of SceneManager, the scene's name in the intent's data

    public static void sendCommand(Context context, Intent intent) {
        context.startService(intent);
    }

    // true when the intent was a scene command
    boolean onSceneCommand(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (action == null)
            return false;
        switch (action) {
            case "net.ixletro.android.tasker.SS":
                SceneManager.showSceneFromBundle(this, intent.getData().toString(), intent.getExtras());
                return true;
            case "net.ixletro.android.tasker.DE":
                SceneManager.destroyElementFromIntent(this, intent.getData().toString(), intent);
                return true;
            case "net.ixletro.android.tasker.CE":
                SceneManager.createElementFromIntent(this, intent.getData().toString(), intent);
                return true;
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onSceneCommand(intent);
        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SceneManager.onConfigurationChanged(this, newConfig);
    }
}
