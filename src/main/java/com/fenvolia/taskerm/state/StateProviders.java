/*
 * A single shared instance that adds nothing: it gives no specs, -1 for every options lookup, and
 * leaves any name list unchanged.
 */
package com.fenvolia.taskerm.state;

import android.content.res.Resources;

import net.ixletro.android.taskerm.StateSpec;
import net.ixletro.android.taskerm.TaskerState;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * States beside the built-in table. No provider is part of this build.
 */
public class StateProviders {
    private static final StateProviders instance = new StateProviders();

    public static StateProviders getInstance() {
        return instance;
    }

    public Collection<StateSpec> getSpecs() {
        // The empty list is immutable, so a caller that adds to it throws.
        return Collections.emptyList();
    }

    // -1: no options
    public int getOptionsArrayRes(int stateId, Resources res, int paramIndex, TaskerState state) {
        return -1;
    }

    /**
     * Does nothing, so names stays as the caller passed it.
     */
    public static void addMatchingNames(String name, List<String> names) {
    }
}
