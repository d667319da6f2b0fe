package com.fenvolia.taskerm.inputoutput.outputs

import android.content.Context
import com.fenvolia.taskerm.inputoutput.TaskerOutputObject
import com.fenvolia.taskerm.inputoutput.TaskerOutputVariable

/**
 * Collects output values in the order they are added; a later value for the same variable
 * replaces an earlier one when they are written.
 */
class OutputBuilder {
    val items = mutableListOf<OutputItem>()

    // An OutputItem goes in as is; any other object gives one item per annotated getter
    fun add(context: Context, output: Any) {
        if (output is OutputItem) {
            items.add(output)
            return
        }
        val prefix = output.javaClass.getAnnotation(TaskerOutputObject::class.java)?.varPrefix
        for (method in output.javaClass.methods) {
            val variable = method.getAnnotation(TaskerOutputVariable::class.java) ?: continue
            val value = when (val raw = method.invoke(output)) {
                null -> null
                is Array<*> -> raw.map { it?.toString() }.toTypedArray()
                is Collection<*> -> raw.map { it?.toString() }.toTypedArray()
                else -> raw.toString()
            }
            items.add(OutputItem(prefix, variable.name, value))
        }
    }

    fun addAll(context: Context, outputs: Array<out Any>) {
        outputs.forEach { add(context, it) }
    }

    // Objects of one class give one array per variable, element i from object i
    fun addAsArrays(context: Context, outputs: Array<out Any>) {
        val single = OutputBuilder().apply { addAll(context, outputs) }.items
        single.groupBy { it.name }.forEach { (name, values) ->
            items.add(OutputItem(values.first().prefix, name, values.map { it.value }.toTypedArray()))
        }
    }
}
