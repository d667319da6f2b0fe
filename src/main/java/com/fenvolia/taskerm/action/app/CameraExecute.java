/*
 * Runs the camera action through ExecuteActionWithHandler with a CameraHandler built on the
 * service. It marks itself unavailable whenever CameraUtil reports no camera for that service.
 */
package com.fenvolia.taskerm.action.app;

import android.os.Bundle;

import com.fenvolia.taskerm.action.ExecuteActionWithHandler;
import com.fenvolia.taskerm.action.HandlerInput;
import com.fenvolia.taskerm.action.TaskerAction;
import com.fenvolia.taskerm.handlers.CameraHandler;
import com.fenvolia.taskerm.util.CameraUtil;

import net.ixletro.android.taskerm.ExecuteService;
import net.ixletro.android.taskerm.TaskAction;

public final class CameraExecute extends ExecuteActionWithHandler {
    @Override
    public boolean isUnavailable() {
        return !CameraUtil.Companion.isCameraAvailable(getService());
    }

    public CameraExecute(ExecuteService service, TaskAction action, Bundle taskVars, TaskerAction<HandlerInput, ?, ?> actionBase) {
        // Each execute object gets its own CameraHandler instance, created from the service passed
        // in.
        super(service, action, taskVars, new CameraHandler(service), actionBase);
    }
}
