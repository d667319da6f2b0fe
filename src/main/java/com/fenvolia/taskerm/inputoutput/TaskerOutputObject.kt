package com.fenvolia.taskerm.inputoutput

// names the prefix that an output class's variables get, e.g. "ce" for %ce_title
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class TaskerOutputObject(val varPrefix: String)
