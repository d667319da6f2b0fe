package com.fenvolia.taskerm.helper.actions.execute

import android.content.Context
import android.os.Bundle
import com.fenvolia.taskerm.action.TaskerAction
import com.fenvolia.taskerm.util.PermissionResult
import net.ixletro.android.taskerm.ExecuteService
import net.ixletro.android.taskerm.Task
import net.ixletro.android.taskerm.TaskAction
import net.ixletro.android.taskerm.VarUtil

/**
 * One run of an action with its input. An action overrides execute, or runAction, which execute
 * hands on to. taskVars are the task's local variables ("%name" to value).
 */
abstract class ExecuteAction<I>(
    val service: ExecuteService,
    val action: TaskAction,
    val taskVars: Bundle,
    protected val actionBase: TaskerAction<I, *, *>
) {
    val context: Context get() = service

    // the task that runs the action, when there is one
    var task: Task? = null

    open fun execute(input: I): PermissionResult = runAction(input)

    open fun runAction(input: I): PermissionResult = throw UnsupportedOperationException("${javaClass.simpleName} runs nothing")

    // whether the action's work goes on after execute returns
    open fun isAsync() = true

    protected open fun getActionCode(): Int = actionBase.actionCode ?: action.code

    // whether the action can only run on this device
    open fun isLocalOnly() = true

    open fun canRunInBackground() = false

    // e.g. the device lacks the hardware
    open fun isUnavailable() = false

    fun getString(resId: Int): String = context.getString(resId)

    // a null value clears the variable
    fun setVariable(name: String, value: String?, isLocal: Boolean) {
        val key = if (name.startsWith("%")) name else "%$name"
        when {
            !isLocal -> VarUtil.setVariable(context, key, value, javaClass.simpleName)
            value == null -> taskVars.remove(key)
            else -> taskVars.putString(key, value)
        }
    }

    // %name1, %name2 ..., local or global by the name; the name's older elements are cleared first
    fun setArrayVariable(name: String, values: List<String>) {
        val key = if (name.startsWith("%")) name else "%$name"
        VarUtil.clearVar(context, Regex.escape(key) + "[0-9]+", true, !VarUtil.isLocalName(key), taskVars)
        values.forEachIndexed { index, value -> setVariable("$name${index + 1}", value, VarUtil.isLocalName(name)) }
    }
}
