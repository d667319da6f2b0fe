/*
 * Maps a keyed app entry to its key string, with the same body as AppNameMapper; apply delegates
 * to toName through the shared INSTANCE.
 */
package com.fenvolia.taskerm.profile;

import com.fenvolia.taskerm.util.AppData;
import com.fenvolia.taskerm.util.KeyedItem;

import io.reactivex.functions.Function;

final class AppsNameMapper implements Function<KeyedItem<String, AppData>, String> {
    public static final AppsNameMapper INSTANCE = new AppsNameMapper();

    AppsNameMapper() {
    }

    @Override
    public String apply(KeyedItem<String, AppData> item) {
        return toName(item);
    }

    public final String toName(KeyedItem<String, AppData> item) {
        // The AppData value is discarded; a null item throws NullPointerException.
        return item.getKey();
    }
}
