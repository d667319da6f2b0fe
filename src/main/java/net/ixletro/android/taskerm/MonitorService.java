package net.ixletro.android.taskerm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.content.res.Configuration;
import android.os.IBinder;

import com.fenvolia.taskerm.common.CallInput;
import com.fenvolia.taskerm.state.State;

import java.util.HashSet;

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

    /**
     * An event came in for entry. An entry fires once per set: the caller and the event's values
     * join bundle, and the entry's task runs with bundle as its local variables. The states are
     * not read.
     */
    static void onEntryEvent(MonitorService service, Bundle bundle, State stateA, State stateB,
                             MonitorEntry entry, HashSet set, CallInput input, EventPayload payload) {
        if (!set.add(entry))
            return;
        bundle.putString("%caller", input.getCaller());
        bundle.putAll(payload.getValues());
        ExecuteService.startTask(service, entry.task, 0, entry.profileId, -1, -1, -1, null, null, "monitor", bundle);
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
