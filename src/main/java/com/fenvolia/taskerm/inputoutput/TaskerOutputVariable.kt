package com.fenvolia.taskerm.inputoutput

// marks a getter whose value is published as an output variable; the label is a string resource name
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
annotation class TaskerOutputVariable(val name: String, val labelResIdName: String)

// one output variable as the edit screen lists it
class TaskerOutput(val prefix: String?, val name: String, val label: String, val description: String, val isArray: Boolean)

fun TaskerOutputVariable(prefix: String?, name: String, label: String, description: String, isArray: Boolean = false) =
    TaskerOutput(prefix, name, label, description, isArray)
