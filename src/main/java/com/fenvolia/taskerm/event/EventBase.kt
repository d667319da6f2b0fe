package com.fenvolia.taskerm.event

import android.content.Context
import com.fenvolia.taskerm.inputoutput.TaskerOutputs
import net.ixletro.android.taskerm.EventEdit

// what an event adds to the edit screen: handlers for its triggers and commands, and its outputs
abstract class EventBase<TInput>(
    private val eventEdit: EventEdit,
    protected val event: TaskerEvent<TInput, *>
) {
    // trigger id -> handler, given the trigger's text
    open fun getTriggerHandlers(): Map<Int, (String) -> Unit> = emptyMap()

    // true when the command was handled
    open fun handleCommand(command: Int, state: Boolean): Boolean = false

    // an event declares no outputs of its own; subclasses add theirs
    open fun addOutputs(context: Context, input: TInput, outputs: TaskerOutputs) {
    }

    fun editScreen() = eventEdit

    fun updateArgs(indexes: IntArray) = eventEdit.updateArgs(indexes)

    protected fun isLastIndex(index: Int, list: List<*>) = index == list.lastIndex
}
