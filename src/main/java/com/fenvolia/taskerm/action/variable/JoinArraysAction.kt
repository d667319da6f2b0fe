/*
 * Joins several arrays element by element into one output array. runAction validates the input
 * names, reads each array's elements and stops unless all have the same length, because mapColumns
 * indexes every array by the first one's indices. Each row of same-index elements is then either
 * joined with a separator or rendered through a MessageFormat pattern built from the user's format
 * text. The result is stored as an array, or as one local variable when an output joiner is given.
 */
package com.fenvolia.taskerm.action.variable

import android.os.Bundle
import com.fenvolia.taskerm.action.TaskerAction
import com.fenvolia.taskerm.helper.actions.execute.ExecuteAction
import com.fenvolia.taskerm.util.PermissionGranted
import com.fenvolia.taskerm.util.PermissionResult
import com.fenvolia.taskerm.util.toErrorResult
import com.fenvolia.taskerm.util.toNullIfEmpty
import java.text.MessageFormat
import net.ixletro.android.taskerm.ExecuteService
import net.ixletro.android.taskerm.TaskAction
import net.ixletro.android.taskerm.VarUtil

class JoinArraysAction(service: ExecuteService, action: TaskAction, taskVars: Bundle, actionBase: TaskerAction<JoinArraysInput, *, *>) : ExecuteAction<JoinArraysInput>(service, action, taskVars, actionBase) {
    override fun runAction(input: JoinArraysInput): PermissionResult {
        val namesArray = input.namesArray ?: return "No input arrays defined".toErrorResult()
        if (namesArray.isEmpty()) return "No input arrays defined: ${namesArray.size}".toErrorResult()
        namesArray.forEach {
            // Each name must contain a percent sign; the first one that doesn't ends the action
            // with an error.
            if (!it.contains("%")) {
                return "Invalid array name: $it".toErrorResult()
            }
        }
        val arrays = namesArray.map {
            VarUtil.getArrayElements(context, it, true, false, taskVars)
        }
        val allSizes = arrays.map { it.size }
        val firstSize = allSizes.first()
        // Compares every size to the first, so sizes 3, 3, 2 fail at index 2, before the output
        // name or join type are even checked.
        allSizes.forEachIndexed { index, size ->
            if (size != firstSize) {
                return "All arrays must be the same size. ${namesArray[0]} has ${arrays[0].size} elements while ${namesArray[index]} has $size elements".toErrorResult()
            }
        }
        val outputArrayName = input.outputArrayName ?: return "Didn't specify an output array".toErrorResult()
        val mergeType = input.mergeType ?: return "Didn't specify Join type".toErrorResult()
        val newArray = when (mergeType) {
            MergeType.Simple -> joinRows(arrays, input.joiner?:return "Didn't specify a joiner for simple join".toErrorResult())
            MergeType.Formatted -> formatRows(arrays, namesArray, input.format?:return "Didn't specify a format to join with".toErrorResult(), taskVars)
        }
        // When this is null the rows are stored as an array; otherwise rows [a-1, b-2] with joiner
        // "," become the single local value "a-1,b-2".
        val outputJoiner = input.outputArrayJoiner.toNullIfEmpty()
        if(outputJoiner == null) {
            this.setArrayVariable(outputArrayName, newArray)
        } else {
            setVariable(outputArrayName, newArray.joinToString(outputJoiner), isLocal = true)
        }
        return PermissionGranted()
    }

    // Combines the elements at the same index of every array into one output element
    private fun mapColumns(arrays: List<List<String>>, transform: (List<String>) -> String) =
        arrays.first().indices.map { index ->
            transform(arrays.map {
                it[index]
            })
        }

    /**
     * Example: arrays [a, b] and [1, 2] with joiner "-" give [a-1, b-2].
     */
    private fun joinRows(arrays: List<List<String>>, joiner: String) =
        mapColumns(arrays) { it.joinToString(joiner) }

    private fun formatRows(
        arrays: List<List<String>>,
        arrayNames: List<String>,
        format: String,
        variables: Bundle,
    ): List<String> {
        class FormatFunction : (List<String>) -> String {
            // Escapes MessageFormat special characters, then turns each array name into its argument index, longest names first
            val pattern =
                format.replace("'", "''").replace("{", "'{'").replace("}", "'}'")
                    .let { formatDefinition ->
                        val mapNamesToNumbers = arrayNames.mapIndexed { index, name ->
                            name to index
                        }.toMap()
                        // Longest names go first so a name that is a prefix of another isn't
                        // replaced inside it: names [%a, %ab] with format "%a/%ab" give "{0}/{1}",
                        // not "{0}/{0}b". Escaping runs before this, so the inserted braces stay
                        // real placeholders.
                        arrayNames.sortedByDescending { it.length }.fold(formatDefinition) { result, item ->
                            result.replace(item, "{${mapNamesToNumbers[item]}}")
                        }
                    }

            // Resolves double references (%%name) left in the formatted element
            override operator fun invoke(elements: List<String>) =
                MessageFormat.format(pattern, *elements.toTypedArray()).let {
                    // Each referenced name containing "%%" is replaced by the value looked up
                    // under that name without its first character.
                    val references = VarUtil.getReferencedVars(it)
                    references.filter {
                        it.contains("%%")
                    }.map {
                        it to VarUtil.getVariableValue(context, it.substring(1), variables)
                    }.fold(it) { acc, item ->
                        acc.replace(item.first, item.second)
                    }
                }
        }

        // A single instance is built, so the pattern is computed once and reused for every row.
        return mapColumns(arrays, FormatFunction())
    }
}
