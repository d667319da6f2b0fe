package net.ixletro.android.taskerm;

import android.os.Bundle;

// the values an event brings, keyed "%name" like a task's local variables
public class EventPayload {
    private final Bundle values;

    public EventPayload(Bundle values) {
        this.values = values;
    }

    public Bundle getValues() {
        return values;
    }
}
