/*
 * Holds a service, bundle, two states, an entry and a set captured at construction, so that a
 * later two-argument callback can hand this fixed context to the static
 * MonitorService.onEntryEvent.
 */
package net.ixletro.android.taskerm;

import android.os.Bundle;

import com.fenvolia.taskerm.common.CallInput;
import com.fenvolia.taskerm.state.State;
import com.fenvolia.taskerm.util.BiCallback;

import java.util.HashSet;

// Forwards the callback arguments, together with the captured values, to MonitorService.
public final class MonitorServiceCallback implements BiCallback {
    private final MonitorService service;
    private final Bundle bundle;
    private final State stateA;
    private final State stateB;
    private final MonitorEntry entry;
    private final HashSet set;

    /**
     * Stores each reference as passed; since the fields are final, the context cannot change
     * afterwards.
     */
    public MonitorServiceCallback(MonitorService service, Bundle bundle, State stateA, State stateB, MonitorEntry entry, HashSet set) {
        this.service = service;
        this.bundle = bundle;
        this.stateA = stateA;
        this.stateB = stateB;
        this.entry = entry;
        this.set = set;
    }

    @Override
    public final void call(Object obj, Object obj2) {
        // The first argument must be a CallInput and the second an EventPayload, or the cast
        // throws ClassCastException; null arguments pass the casts.
        MonitorService.onEntryEvent(this.service, this.bundle, this.stateA, this.stateB, this.entry, this.set, (CallInput) obj, (EventPayload) obj2);
    }
}
