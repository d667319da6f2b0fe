package com.fenvolia.taskerm.action;

import android.content.Context;
import android.os.Bundle;

import com.fenvolia.taskerm.handlers.CameraHandler;

import kotlin.jvm.functions.Function1;

import net.ixletro.android.taskerm.ActionSpec;
import net.ixletro.android.taskerm.ExecuteService;
import net.ixletro.android.taskerm.TaskAction;

/**
 * An action whose work a handler does; its execute action makes the handler. Its args are the
 * text args of its spec in ActionSpecs.
 */
public abstract class TaskerActionWithHandler extends TaskerAction<HandlerInput, Object, Object> {
    public TaskerActionWithHandler(int specCode, int category, int nameRes, String key, Function1<Context, CameraHandler> handlerFactory) {
        super(new ActionSpec(specCode, nameRes, category, 4, key));
    }

    public abstract ExecuteActionWithHandler createExecuteWithHandler(ExecuteService service, TaskAction action, Bundle taskVars);

    @Override
    public HandlerInput createDefaultInput() {
        return new HandlerInput();
    }
}
