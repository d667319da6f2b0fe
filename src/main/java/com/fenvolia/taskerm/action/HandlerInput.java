package com.fenvolia.taskerm.action;

// what a handler action hands its handler: the action's text args, variables replaced
public final class HandlerInput {
    private final String[] args;

    public HandlerInput(String... args) {
        this.args = args;
    }

    // null past the last arg
    public String getArg(int index) {
        return index < args.length ? args[index] : null;
    }
}
