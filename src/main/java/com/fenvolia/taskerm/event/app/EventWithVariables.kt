package com.fenvolia.taskerm.event.app

import com.fenvolia.taskerm.command.TaskerCommand
import com.fenvolia.taskerm.event.TaskerEvent

// fired by a command; its parameters go into the variables the profile names
class EventWithVariables : TaskerEvent<InputWithVariables, TaskerCommand>()

/**
 * variables: comma-separated names, e.g. "a,b,c"; with variablesLastIsArray the last one takes
 * all the remaining parameters.
 */
class InputWithVariables(val variables: String?, val variablesLastIsArray: Boolean?) {
    val variablesList: List<String>
        get() = variables?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

    val variablesLastIsArrayNotNull: Boolean
        get() = variablesLastIsArray ?: false
}
