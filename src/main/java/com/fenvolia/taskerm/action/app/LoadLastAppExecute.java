/*
 * Relaunches, by package name, the app that Clipboard.getLastApp reports for the service, then
 * returns a granted result. When no last app or package name is found, it returns an error. It
 * reports itself as not async and gives the ExecuteAction base an action code of -1.
 */
package com.fenvolia.taskerm.action.app;

import android.content.ComponentName;
import android.os.Bundle;

import com.fenvolia.taskerm.action.TaskerAction;
import com.fenvolia.taskerm.helper.actions.execute.ExecuteAction;
import com.fenvolia.taskerm.util.Clipboard;
import com.fenvolia.taskerm.util.PermissionGranted;
import com.fenvolia.taskerm.util.PermissionResult;
import com.fenvolia.taskerm.util.ResultFactory;

import kotlin.jvm.internal.Intrinsics;

import net.ixletro.android.taskerm.ExecuteService;
import net.ixletro.android.taskerm.TaskAction;

public final class LoadLastAppExecute extends ExecuteAction<LoadLastAppInput> {
    private final int actionCode = -1;

    @Override // com.fenvolia.taskerm.helper.actions.execute.ExecuteAction
    public boolean isAsync() {
        return false;
    }

    @Override // com.fenvolia.taskerm.helper.actions.execute.ExecuteAction
    protected int getActionCode() {
        return this.actionCode;
    }

    public LoadLastAppExecute(ExecuteService service, TaskAction action, Bundle taskVars, TaskerAction<LoadLastAppInput, ?, ?> actionBase) {
        super(service, action, taskVars, actionBase);
    }

    @Override // com.fenvolia.taskerm.helper.actions.execute.ExecuteAction
    public PermissionResult execute(LoadLastAppInput input) {
        Intrinsics.checkParameterIsNotNull(input, "input");
        // The input is unused. Only the package name from this component is passed on, not its
        // class name.
        ComponentName lastApp = Clipboard.getLastApp(getService());
        if (lastApp != null) {
            String packageName = lastApp.getPackageName();
            if (packageName != null) {
                Clipboard.launchApp(getService(), packageName);
                // Success is reported as soon as launchApp returns; nothing here checks that the
                // app actually came to the front.
                return new PermissionGranted();
            }
        }
        return ResultFactory.error("Couldn't find a last app to launch");
    }
}
