/*
 * Configures an event that declares a TaskerCommand output plus one Tasker output variable per
 * configured variable name. Each variable maps to the parameter at its position, except that the
 * last one can instead receive every parameter to the right of =:=. Trigger 2 and command 3 both
 * refresh argument 0, the first through the edit screen and the second through updateArgs.
 */
package com.fenvolia.taskerm.event.app

import android.content.Context
import com.fenvolia.taskerm.command.TaskerCommand
import com.fenvolia.taskerm.event.EventBase
import com.fenvolia.taskerm.inputoutput.TaskerOutputVariable
import com.fenvolia.taskerm.inputoutput.TaskerOutputs
import com.fenvolia.taskerm.util.asHtmlString
import net.ixletro.android.taskerm.EventEdit

class VariablesOutputEvent(
    eventEdit: EventEdit,
    event: EventWithVariables
) : EventBase<InputWithVariables>(eventEdit, event) {

    override fun getTriggerHandlers() = mapOf(2 to { _: String ->
        editScreen().refreshArgs(intArrayOf(0))
    })

    override fun handleCommand(command: Int, state: Boolean): Boolean {
        when (command) {
            3 -> {
                updateArgs(intArrayOf(0))

                return true
            }
        }
        // Any other command falls through to the base handler.
        return super.handleCommand(command, state)
    }

    override fun addOutputs(
        context: Context,
        input: InputWithVariables,
        outputs: TaskerOutputs
    ) {
        super.addOutputs(context, input, outputs)
        outputs.add(context, TaskerCommand::class.java)
        val variablesLastIsArrayNotNull = input.variablesLastIsArrayNotNull
        val variables = input.variablesList

        // Both variants are built for every variable; the array one is used only when the flag is
        // set and isLastIndex accepts the index.
        variables.forEachIndexed { index, variable ->
            val normal = TaskerOutputVariable(
                null,
                variable,
                variable.asHtmlString(),
                "$variable will be set to parameter number ${index + 1}"
            )
            val array = TaskerOutputVariable(
                null,
                variable,
                variable.asHtmlString(),
                "$variable will be set to all the other parameters on the right of =:=",
                true
            )
            outputs.add(when {
                variablesLastIsArrayNotNull && isLastIndex(index, variables) -> array
                else -> normal
            })
        }

    }
}
