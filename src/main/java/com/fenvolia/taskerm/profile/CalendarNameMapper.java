/*
 * Turns a picked calendar, a String key paired with a Long, into the String that gets stored,
 * which is the key alone.
 */
package com.fenvolia.taskerm.profile;

import com.fenvolia.taskerm.util.KeyedItem;

import io.reactivex.functions.Function;

/**
 * Stores a picked calendar as its display name.
 */
final class CalendarNameMapper implements Function<KeyedItem<String, Long>, String> {
    public static final CalendarNameMapper INSTANCE = new CalendarNameMapper();

    CalendarNameMapper() {
    }

    @Override
    public String apply(KeyedItem<String, Long> item) {
        return calendarName(item);
    }

    public final String calendarName(KeyedItem<String, Long> item) {
        // The Long value is not kept.
        return item.getKey();
    }
}
