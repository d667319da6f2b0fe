package com.fenvolia.taskerm.inputoutput.outputs

// one output value: a String, or an array for an array variable
class OutputItem(val prefix: String?, val name: String, val value: Any?)
