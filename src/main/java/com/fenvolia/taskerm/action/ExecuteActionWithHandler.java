/*
 * Execute action with no work of its own: the CameraHandler given at construction gets each
 * HandlerInput, and its PermissionResult is returned as it is.
 */
package com.fenvolia.taskerm.action;

import android.os.Bundle;

import com.fenvolia.taskerm.handlers.CameraHandler;
import com.fenvolia.taskerm.helper.actions.execute.ExecuteAction;
import com.fenvolia.taskerm.util.PermissionResult;

import net.ixletro.android.taskerm.ExecuteService;
import net.ixletro.android.taskerm.TaskAction;

// runs a handler action by handing its input to the handler
public abstract class ExecuteActionWithHandler extends ExecuteAction<HandlerInput> {
    private final CameraHandler handler;

    /**
     * actionBase goes to ExecuteAction; the handler is kept only for execute.
     */
    public ExecuteActionWithHandler(ExecuteService service, TaskAction action, Bundle taskVars, CameraHandler handler, TaskerAction<HandlerInput, ?, ?> actionBase) {
        super(service, action, taskVars, actionBase);
        this.handler = handler;
    }

    @Override
    public PermissionResult execute(HandlerInput input) {
        return handler.handle(input);
    }
}
