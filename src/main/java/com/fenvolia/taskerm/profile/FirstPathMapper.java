/*
 * Reduces a path array to its first entry for PickFileSystemFunction and PickImageFunction; an
 * empty array makes ArraysKt.first throw NoSuchElementException.
 */
package com.fenvolia.taskerm.profile;

import io.reactivex.functions.Function;

import kotlin.collections.ArraysKt;

final class FirstPathMapper implements Function<String[], String> {
    public static final FirstPathMapper INSTANCE = new FirstPathMapper();

    FirstPathMapper() {
    }

    @Override
    public String apply(String[] paths) {
        return firstPath(paths);
    }

    public final String firstPath(String[] paths) {
        return ArraysKt.first(paths);
    }
}
