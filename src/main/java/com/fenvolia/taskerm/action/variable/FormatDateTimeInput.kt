package com.fenvolia.taskerm.action.variable

import com.fenvolia.taskerm.inputoutput.TaskerOutputObject
import com.fenvolia.taskerm.inputoutput.TaskerOutputVariable
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

// how the inputs of Format Date/Time are read, in the order of the input type's choices
enum class DateTimeInputType { Now, Millis, MillisUTC, Seconds, SecondsUTC, ISO8601, Custom }

// how an offset is added: as that many seconds, or as whole days (which keeps the time of day over a DST change)
enum class DateTimeOffsetType { Seconds, Days }

class FormatDateTimeInput(
    var inputType: DateTimeInputType? = null,
    var inputs: String? = null,
    var inputFormats: String? = null,
    var inputSeparator: String? = null,
    var timeZone: String? = null,
    var outputOffsetsSeconds: List<Int> = emptyList(),
    var outputOffsetType: DateTimeOffsetType? = null,
    var outputFormats: String? = null,
    var outputFormatSeparator: String? = null,
    var formattedVariableNames: List<String> = emptyList(),
    var doMaths: Boolean? = null,
    var getAllDetails: Boolean? = null
) {
    val doMathsNotNull get() = doMaths ?: false
    val outputOffsetTypeNotNull get() = outputOffsetType ?: DateTimeOffsetType.Seconds
}

// with no separator given, values are one a line when there are several lines, else comma separated
fun String.getValueSeparator() = if (contains('\n')) "\n" else ","

// a date time as the action's output variables: %dt_millis, %dt_seconds, %dt_iso
@TaskerOutputObject(varPrefix = "dt")
open class DateTimeValue(val dateTime: DateTime) {
    @get:TaskerOutputVariable(name = "millis", labelResIdName = "pl_milliseconds")
    val millis get() = dateTime.millis

    @get:TaskerOutputVariable(name = "seconds", labelResIdName = "pl_seconds")
    val seconds get() = dateTime.millis / 1000

    @get:TaskerOutputVariable(name = "iso", labelResIdName = "pl_iso_8601")
    val iso: String get() = ISODateTimeFormat.dateTime().print(dateTime)
}

// all the details of the date time, after its offset
@TaskerOutputObject(varPrefix = "dt")
class DateTimeValueAfterOffset(dateTime: DateTime) : DateTimeValue(dateTime) {
    @get:TaskerOutputVariable(name = "year", labelResIdName = "pl_year")
    val year get() = dateTime.year

    @get:TaskerOutputVariable(name = "month", labelResIdName = "pl_month")
    val month get() = dateTime.monthOfYear

    @get:TaskerOutputVariable(name = "day", labelResIdName = "pl_day")
    val day get() = dateTime.dayOfMonth

    @get:TaskerOutputVariable(name = "hour", labelResIdName = "pl_hour")
    val hour get() = dateTime.hourOfDay

    @get:TaskerOutputVariable(name = "minute", labelResIdName = "pl_minute")
    val minute get() = dateTime.minuteOfHour

    @get:TaskerOutputVariable(name = "second", labelResIdName = "pl_second")
    val second get() = dateTime.secondOfMinute

    @get:TaskerOutputVariable(name = "day_of_week", labelResIdName = "pl_day_of_week")
    val dayOfWeek get() = dateTime.dayOfWeek

    @get:TaskerOutputVariable(name = "time_zone", labelResIdName = "time_zone")
    val timeZone: String get() = dateTime.zone.id
}
