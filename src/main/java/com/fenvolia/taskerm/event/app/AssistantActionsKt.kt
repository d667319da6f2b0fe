/*
 * Dispatches an assistant action string to the registered assistant-action event, passing the same
 * action as both input and output.
 */
package com.fenvolia.taskerm.event.app

import android.app.Activity
import com.fenvolia.taskerm.event.EventManager

fun Activity.triggerAssistantAction(action: String?) {
    val output = OutputAssistantAction(action)
    val event = EventManager.instance().events().firstOrNull {
        it is EventAssistantAction
    } as EventAssistantAction
    event.handle(this, null, InputAssistantAction(action), output)
}
