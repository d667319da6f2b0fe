/*
 * Maps a keyed app entry to its key string for an RxJava map step, through one shared stateless
 * INSTANCE.
 */
package com.fenvolia.taskerm.profile;

import com.fenvolia.taskerm.util.AppData;
import com.fenvolia.taskerm.util.KeyedItem;

import io.reactivex.functions.Function;

final class AppNameMapper implements Function<KeyedItem<String, AppData>, String> {
    public static final AppNameMapper INSTANCE = new AppNameMapper();

    AppNameMapper() {
    }

    @Override
    public String apply(KeyedItem<String, AppData> item) {
        return toName(item);
    }

    public final String toName(KeyedItem<String, AppData> item) {
        // Only the key survives; the AppData value is dropped, and a null item throws
        // NullPointerException.
        return item.getKey();
    }
}
