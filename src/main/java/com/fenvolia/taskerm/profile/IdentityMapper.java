/*
 * Passes a picked directory path through unchanged, so PickDirectoryFunction can use the same map
 * step as the other pickers.
 */
package com.fenvolia.taskerm.profile;

import io.reactivex.functions.Function;

final class IdentityMapper implements Function<String, String> {
    public static final IdentityMapper INSTANCE = new IdentityMapper();

    IdentityMapper() {
    }

    @Override
    public String apply(String path) {
        return identity(path);
    }

    public final String identity(String path) {
        return path;
    }
}
