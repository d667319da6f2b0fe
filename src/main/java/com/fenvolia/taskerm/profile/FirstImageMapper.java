package com.fenvolia.taskerm.profile;

import io.reactivex.functions.Function;

import kotlin.collections.ArraysKt;

/**
 * Keeps the first picked image. An empty array throws NoSuchElementException and fails the pick.
 */
final class FirstImageMapper implements Function<String[], String> {
    public static final FirstImageMapper INSTANCE = new FirstImageMapper();

    FirstImageMapper() {
    }

    @Override
    public String apply(String[] images) {
        return firstImage(images);
    }

    public final String firstImage(String[] images) {
        return ArraysKt.first(images);
    }
}
