/*
 * An editor helper for load-last-app that adds nothing to ActionEditHelper, since LoadLastAppInput
 * has no fields to edit.
 */
package com.fenvolia.taskerm.action.app;

import com.fenvolia.taskerm.action.TaskerAction;
import com.fenvolia.taskerm.helper.actions.ActionEditHelper;

import net.ixletro.android.taskerm.ActionEdit;

public final class LoadLastAppEdit extends ActionEditHelper<LoadLastAppInput> {
    public LoadLastAppEdit(ActionEdit actionEdit, TaskerAction<LoadLastAppInput, ?, ?> actionBase) {
        super(actionEdit, actionBase);
    }
}
