package com.fenvolia.taskerm.util

import android.content.Context
import android.os.Bundle
import com.fenvolia.taskerm.inputoutput.outputs.OutputBuilder
import net.ixletro.android.taskerm.Log
import net.ixletro.android.taskerm.Task
import net.ixletro.android.taskerm.TaskStoreView
import net.ixletro.android.taskerm.VarUtil
import java.math.BigDecimal
import java.math.RoundingMode

fun String.replaceVariables(context: Context, locals: Bundle?): String = VarUtil.replaceVariables(context, this, locals)

// the whole text is one %name
fun String.isVariable() = VarUtil.isVariable(this)

fun String.isVariableName() = StringUtils.isVariableName(this)

// the elements of the array this names, else its value; null when it is not set
fun String.resolveVariable(context: Context, locals: Bundle?): List<String>? =
    VarUtil.getArrayElements(context, this, true, false, locals).takeIfNotEmpty()

/**
 * Replaces the variables, then works out the sum: numbers, + - * / %, and brackets. The result is
 * rounded to at most maxDigits decimals; null when the text is no sum.
 */
fun String.evaluateMaths(context: Context, caller: String, maxDigits: Int, locals: Bundle?): String? {
    val text = replaceVariables(context, locals)
    val result = tryOrNull {
        Maths(text).run { sum().also { if (pos < text.length) error("unexpected '${text[pos]}'") } }
            .setScale(maxDigits, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    }
    if (result == null) Log.warn(caller, "can't do maths with \"$text\"")
    return result
}

private class Maths(private val text: String) {
    var pos = 0

    private fun next(): Char? {
        while (pos < text.length && text[pos] == ' ') pos++
        return text.getOrNull(pos)
    }

    fun sum(): BigDecimal {
        var value = product()
        while (true) value = when (next()) {
            '+' -> { pos++; value + product() }
            '-' -> { pos++; value - product() }
            else -> return value
        }
    }

    private fun product(): BigDecimal {
        var value = factor()
        while (true) value = when (next()) {
            '*' -> { pos++; value * factor() }
            '/' -> { pos++; value.divide(factor(), 10, RoundingMode.HALF_UP) }
            '%' -> { pos++; value.rem(factor()) }
            else -> return value
        }
    }

    private fun factor(): BigDecimal = when (next()) {
        '-' -> { pos++; factor().negate() }
        '(' -> { pos++; sum().also { if (next() != ')') error("no )"); pos++ } }
        else -> {
            val start = pos
            while (pos < text.length && (text[pos].isDigit() || text[pos] == '.')) pos++
            BigDecimal(text.substring(start, pos))
        }
    }
}

fun <T> Array<T>?.nullIfEmpty(): Array<T>? = this?.takeIf { it.isNotEmpty() }

fun <T : Collection<*>> T?.takeIfNotEmpty(): T? = this?.takeIf { it.isNotEmpty() }

fun String?.toNullIfEmpty(): String? = StringUtils.nullIfEmpty(this)

fun String.toErrorResult(): PermissionResult = ResultFactory.error(this)

// the outputs go back with the result, to be written as the action's variables
fun OutputBuilder.toSuccessResult(): PermissionResult = ResultFactory.success(this)

// sets a variable that the task declares
fun TaskStoreView.setTaskVariable(task: Task, name: String, value: String) =
    BundleUtil.setTaskVariable(this, task, null, task.id, name, value)
