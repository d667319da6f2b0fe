package com.fenvolia.taskerm.state;

import net.ixletro.android.taskerm.MonitorService;
import net.ixletro.android.taskerm.TaskerState;

/**
 * A state matched outside TaskerState.checkMatch.
 */
public interface StateDef {
    // with a stored condition, whether the args are read as well
    boolean readsArgsWithCondition();

    boolean isActive(MonitorService service, TaskerState state);

    boolean isArgEnabledByDefault(int argIndex);
}
