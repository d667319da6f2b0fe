/*
 * Defines the kill-app action. It supplies a default KillAppInput with no app and no root choice,
 * a KillAppEdit for the editor, and a KillAppExecute for each run. Root permissions are requested
 * only when the input asks for root. The untyped overrides cast their arguments to the concrete
 * input and edit types, then forward to the typed overloads.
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

public final class KillAppAction extends TaskerAction {
    private final int actionCode = 5232;

    @Override
    public EditHelper createEdit(HasArgsEdit edit) {
        return createEdit((ActionEdit) edit);
    }

    @Override
    public String[] getRequiredPermissions(Context context, Object input) {
        return getRequiredPermissions(context, (KillAppInput) input);
    }

    @Override
    public ExecuteAction createExecuteAction(ExecuteService service, TaskAction action, Bundle bundle) {
        return createExecute(service, action, bundle);
    }

    @Override
    public Object createDefaultInput() {
        return createInput();
    }

    public KillAppInput createInput() {
        // Mask 3 sets both appPackage and useRoot to null, so getUseRoot on this default input
        // returns false.
        return new KillAppInput(null, null, 3, null);
    }

    public KillAppEdit createEdit(ActionEdit actionEdit) {
        Intrinsics.checkParameterIsNotNull(actionEdit, "actionEdit");
        return new KillAppEdit(actionEdit, this);
    }

    @Override // com.fenvolia.taskerm.action.TaskerAction
    public Integer getActionCode() {
        return Integer.valueOf(this.actionCode);
    }

    public KillAppExecute createExecute(ExecuteService service, TaskAction action, Bundle taskVars) {
        Intrinsics.checkParameterIsNotNull(service, "service");
        Intrinsics.checkParameterIsNotNull(action, "action");
        Intrinsics.checkParameterIsNotNull(taskVars, "taskVars");
        return new KillAppExecute(service, action, taskVars, this);
    }

    public String[] getRequiredPermissions(Context context, KillAppInput input) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // A null input, or a root flag that is false or unset, needs no extra permissions and
        // yields null rather than an empty array.
        if (input == null || !input.getUseRoot()) {
            return null;
        }
        return Permissions.Companion.getRootPermissions();
    }

    public KillAppAction() {
        // Among its values, the spec carries the "kill_app" key and the label resources for the
        // app and use-root arguments.
        super(new ActionSpec(18, R.string.an_kill_app, 15, 4, "kill_app", 2, R.string.pl_app, "", 0, 1, 3, R.string.pl_use_root, "", 0, 1));
    }
}
