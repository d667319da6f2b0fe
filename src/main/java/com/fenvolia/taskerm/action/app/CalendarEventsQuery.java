/*
 * Holds one calendar event query: a start time and an end time, both as strings, plus the array
 * class that results are read into. The no-argument constructor goes through the mask constructor,
 * which leaves both times null and sets the output class to OutputCalendarEvents[].class.
 */
package com.fenvolia.taskerm.action.app;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CalendarEventsQuery {
    private String startTime;
    private String endTime;
    private Class<OutputCalendarEvents[]> outputClass;

    public final String getStartTime() {
        return this.startTime;
    }

    public final void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public final String getEndTime() {
        return this.endTime;
    }

    public final void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public final Class<OutputCalendarEvents[]> getOutputClass() {
        return this.outputClass;
    }

    public final void setOutputClass(Class<OutputCalendarEvents[]> outputClass) {
        this.outputClass = outputClass;
    }

    public CalendarEventsQuery(String startTime, String endTime, Class<OutputCalendarEvents[]> outputClass) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.outputClass = outputClass;
    }

    public CalendarEventsQuery(String startTime, String endTime, Class outputClass, int mask, DefaultConstructorMarker marker) {
        // Each mask bit replaces one argument with its default: bit 1 nulls startTime, bit 2 nulls
        // endTime, and bit 4 substitutes OutputCalendarEvents[].class. Mask 7 applies all three.
        this((mask & 1) != 0 ? null : startTime, (mask & 2) != 0 ? null : endTime, (mask & 4) != 0 ? OutputCalendarEvents[].class : outputClass);
    }

    public CalendarEventsQuery() {
        this(null, null, null, 7, null);
    }
}
