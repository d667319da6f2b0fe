package com.fenvolia.taskerm.helper.actions;

import android.view.Menu;
import android.view.MenuItem;

import com.fenvolia.taskerm.helper.ArgsEditHost;
import com.fenvolia.taskerm.rx.RxScheduler;
import com.fenvolia.taskerm.util.Callback;

import net.ixletro.android.taskerm.Task;
import net.ixletro.android.taskerm.TaskAction;
import net.ixletro.android.taskerm.VarUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives an argument editor's variable picker the variables that the stored tasks use, each
 * labelled with the name of the first action using it. It is made before the editor has a context,
 * so the constructor only keeps the host.
 */
public class ActionArgsHelper {
    private final ArgsEditHost host;
    // variable name to the name of an action that uses it
    private final Map<String, String> actionNames = new ConcurrentHashMap<>();

    public ActionArgsHelper(ArgsEditHost host) {
        this.host = host;
    }

    // no items of its own
    public void onCreateOptionsMenu(Menu menu) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * The names are gathered in the background and come sorted to the callback on the main thread.
     */
    public void loadActionLabels(Callback<ArrayList<String>> callback) {
        RxScheduler.runInBackground(() -> {
            for (Task task : host.getTaskStore().getTasks(-2, Task.SortOrder.Alpha)) {
                for (int i = 0; i < task.getActionCount(); i++) {
                    TaskAction action = task.getAction(i);
                    Set<String> names = new TreeSet<>();
                    VarUtil.collectVariables(action, false, names, false, false, false, true);
                    for (String name : names)
                        actionNames.putIfAbsent(name, String.valueOf(action.getActionName()));
                }
            }
            ArrayList<String> sorted = new ArrayList<>(new TreeSet<>(actionNames.keySet()));
            RxScheduler.runOnMain(() -> callback.call(sorted));
        });
    }

    public List<String> getExtraLabels() {
        return host.getExtraVariables();
    }

    // "" for a variable no stored action uses
    public String getLabel(String taskerVariableName) {
        String name = actionNames.get(taskerVariableName);
        return name == null ? "" : name;
    }
}
