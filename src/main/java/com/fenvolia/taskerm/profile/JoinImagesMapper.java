package com.fenvolia.taskerm.profile;

import io.reactivex.functions.Function;

import kotlin.collections.ArraysKt;

/**
 * Joins the picked images with ",", as JoinPathsMapper joins files.
 */
final class JoinImagesMapper implements Function<String[], String> {
    public static final JoinImagesMapper INSTANCE = new JoinImagesMapper();

    JoinImagesMapper() {
    }

    @Override
    public String apply(String[] images) {
        return joinImages(images);
    }

    public final String joinImages(String[] images) {
        return ArraysKt.joinToString(images, ",", "", "", -1, "...", null);
    }
}
