/*
 * Maps each action's spec code to an entry that pairs its TaskerAction with a lambda building its
 * input from the TaskAction's args, and runs actions through that entry. execute finds the entry
 * by the action's code; the entry makes the execute action, returns an error if it is unavailable,
 * gives it the task, reads the input through Args and runs it. When the result's payload is an
 * OutputBuilder, each of its items is written as a task variable before the result is returned.
 * The three entries made with definition wrap an input factory and an execute-action constructor
 * in an anonymous TaskerAction.
 */
package com.fenvolia.taskerm.action

import android.content.Context
import android.os.Bundle
import com.fenvolia.taskerm.action.app.CalendarEventsExecute
import com.fenvolia.taskerm.action.app.CalendarEventsQuery
import com.fenvolia.taskerm.action.app.CameraAction
import com.fenvolia.taskerm.action.app.KillAppAction
import com.fenvolia.taskerm.action.app.KillAppInput
import com.fenvolia.taskerm.action.app.LoadLastAppAction
import com.fenvolia.taskerm.action.app.LoadLastAppInput
import com.fenvolia.taskerm.action.app.OutputCalendarEvents
import com.fenvolia.taskerm.action.variable.DateTimeInputType
import com.fenvolia.taskerm.action.variable.DateTimeOffsetType
import com.fenvolia.taskerm.action.variable.FormatDateTimeAction
import com.fenvolia.taskerm.action.variable.FormatDateTimeInput
import com.fenvolia.taskerm.action.variable.JoinArraysAction
import com.fenvolia.taskerm.action.variable.JoinArraysInput
import com.fenvolia.taskerm.action.variable.MergeType
import com.fenvolia.taskerm.helper.actions.execute.ExecuteAction
import com.fenvolia.taskerm.inputoutput.outputs.OutputBuilder
import com.fenvolia.taskerm.inputoutput.outputs.OutputItem
import com.fenvolia.taskerm.util.AppBasic
import com.fenvolia.taskerm.util.PermissionResult
import com.fenvolia.taskerm.util.PermissionResultPayload
import com.fenvolia.taskerm.util.replaceVariables
import com.fenvolia.taskerm.util.toErrorResult
import com.fenvolia.taskerm.util.toNullIfEmpty
import net.ixletro.android.taskerm.ActionSpecs
import net.ixletro.android.taskerm.ExecuteService
import net.ixletro.android.taskerm.Task
import net.ixletro.android.taskerm.TaskAction
import net.ixletro.android.taskerm.VarUtil

/**
 * The actions that run through a TaskerAction, by spec code, each with how its input is read from
 * the action's args. Their specs are in ActionSpecs.
 */
object ActionRegistry {
    // an action's args as its input reads them; empty text counts as none
    private class Args(private val context: Context, private val action: TaskAction, private val taskVars: Bundle) {
        /**
         * text and list build on raw, so an empty arg gives null text and an empty list; raw
         * itself does no variable replacement.
         */
        fun raw(i: Int) = action.getTextArg(i).value.toNullIfEmpty()
        /**
         * Same text as raw with task variables replaced from taskVars; null stays null and skips
         * replaceVariables.
         */
        fun text(i: Int) = raw(i)?.replaceVariables(context, taskVars)
        /**
         * Comma list: " a, ,b " gives [a, b]; blank items are dropped, and a missing arg gives an
         * empty list, never null.
         */
        fun list(i: Int) = raw(i)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        /**
         * Int and bool args are read directly, with no empty-text rule.
         */
        fun int(i: Int) = action.getIntArg(i).value
        fun bool(i: Int) = action.getBoolArg(i).isTrue
        /**
         * Resolves the app arg with the task's variables and keeps only its package, which may be
         * null.
         */
        fun appPackage(i: Int): String? = action.getAppArgResolved(i, true, taskVars, context).packageString
    }

    /**
     * readInput runs with an Args receiver, so the entry lambdas call raw, text, list and the rest
     * directly.
     */
    private class Entry<I>(val action: TaskerAction<I, *, *>, val readInput: Args.() -> I) {
        @Suppress("UNCHECKED_CAST")
        fun run(service: ExecuteService, task: Task?, taskAction: TaskAction, taskVars: Bundle): PermissionResult {
            val execute = action.createExecuteAction(service, taskAction, taskVars) as ExecuteAction<I>
            // An unavailable action returns an error naming it; nothing runs and no outputs are
            // written.
            if (execute.isUnavailable())
                return "${taskAction.getDisplayName(service)} isn't available on this device".toErrorResult()
            // Set before execute so the task is in place while the action runs.
            execute.task = task
            // A new Args reads the input at run time, with the service as the context for variable
            // replacement and app resolution.
            val result = execute.execute(Args(service, taskAction, taskVars).readInput())
            ((result as? PermissionResultPayload)?.data as? OutputBuilder)?.items?.forEach { execute.write(it) }
            // The result goes back unchanged; writing outputs only sets variables.
            return result
        }
    }

