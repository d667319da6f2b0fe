/*
 * Turns one or more date-time inputs into formatted text and writes the results to the action's
 * outputs and to task variables. Inputs can be the current time, epoch millis or seconds in the
 * chosen zone or UTC, ISO 8601 text, or custom patterns. Inputs, formats and offsets are all split
 * into lists by splitValues and matched by index, falling back to the first entry. Each date gets
 * its offset, then every output format is applied to every date. VariableWriter and
 * setVariableValue spread the formatted strings over the configured names.
 */
package com.fenvolia.taskerm.action.variable

import android.os.Bundle
import com.fenvolia.taskerm.action.TaskerAction
import com.fenvolia.taskerm.helper.actions.execute.ExecuteAction
import com.fenvolia.taskerm.inputoutput.outputs.OutputBuilder
import com.fenvolia.taskerm.util.PermissionResult
import com.fenvolia.taskerm.util.Platform
import com.fenvolia.taskerm.util.evaluateMaths
import com.fenvolia.taskerm.util.isVariable
import com.fenvolia.taskerm.util.nullIfEmpty
import com.fenvolia.taskerm.util.replaceVariables
import com.fenvolia.taskerm.util.resolveVariable
import com.fenvolia.taskerm.util.setTaskVariable
import com.fenvolia.taskerm.util.takeIfNotEmpty
import com.fenvolia.taskerm.util.toErrorResult
import com.fenvolia.taskerm.util.toSuccessResult
import com.fenvolia.taskerm.util.tryOrNull
import net.ixletro.android.taskerm.ExecuteService
import net.ixletro.android.taskerm.TaskAction
import net.ixletro.android.taskerm.ProjectLookup
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat
import java.time.ZoneId
import java.util.Calendar
import java.util.TimeZone

