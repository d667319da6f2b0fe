package com.fenvolia.taskerm.dialog;

// how the user closed a question dialog
public class TaskDialogResult {
    private final boolean positive;

    public TaskDialogResult(boolean positive) {
        this.positive = positive;
    }

    public boolean isPositive() {
        return positive;
    }
}
