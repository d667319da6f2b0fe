/*
 * Declares an event whose output exposes action, category and extras as variables under the
 * secondary_app prefix, each labelled through a string resource name.
 */
package com.fenvolia.taskerm.event.app

import com.fenvolia.taskerm.event.TaskerEvent
import com.fenvolia.taskerm.inputoutput.TaskerOutputObject
import com.fenvolia.taskerm.inputoutput.TaskerOutputVariable

// fired when the app's secondary entry (ActivitySecondaryApp) is opened
class EventSecondaryAppOpened : TaskerEvent<InputSecondaryAppOpened, OutputSecondaryAppOpened>()

/**
 * It has no fields, so a listening profile has nothing to match on.
 */
class InputSecondaryAppOpened

@TaskerOutputObject(varPrefix = "secondary_app")
class OutputSecondaryAppOpened(
    @get:TaskerOutputVariable(name = "action", labelResIdName = "pl_intent_action") val action: String?,
    @get:TaskerOutputVariable(name = "category", labelResIdName = "pl_intent_category") val category: String?,
    @get:TaskerOutputVariable(name = "extras", labelResIdName = "pl_intent_extras") val extrasJson: String?
)
