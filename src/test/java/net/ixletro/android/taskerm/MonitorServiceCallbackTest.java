/*
 * Checks that a monitor callback, given an event, starts the execute service once for its entry
 * and fills that entry's task variables with the caller name and the event's values. A second call
 * with the same fired set starts nothing. The started intent is run through a real ExecuteService,
 * and the test waits on its runs before it reads the variables.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.fenvolia.taskerm.common.CallInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceCallbackTest {

    @Test
    public void eventRunsTheEntrysTaskOncePerSet() {
        MonitorService service = Robolectric.buildService(MonitorService.class).create().get();
        Bundle vars = new Bundle();
        HashSet<MonitorEntry> fired = new HashSet<>();
        MonitorEntry entry = new MonitorEntry(7, new Task(3));
        // The fired set is shared with the callback, and the callback adds the entry to it on the
        // first event. That membership is what stops the second call from starting anything.
        MonitorServiceCallback callback = new MonitorServiceCallback(service, vars, null, null, entry, fired);
        Bundle values = new Bundle();
        values.putString("%level", "5");

        callback.call(new CallInput("event"), new EventPayload(values));

        // Taking the next started service removes it from the shadow's queue, so the null later on
        // means no new start happened.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ExecuteService.class.getName(), started.getComponent().getClassName());
        ExecuteService exec = Robolectric.buildService(ExecuteService.class, started).create().startCommand(0, 1).get();
        // The test blocks until the run completes, so the task's local variables are read only
        // after the task has run.
        exec.runs.blockingAwait();
        Bundle runVars = entry.task.getLocalVariables();
        assertEquals("event", runVars.getString("%caller"));
        assertEquals("5", runVars.getString("%level"));
        assertTrue(fired.contains(entry));

        callback.call(new CallInput("again"), new EventPayload(values));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The callback's own bundle still holds the first caller, "event", so the call for "again"
        // left it untouched.
        assertEquals("event", vars.getString("%caller"));
    }
}
