/*
 * Defines the camera action. It reports action code 5213, asks for camera permissions, and builds
 * a CameraExecute for each run, passing itself as the action base. The superclass receives
 * CameraHandlerFactory.INSTANCE, which turns a Context into a CameraHandler.
 */
package com.fenvolia.taskerm.action.app;

import android.content.Context;
import android.os.Bundle;

import com.fenvolia.taskerm.action.ExecuteActionWithHandler;
import com.fenvolia.taskerm.action.HandlerInput;
import com.fenvolia.taskerm.action.TaskerAction;
import com.fenvolia.taskerm.action.TaskerActionWithHandler;
import com.fenvolia.taskerm.helper.actions.execute.ExecuteAction;
import com.fenvolia.taskerm.util.Permissions;

import kotlin.jvm.internal.Intrinsics;

import net.ixletro.android.taskerm.ExecuteService;
import net.ixletro.android.taskerm.R;
import net.ixletro.android.taskerm.TaskAction;

public final class CameraAction extends TaskerActionWithHandler {
    private final int actionCode = 5213;

    @Override // com.fenvolia.taskerm.action.TaskerAction
    public Integer getActionCode() {
        return this.actionCode;
    }

    @Override
    public ExecuteActionWithHandler createExecuteWithHandler(ExecuteService service, TaskAction action, Bundle bundle) {
        // Both execute factories delegate to createExecute. The cast always succeeds because
        // CameraExecute extends ExecuteActionWithHandler.
        return (ExecuteActionWithHandler) createExecute(service, action, bundle);
    }

    @Override
    public ExecuteAction createExecuteAction(ExecuteService service, TaskAction action, Bundle bundle) {
        return createExecute(service, action, bundle);
    }

    @Override // com.fenvolia.taskerm.action.TaskerActionWithHandler
    public String[] getRequiredPermissions(Context context, HandlerInput input) {
        // The input is ignored, so every configuration gets the same camera permission set.
        Intrinsics.checkParameterIsNotNull(context, "context");
        return Permissions.Companion.getCameraPermissions();
    }

    public CameraExecute createExecute(ExecuteService service, TaskAction action, Bundle taskVars) {
        Intrinsics.checkParameterIsNotNull(service, "service");
        Intrinsics.checkParameterIsNotNull(action, "action");
        Intrinsics.checkParameterIsNotNull(taskVars, "taskVars");
        // The three parameters are checked for null before construction, so a missing service,
        // action or bundle throws here rather than inside CameraExecute.
        return new CameraExecute(service, action, taskVars, this);
    }

    public CameraAction() {
        super(367, 15, R.string.an_camera, "camera", CameraHandlerFactory.INSTANCE);
    }
}
