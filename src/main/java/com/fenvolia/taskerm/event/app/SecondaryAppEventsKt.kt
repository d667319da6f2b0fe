/*
 * Fires the secondary-app-opened event from the activity's intent, reporting its action, its first
 * category and its extras serialized to JSON.
 */
package com.fenvolia.taskerm.event.app

import com.fenvolia.taskerm.event.EventManager
import com.fenvolia.taskerm.inputoutput.input.EventInputs
import com.fenvolia.taskerm.util.ActivitySecondaryApp
import com.fenvolia.taskerm.util.BundleUtil

fun ActivitySecondaryApp.fireSecondaryAppOpened(
    inputs: EventInputs?
) {
    // A missing intent, category or extras bundle yields a null field; extras are flattened by
    // destructureCurrentBundle before the JSON conversion.
    val output = OutputSecondaryAppOpened(
        intent?.action,
        intent?.categories?.firstOrNull(),
        intent?.extras?.let { BundleUtil.destructureCurrentBundle(it) }?.let {
            BundleUtil.toJson(
                it
            )
        })
    val event = EventManager.instance().events().firstOrNull {
        it is EventSecondaryAppOpened
    } as EventSecondaryAppOpened
    event.handle(this, null, InputSecondaryAppOpened(), output, inputs = inputs)
}
