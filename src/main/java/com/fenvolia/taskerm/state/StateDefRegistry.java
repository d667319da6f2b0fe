package com.fenvolia.taskerm.state;

public class StateDefRegistry {
    /**
     * Every built-in state is matched in TaskerState.checkMatch, so none has a def in this build.
     */
    public static StateDef forCode(int code) {
        return null;
    }
}
