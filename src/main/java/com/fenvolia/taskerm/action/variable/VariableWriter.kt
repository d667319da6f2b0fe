/*
 * Writes one named value either as an action output or as a variable. The check is isVariableName
 * on the name: names that pass become OutputItems on the shared OutputBuilder. Other names go to
 * VarUtil for single values, or to the action's setArrayVariable for arrays. Strings and null are
 * written as single values; collections and arrays are written as arrays.
 */
package com.fenvolia.taskerm.action.variable

import com.fenvolia.taskerm.inputoutput.outputs.OutputBuilder
import com.fenvolia.taskerm.inputoutput.outputs.OutputItem
import com.fenvolia.taskerm.util.isVariableName
import net.ixletro.android.taskerm.VarUtil

internal class VariableWriter(
    private val outputBuilder: OutputBuilder,
    private val action: FormatDateTimeAction,
    private val values: List<DateTimeValue>,
    private val input: FormatDateTimeInput,
    private val formattedValues: List<String>?
) {
    /**
     * Any other value type is silently skipped.
     */
    operator fun invoke(name: String, value: Any?) {
        fun setSingleValue(value: String?) {
            if (name.isVariableName()) {
                outputBuilder.add(action.context, OutputItem(null, name, value))
            } else {
                VarUtil.setVariable(action.context, name, value, "FormatDateTime")
            }
        }

        fun setArrayValue(items: Array<*>) {
            if (name.isVariableName()) {
                outputBuilder.add(action.context, OutputItem(null, name, items))
            } else {
                action.setArrayVariable(name, items.map { it.toString() })
            }
        }

        // Arrays are only written when they have more than one item
        when (value) {
            null -> setSingleValue(null)
            is String -> setSingleValue(value)
            is Collection<*> -> value.toTypedArray().apply {
                // A collection with zero or one item writes nothing, so it cannot overwrite a
                // single value set for the same name earlier.
                if (size <= 1) return
                setArrayValue(this)
            }
            is Array<*> -> value.apply {
                if (size <= 1) return
                setArrayValue(this)
            }
            else -> return
        }
    }
}
