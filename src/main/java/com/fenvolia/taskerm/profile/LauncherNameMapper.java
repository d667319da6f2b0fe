/*
 * Maps a keyed app entry to its key string through one shared INSTANCE, like AppNameMapper.
 */
package com.fenvolia.taskerm.profile;

import com.fenvolia.taskerm.util.AppData;
import com.fenvolia.taskerm.util.KeyedItem;

import io.reactivex.functions.Function;

final class LauncherNameMapper implements Function<KeyedItem<String, AppData>, String> {
    public static final LauncherNameMapper INSTANCE = new LauncherNameMapper();

    LauncherNameMapper() {
    }

    @Override
    public String apply(KeyedItem<String, AppData> item) {
        return toName(item);
    }

    public final String toName(KeyedItem<String, AppData> item) {
        // The AppData value is dropped; a null item throws NullPointerException.
        return item.getKey();
    }
}
