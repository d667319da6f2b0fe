package com.fenvolia.taskerm.common;

// what an event was called with: who called it, which the task sees as %caller
public class CallInput {
    private final String caller;

    public CallInput(String caller) {
        this.caller = caller;
    }

    public String getCaller() {
        return caller;
    }
}
