package com.fenvolia.taskerm.action;

import android.content.Context;
import android.os.Bundle;

import com.fenvolia.taskerm.helper.EditHelper;
import com.fenvolia.taskerm.helper.actions.execute.ExecuteAction;

import net.ixletro.android.taskerm.ActionSpec;
import net.ixletro.android.taskerm.ExecuteService;
import net.ixletro.android.taskerm.HasArgsEdit;
import net.ixletro.android.taskerm.TaskAction;

/**
 * An action that runs through its own classes: I is its input, read from the action's args; O
 * and U are the output and update types of the actions that have them.
 */
public abstract class TaskerAction<I, O, U> {
    private final ActionSpec spec;

    public TaskerAction(ActionSpec spec) {
        this.spec = spec;
    }

    public ActionSpec getSpec() {
        return spec;
    }

    // the action's own code, where it has one beside the spec's
    public Integer getActionCode() {
        return null;
    }

    // null when the input needs no permissions
    public String[] getRequiredPermissions(Context context, I input) {
        return null;
    }

    public abstract ExecuteAction createExecuteAction(ExecuteService service, TaskAction action, Bundle taskVars);

    public abstract I createDefaultInput();

    // the action's own part of ActionEdit; null for none
    public EditHelper createEdit(HasArgsEdit edit) {
        return null;
    }
}