class FormatDateTimeAction(
    service: ExecuteService,
    action: TaskAction,
    taskVars: Bundle,
    actionBase: TaskerAction<FormatDateTimeInput, *, *>
) : ExecuteAction<FormatDateTimeInput>(service, action, taskVars, actionBase) {
    override fun isLocalOnly() = false

    override fun canRunInBackground() = true

    /**
     * Returns the item at index, or the first item when index is out of range, so a single entry
     * covers every position; a null list gives null.
     */
    private fun List<String>?.getListItemOrFirst(index: Int) =
        this?.getOrNull(index) ?: this?.firstOrNull()

    private fun Array<String>?.getArrayItemOrFirst(index: Int) =
        this?.getOrNull(index) ?: this?.firstOrNull()

    override fun execute(input: FormatDateTimeInput): PermissionResult {
        // Returns null for null or empty text. Otherwise it replaces variables in the whole string
        // and splits it on the given separator, or on one derived from the text. A piece that is
        // still a variable becomes one element per item of that variable, so for "10,20" with ","
        // the result is ["10","20"].
        fun splitValues(
            values: String?,
            separator: String?,
            isOutput: Boolean = false
        ) =
            if (values.isNullOrEmpty()) null
            else values
                .let {
                    if (it.contains('%')) it.replaceVariables(context, taskVars)
                    else it
                }
                .let { valueWithAppliedVariables ->
                    val doMaths = !isOutput && input.doMathsNotNull

                    // Applies variables and, if enabled, maths to a single split value
                    fun resolve(value: String): String {
                        val resolved = if (value.contains('%')) {
                            // When maths fails on a value containing variables, the value becomes
                            // an empty string rather than null.
                            if (doMaths) value.evaluateMaths(context, action.getDisplayName(context), 0, taskVars) ?: ""
                            else value.replaceVariables(context, taskVars)
                        } else if (doMaths) {
                            value.evaluateMaths(context, action.getDisplayName(context), 0, taskVars)
                        } else {
                            value
                        }
                        return resolved ?: ""
                    }

                    val resolveToList = { value: String -> listOf(resolve(value)) }
                    (separator ?: valueWithAppliedVariables.getValueSeparator())
                        .let { valueWithAppliedVariables.split(it) }
                        .map {
                            if (it.isVariable()) {
                                // An empty or unresolvable variable falls back to resolving the
                                // piece text itself as a single value.
                                it.resolveVariable(context, taskVars).takeIfNotEmpty()
                                    ?.map { item -> resolve(item) }
                                    ?: resolveToList(it)
                            } else {
                                resolveToList(it)
                            }
                        }.flatten().toTypedArray()
                }

        // Without an input type the action stops with an error before any parsing.
        val inputType = input.inputType ?: return "No input type provided".toErrorResult()
        // Custom input patterns share the input separator and are matched to the inputs by
        // position.
        val inputFormats = splitValues(input.inputFormats, input.inputSeparator)
        val timeZone = input.timeZone
        // A configured zone is used from Oreo on, where java.time has zone ids; otherwise the
        // calendar's default zone applies.
        val javaTimeZone = if (Platform.isAndroidOreoOrHigher() && !timeZone.isNullOrEmpty()) {
            TimeZone.getTimeZone(ZoneId.of(timeZone))
        } else {
            Calendar.getInstance().timeZone
        }
        // If the Java zone cannot be converted, Joda's default zone is used.
        val zone = tryOrNull { TimeZoneProvider(javaTimeZone).getZone() }
            ?: DateTimeZone.getDefault()
        // Now ignores the inputs and always yields exactly one value.
        val times: List<DateTime> = if (inputType == DateTimeInputType.Now) {
            listOf(DateTime.now(zone))
        } else {
            // Any invalid item returns an error from execute itself, through the non-local return
            // inside the lambda, so no partial list is produced. An empty input list also ends
            // with an error.
            splitValues(input.inputs, input.inputSeparator).nullIfEmpty()?.mapIndexed { index, value ->
                when (inputType) {
                    // Millis and MillisUTC give the same instant and differ only in the zone used
                    // later for formatting; for example "1000" is one second after the epoch.
                    DateTimeInputType.Millis, DateTimeInputType.MillisUTC -> value.toLongOrNull()?.let {
                        if (inputType == DateTimeInputType.Millis) DateTime(it, zone)
                        else DateTime(it, DateTimeZone.UTC)
                    } ?: return "Invalid millis \"$value\"".toErrorResult()
                    // Seconds are scaled to millis, so "90" becomes 90000.
                    DateTimeInputType.Seconds, DateTimeInputType.SecondsUTC -> value.toLongOrNull()?.times(1000)?.let {
                        if (inputType == DateTimeInputType.Seconds) DateTime(it, zone)
                        else DateTime(it, DateTimeZone.UTC)
                    } ?: return "Invalid seconds \"$value\"".toErrorResult()
                    // Joda's parseDateTime throws on text it cannot parse instead of returning
                    // null.
                    DateTimeInputType.ISO8601 -> ISODateTimeFormat.dateTimeParser().parseDateTime(value)
                    // With inputs a, b, c and a single pattern, all three are parsed with that
                    // pattern.
                    DateTimeInputType.Custom -> inputFormats.getArrayItemOrFirst(index)?.let {
                        DateTimeFormat.forPattern(it).parseDateTime(value)
                    } ?: return "No custom format provided".toErrorResult()
                    // Now is handled before this when, so this branch only keeps the when
                    // exhaustive.
                    DateTimeInputType.Now -> return "Now doesn't need an input".toErrorResult()
                }
            } ?: return "No input dates provided".toErrorResult()
        }
        val getAllDetails = input.getAllDetails ?: false
        // Offsets are matched to dates by index, and the first offset is used for dates beyond the
        // list.
        val offsets = input.outputOffsetsSeconds
        val dateTimeValues = times.mapIndexed { index, dateTime ->
            val offset = offsets.getOrNull(index) ?: offsets.firstOrNull()
            val toUse = offset?.let {
                // In Days mode the second count is cut to whole days by integer division, so 90000
                // seconds becomes one day and the rest is dropped.
                if (input.outputOffsetTypeNotNull == DateTimeOffsetType.Days) dateTime.plusDays(it / 60 / 60 / 24)
                else dateTime.plusSeconds(it)
            } ?: dateTime
            (if (getAllDetails) DateTimeValueAfterOffset(toUse) else DateTimeValue(toUse))
        }
        // isOutput turns maths off, so pattern letters are never evaluated as an expression.
        val outputFormats = splitValues(
            input.outputFormats,
            input.outputFormatSeparator,
            true
        ).nullIfEmpty()

        // Each output format is applied to every date time value
        val formattedOutputs = outputFormats?.map { format ->
            DateTimeFormat.forPattern(
                format
                    .replace(" u", " e")
                    .replace("u ", "e ")
            ).let { dateTimeFormatter ->
                dateTimeValues.mapNotNull { dateTimeValue ->
                    dateTimeFormatter?.print(dateTimeValue.dateTime)
                }
            }
        }

        // The list is ordered by format first: formats F1, F2 and dates d1, d2 give F1(d1),
        // F1(d2), F2(d1), F2(d2).
        val formattedVariableValues = formattedOutputs.takeIfNotEmpty()?.flatten()
        val outputBuilder = OutputBuilder().apply {
            // Adds all values as one output, then the first value on its own. first() cannot fail
            // here, because every path above leaves at least one time.
            addAll(context, dateTimeValues.toTypedArray())
            add(context, dateTimeValues.first())
        }
        val formattedNames = input.formattedVariableNames
        // Every name after the first gets one value, and the first name gets whatever is left.
        val otherFormattedNames = tryOrNull { FormattedNamesProvider(formattedNames).get() } ?: emptyList()
        val formattedVariableName = formattedNames.firstOrNull()
        val variableWriter = VariableWriter(
            outputBuilder,
            this,
            dateTimeValues,
            input,
            formattedVariableValues
        )
        // Each extra name takes the formatted value at its position, or the first formatted value
        // when there are fewer values than names.
        otherFormattedNames.forEachIndexed { index, otherFormattedName ->
            val value = formattedVariableValues.getListItemOrFirst(index)
            variableWriter(otherFormattedName, value)
            setVariableValue(value, otherFormattedName)
        }
        formattedVariableName?.let {
            // With names A, B, C and values v0 to v3: B gets v0, C gets v1, and A gets v2 as its
            // single value and [v2, v3] as its array.
            val valueToUseFirst = formattedVariableValues.getListItemOrFirst(otherFormattedNames.size)
            setVariableValue(valueToUseFirst, it)
            variableWriter(it, valueToUseFirst)
            // A remainder of one item or fewer is ignored by VariableWriter, so A keeps only its
            // single value.
            variableWriter(it, formattedVariableValues?.drop(otherFormattedNames.size))
        }
        return outputBuilder.toSuccessResult()
    }

    /**
     * Does nothing for a null value or when there is no task. Otherwise it marks the value as the
     * task's output target and stores it in the active store.
     */
    private fun setVariableValue(value: String?, name: String) {
        value?.let { value ->
            task?.let { task ->
                task.setOutputTarget(value)
                ProjectLookup.getActiveStore(context).setTaskVariable(task, name, value)
            }
        }
    }

}
