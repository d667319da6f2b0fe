/*
 * Converts a java.util TimeZone into the matching Joda DateTimeZone.
 */
package com.fenvolia.taskerm.action.variable

import org.joda.time.DateTimeZone
import java.util.TimeZone

internal class TimeZoneProvider(private val zone: TimeZone) {
    internal fun getZone() =
        DateTimeZone.forTimeZone(zone)
}
