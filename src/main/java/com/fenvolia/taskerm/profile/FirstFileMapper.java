/*
 * Reduces a file selection array to its first entry for PickFileFunction; an empty array makes
 * ArraysKt.first throw NoSuchElementException.
 */
package com.fenvolia.taskerm.profile;

import io.reactivex.functions.Function;

import kotlin.collections.ArraysKt;

final class FirstFileMapper implements Function<String[], String> {
    public static final FirstFileMapper INSTANCE = new FirstFileMapper();

    FirstFileMapper() {
    }

    @Override
    public String apply(String[] paths) {
        return firstFile(paths);
    }

    public final String firstFile(String[] paths) {
        return ArraysKt.first(paths);
    }
}
