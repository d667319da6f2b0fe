/*
 * One calendar event, published as output variables under the "ce" prefix through
 * TaskerOutputObject, with every field stored as a string. The annotated getters become the
 * variables. allDay and availability are published only as booleans, through getAllDayBoolean and
 * getAvailabilityBoolean. An array of this type is what CalendarEventsQuery names as its output
 * class.
 */
package com.fenvolia.taskerm.action.app;

import com.fenvolia.taskerm.inputoutput.TaskerOutputObject;
import com.fenvolia.taskerm.inputoutput.TaskerOutputVariable;

import kotlin.jvm.internal.Intrinsics;

@TaskerOutputObject(varPrefix="ce")
public final class OutputCalendarEvents {
    private String title;
    private String description;
    private String begin;
    private String end;
    private String eventLocation;
    private String allDay;
    private String eventTimezone;
    private String availability;

    /**
     * Values are stored exactly as given, with no parsing, so begin and end keep whatever string
     * form the caller supplies.
     */
    public OutputCalendarEvents(String title, String description, String begin, String end, String eventLocation, String allDay, String eventTimezone, String availability) {
        this.title = title;
        this.description = description;
        this.begin = begin;
        this.end = end;
        this.eventLocation = eventLocation;
        this.allDay = allDay;
        this.eventTimezone = eventTimezone;
        this.availability = availability;
    }

    @TaskerOutputVariable(name = "title", labelResIdName = "pl_title")
    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    @TaskerOutputVariable(name = "description", labelResIdName = "pl_description")
    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     * begin and end are published under the names start_time and end_time rather than under their
     * field names.
     */
    @TaskerOutputVariable(name = "start_time", labelResIdName = "pl_start_time")
    public final String getBegin() {
        return begin;
    }

    public final void setBegin(String begin) {
        this.begin = begin;
    }

    @TaskerOutputVariable(name = "end_time", labelResIdName = "pl_end_time")
    public final String getEnd() {
        return end;
    }

    public final void setEnd(String end) {
        this.end = end;
    }

    @TaskerOutputVariable(name = "location", labelResIdName = "pl_location")
    public final String getEventLocation() {
        return eventLocation;
    }

    public final void setEventLocation(String eventLocation) {
        this.eventLocation = eventLocation;
    }

    /**
     * The raw allDay string carries no output annotation; only its boolean form from
     * getAllDayBoolean is published.
     */
    public final String getAllDay() {
        return allDay;
    }

    public final void setAllDay(String allDay) {
        this.allDay = allDay;
    }

    /**
     * This label names the resource "timezone", without the pl_ prefix that the other labels use.
     */
    @TaskerOutputVariable(name = "timezone", labelResIdName = "timezone")
    public final String getEventTimezone() {
        return eventTimezone;
    }

    public final void setEventTimezone(String eventTimezone) {
        this.eventTimezone = eventTimezone;
    }

    /**
     * Like allDay, the raw availability string is published only through getAvailabilityBoolean.
     */
    public final String getAvailability() {
        return availability;
    }

    public final void setAvailability(String availability) {
        this.availability = availability;
    }

    private final boolean getBoolean(String value) {
        // Only the exact string "1" is true; "0", "true", " 1" and an empty string all give false.
        return Intrinsics.areEqual(value, "1");
    }

    @TaskerOutputVariable(name = "all_day", labelResIdName = "pl_all_day")
    public final Boolean getAllDayBoolean() {
        String allDay = this.allDay;
        // A null allDay stays null rather than becoming false, so a missing value stays distinct
        // from "0".
        return allDay != null ? Boolean.valueOf(getBoolean(allDay)) : null;
    }

    @TaskerOutputVariable(name = "available", labelResIdName = "pl_available")
    public final Boolean getAvailabilityBoolean() {
        String availability = this.availability;
        // Same mapping as getAllDayBoolean: null stays null, "1" gives true, and anything else
        // gives false.
        return availability != null ? Boolean.valueOf(getBoolean(availability)) : null;
    }
}
