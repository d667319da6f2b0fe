/*
 * Turns a picked calendar entry, a String key paired with a Long, into the String that gets
 * stored, which is the key.
 */
package com.fenvolia.taskerm.profile;

import com.fenvolia.taskerm.util.KeyedItem;

import io.reactivex.functions.Function;

/**
 * Stores a picked calendar entry as its title.
 */
final class CalendarEntryMapper implements Function<KeyedItem<String, Long>, String> {
    public static final CalendarEntryMapper INSTANCE = new CalendarEntryMapper();

    CalendarEntryMapper() {
    }

    @Override
    public String apply(KeyedItem<String, Long> item) {
        return entryTitle(item);
    }

    public final String entryTitle(KeyedItem<String, Long> item) {
        // The Long value is dropped.
        return item.getKey();
    }
}
