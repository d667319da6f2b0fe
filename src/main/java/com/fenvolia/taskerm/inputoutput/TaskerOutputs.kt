package com.fenvolia.taskerm.inputoutput

import android.content.Context

// the output variables an action or event offers, in the order they are listed
class TaskerOutputs : ArrayList<TaskerOutput>() {

    /**
     * Adds one output per getter of cls that carries TaskerOutputVariable, by getter name, since
     * reflection gives no fixed order. Getters returning an array or a collection give array variables.
     */
    fun add(context: Context, cls: Class<*>) {
        val prefix = cls.getAnnotation(TaskerOutputObject::class.java)?.varPrefix
        for (method in cls.methods.sortedBy { it.name }) {
            val variable = method.getAnnotation(TaskerOutputVariable::class.java) ?: continue
            val labelId = context.resources.getIdentifier(variable.labelResIdName, "string", context.packageName)
            val label = context.getString(labelId)
            val isArray = method.returnType.isArray || Collection::class.java.isAssignableFrom(method.returnType)
            add(TaskerOutput(prefix, variable.name, label, label, isArray))
        }
    }
}
