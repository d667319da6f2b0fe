/*
 * Joins picked paths into one comma-separated string.
 */
package com.fenvolia.taskerm.profile;

import io.reactivex.functions.Function;

import kotlin.collections.ArraysKt;

final class JoinPathsMapper implements Function<String[], String> {
    public static final JoinPathsMapper INSTANCE = new JoinPathsMapper();

    JoinPathsMapper() {
    }

    @Override
    public String apply(String[] paths) {
        return joinPaths(paths);
    }

    public final String joinPaths(String[] paths) {
        // The limit of -1 means no limit, so "..." never appears; {"a","b"} gives "a,b" and an
        // empty array gives an empty string.
        return ArraysKt.joinToString(paths, ",", "", "", -1, "...", null);
    }
}
