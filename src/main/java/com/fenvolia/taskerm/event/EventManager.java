/*
 * Keeps one lazily created registry holding one instance each of the assistant-action,
 * secondary-app-opened and with-variables events, exposed as a fixed-size list.
 */
package com.fenvolia.taskerm.event;

import com.fenvolia.taskerm.event.app.EventAssistantAction;
import com.fenvolia.taskerm.event.app.EventSecondaryAppOpened;
import com.fenvolia.taskerm.event.app.EventWithVariables;

import java.util.Arrays;
import java.util.List;

// the events the app can fire, one instance of each per process
public class EventManager {
    private static EventManager instance;

    private final List<TaskerEvent<?, ?>> events = Arrays.asList(
            new EventAssistantAction(), new EventSecondaryAppOpened(), new EventWithVariables());

    /**
     * Synchronized, so threads arriving together on the first call still share one instance.
     */
    public static synchronized EventManager instance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    public List<TaskerEvent<?, ?>> events() {
        return events;
    }
}
