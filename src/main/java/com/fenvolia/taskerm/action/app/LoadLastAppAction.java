/*
 * Defines the load-last-app action. Its default input is an empty LoadLastAppInput, its editor is
 * a plain LoadLastAppEdit, and each run gets a LoadLastAppExecute that relaunches the app
 * Clipboard reports as last. The required permissions come from Permissions regardless of input.
 * Untyped overrides cast to the concrete input and edit types before forwarding, so passing
 * another input type throws ClassCastException.
 */
package com.fenvolia.taskerm.action.app;

import android.content.Context;
import android.os.Bundle;

import com.fenvolia.taskerm.action.TaskerAction;
import com.fenvolia.taskerm.helper.EditHelper;
import com.fenvolia.taskerm.helper.actions.execute.ExecuteAction;
import com.fenvolia.taskerm.util.Permissions;

import kotlin.jvm.internal.Intrinsics;

import net.ixletro.android.taskerm.ActionEdit;
import net.ixletro.android.taskerm.ActionSpec;
import net.ixletro.android.taskerm.ExecuteService;
import net.ixletro.android.taskerm.HasArgsEdit;
import net.ixletro.android.taskerm.R;
import net.ixletro.android.taskerm.TaskAction;

public final class LoadLastAppAction extends TaskerAction {
    private final int actionCode = 5216;

    @Override
    public EditHelper createEdit(HasArgsEdit edit) {
        return createEdit((ActionEdit) edit);
    }

    @Override
    public String[] getRequiredPermissions(Context context, Object input) {
        // A null input passes the cast and still gets the permission set, because the typed
        // overload never reads it.
        return getRequiredPermissions(context, (LoadLastAppInput) input);
    }

    @Override
    public ExecuteAction createExecuteAction(ExecuteService service, TaskAction action, Bundle bundle) {
        return createExecute(service, action, bundle);
    }

    @Override
    public Object createDefaultInput() {
        return createInput();
    }

    public LoadLastAppInput createInput() {
        return new LoadLastAppInput();
    }

    public LoadLastAppEdit createEdit(ActionEdit actionEdit) {
        Intrinsics.checkParameterIsNotNull(actionEdit, "actionEdit");
        return new LoadLastAppEdit(actionEdit, this);
    }

    @Override // com.fenvolia.taskerm.action.TaskerAction
    public Integer getActionCode() {
        // Boxes actionCode, 5216, which this action reports as its code.
        return Integer.valueOf(this.actionCode);
    }

    public LoadLastAppExecute createExecute(ExecuteService service, TaskAction action, Bundle taskVars) {
        // These null checks throw before construction, so an execute object is never built with a
        // missing service, action or bundle.
        Intrinsics.checkParameterIsNotNull(service, "service");
        Intrinsics.checkParameterIsNotNull(action, "action");
        Intrinsics.checkParameterIsNotNull(taskVars, "taskVars");
        return new LoadLastAppExecute(service, action, taskVars, this);
    }

    public String[] getRequiredPermissions(Context context, LoadLastAppInput input) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return Permissions.Companion.getLoadLastAppPermissions();
    }

    public LoadLastAppAction() {
        super(new ActionSpec(22, R.string.an_load_last_app, 15, 4, "load_last_app"));
    }
}
