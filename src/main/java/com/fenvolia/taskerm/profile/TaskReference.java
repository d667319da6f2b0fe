package com.fenvolia.taskerm.profile;

// the task that owns a variable, by ID
public class TaskReference {
    private final int taskId;

    public TaskReference(final int taskId) {
        this.taskId = taskId;
    }
}
