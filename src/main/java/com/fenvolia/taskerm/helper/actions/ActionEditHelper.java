package com.fenvolia.taskerm.helper.actions;

import com.fenvolia.taskerm.action.TaskerAction;
import com.fenvolia.taskerm.helper.EditHelper;

import net.ixletro.android.taskerm.ActionEdit;

/**
 * Plugs an action's own behaviour into ActionEdit. Subclasses override the hooks they need; the
 * names of the task, project, profile and scene around the action come from the editor.
 */
public class ActionEditHelper<I> implements EditHelper {
    private final ActionEdit actionEdit;
    protected final TaskerAction<I, ?, ?> actionBase;

    public ActionEditHelper(ActionEdit actionEdit, TaskerAction<I, ?, ?> actionBase) {
        this.actionEdit = actionEdit;
        this.actionBase = actionBase;
    }

    public ActionEdit getActionEdit() {
        return actionEdit;
    }

    @Override
    public void onItemSelected(int position) {
    }

    public String getTask() {
        return actionEdit.getIntent().getStringExtra(ActionEdit.EXTRA_TASK);
    }

    public String getProject() {
        return actionEdit.getIntent().getStringExtra(ActionEdit.EXTRA_PROJECT);
    }

    public String getProfile() {
        return actionEdit.getIntent().getStringExtra(ActionEdit.EXTRA_PROFILE);
    }

    public String getScene() {
        return actionEdit.getIntent().getStringExtra(ActionEdit.EXTRA_SCENE);
    }
}