    /**
     * associateBy keys each entry by its spec code, and with two entries on one code the later
     * would win; the input lambdas run on each execute, not here.
     */
    private val entries = listOf<Entry<*>>(
        Entry(KillAppAction()) { KillAppInput(AppBasic(appPackage(0)), bool(1)) },
        Entry(LoadLastAppAction()) { LoadLastAppInput() },
        Entry(CameraAction()) { HandlerInput(text(0)) },
        Entry(definition(368, ::CalendarEventsQuery, ::CalendarEventsExecute)) {
            // Start and end come from text args 0 and 1; the array class lets
            // CalendarEventsExecute build an OutputCalendarEvents[] of its results.
            CalendarEventsQuery(text(0), text(1), Array<OutputCalendarEvents>::class.java)
        },
        Entry(definition(369, ::FormatDateTimeInput, ::FormatDateTimeAction)) {
            // getOrNull turns an out-of-range index into null: the input type has 7 choices, so an
            // int(0) of 7 gives null. Offsets keep only numbers, so "60, x, -3600" gives [60,
            // -3600].
            FormatDateTimeInput(
                DateTimeInputType.values().getOrNull(int(0)), raw(1), raw(2), raw(3), text(4),
                list(5).mapNotNull { it.toIntOrNull() }, DateTimeOffsetType.values().getOrNull(int(6)),
                raw(7), raw(8), list(9), bool(10), bool(11)
            )
        },
        Entry(definition(371, ::JoinArraysInput, ::JoinArraysAction)) {
            // Merge type 0 is Simple, 1 is Formatted and any other index null; the array names are
            // a comma list in arg 0.
            JoinArraysInput(list(0), raw(1), MergeType.values().getOrNull(int(2)), raw(3), raw(4), raw(5))
        },
    ).associateBy { it.action.spec.code }

    // the TaskerAction that runs actions of the code, null for one that runs otherwise
    @JvmStatic
    fun get(code: Int): TaskerAction<*, *, *>? = entries[code]?.action

    /**
     * Runs the action with the input its args give and writes its output variables; null when its
     * code has no TaskerAction. Actions may block, so this runs off the main thread.
     */
    @JvmStatic
    fun execute(service: ExecuteService, task: Task?, action: TaskAction, taskVars: Bundle): PermissionResult? =
        entries[action.code]?.run(service, task, action, taskVars)

    /**
     * Builds a TaskerAction for a spec code from an input factory and an execute-action
     * constructor, so these actions need no class of their own.
     */
    private fun <I> definition(
        code: Int,
        defaultInput: () -> I,
        create: (ExecuteService, TaskAction, Bundle, TaskerAction<I, *, *>) -> ExecuteAction<I>
    ) = object : TaskerAction<I, Any, Any>(ActionSpecs.getSpec(code)) {
        // The constructor gets this anonymous TaskerAction as the execute action's base.
        override fun createExecuteAction(service: ExecuteService, action: TaskAction, taskVars: Bundle) =
            create(service, action, taskVars, this)

        // Each call makes a new input from the factory.
        override fun createDefaultInput() = defaultInput()
    }
}

// %prefix_name for an output of an object, else the item's own name; arrays as %name1, %name2 ...
private fun ExecuteAction<*>.write(item: OutputItem) {
    // Prefix dt and name millis give %dt_millis; no prefix and name %x give %x, since a leading %
    // is dropped before one is added.
    val name = "%" + (item.prefix?.let { "${it}_" } ?: "") + item.name.removePrefix("%")
    // Null array items become empty strings; other null values pass on as null, and
    // VarUtil.isLocalName decides from the name whether the variable is local.
    when (val value = item.value) {
        is Array<*> -> setArrayVariable(name, value.map { it?.toString() ?: "" })
        else -> setVariable(name, value?.toString(), VarUtil.isLocalName(name))
    }
}
