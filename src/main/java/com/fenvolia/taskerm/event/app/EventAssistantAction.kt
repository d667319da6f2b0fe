package com.fenvolia.taskerm.event.app

import com.fenvolia.taskerm.event.TaskerEvent
import com.fenvolia.taskerm.inputoutput.TaskerOutputObject
import com.fenvolia.taskerm.inputoutput.TaskerOutputVariable

// fired when the assistant asks the app to run an action
class EventAssistantAction : TaskerEvent<InputAssistantAction, OutputAssistantAction>()

// the action a profile waits for; null for any
class InputAssistantAction(val action: String?)

@TaskerOutputObject(varPrefix = "assistant")
class OutputAssistantAction(@get:TaskerOutputVariable(name = "action", labelResIdName = "pl_assistant_action") val action: String?)
