/*
 * Wraps one TaskAction, which may be null, as an entry that is loaded, saved and inspected for an
 * action's list. Each operation forwards to that action when it is present; otherwise it does
 * nothing, returns false or writes no act entry.
 */
package net.ixletro.android.taskerm;

import android.content.pm.PackageManager;

import java.util.Set;

/**
 * An entry of an action's list that runs an action of its own.
 */
public class SubAction {
    protected final TaskAction action;

    public SubAction(TaskAction action) {
        this.action = action;
    }

    /**
     * Reads the "act" bundle written by toBundle.
     */
    public SubAction(ActionBundle b) {
        // A bundle without act, such as one saved from a null action, reads back as a null action.
        action = b.containsKey("act") ? new TaskAction(b.getBundle("act")) : null;
    }

    public TaskAction getAction() {
        return action;
    }

    public ActionBundle toBundle(int version) {
        // The type name is the runtime class's simple name, so a subclass saves under its own name
        // rather than SubAction.
        ActionBundle b = new ActionBundle(getClass().getSimpleName(), 1);
        if (action != null)
            b.putBundle("act", action.serialize(version));
        return b;
    }

    public void renameTarget(String oldName, String newName) {
        if (action != null)
            action.renameTarget(oldName, newName);
    }

    public void collectDependencies(PackageManager pm, Set<ElementRef> refs) {
        if (action != null)
            action.collectDependencies(pm, refs);
    }

    public boolean needsVariableResolution() {
        return action != null && action.needsVariableResolution(null);
    }

    public void validate(PackageManager pm, TaskStoreView store) {
        if (action != null)
            action.validateArgs(pm, store, null, null);
    }

    public void collectVariables(boolean localOnly, Set<String> names, boolean runtime, boolean remoteExec) {
        if (action != null)
            action.collectVariables(localOnly, names, runtime, remoteExec, false);
    }
}
