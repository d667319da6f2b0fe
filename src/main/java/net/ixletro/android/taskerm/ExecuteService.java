package net.ixletro.android.taskerm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs tasks. startTask hands the task over with its run settings; the service takes it in
 * onStartCommand, in the order the tasks were handed over.
 */
public class ExecuteService extends Service {
    private static final Queue<Task> handedOver = new ConcurrentLinkedQueue<>();
    // tasks taken in, each with the intent that brought it
    final List<Task> tasks = new ArrayList<>();
    final List<Intent> requests = new ArrayList<>();

    public static void startTask(final Context c, final Task task, final int flags, final int profileId, final int parentId,
                                 final int currentAction, final int projectId, final String sceneName,
                                 final List<String> varList, final String scope, final Bundle extras) {
        final Intent i = new Intent(c, ExecuteService.class)
                .putExtra("flags", flags).putExtra("profile", profileId).putExtra("parent", parentId)
                .putExtra("current", currentAction).putExtra("project", projectId).putExtra("scene", sceneName)
                .putExtra("scope", scope).putExtra("extras", extras);
        if (varList != null)
            i.putStringArrayListExtra("vars", new ArrayList<>(varList));
        handedOver.add(task);
        c.startService(i);
    }

    public static void runTask(final Context c, final Task task) {
        startTask(c, task, 0, -1, -1, -1, -1, null, null, null, null);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final Task task = handedOver.poll();
        if (task != null) {
            tasks.add(task);
            requests.add(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
