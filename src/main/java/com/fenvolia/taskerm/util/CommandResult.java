/*
 * Holds a finished shell command's exit code and its two output texts.
 */
package com.fenvolia.taskerm.util;

// how a shell command ended: its exit code and what it printed
public class CommandResult {
    private final int exitCode;
    private final String output;
    private final String error;

    public CommandResult(int exitCode, String output, String error) {
        this.exitCode = exitCode;
        this.output = output;
        this.error = error;
    }

    public boolean isSuccess() {
        return exitCode == 0;
    }

    public String getOutput() {
        return output;
    }

    @Override
    public String toString() {
        // Empty parts are left out: exit 1, output "" and error "denied" give "exit 1, error:
        // denied"; both texts must be non-null.
        return "exit " + exitCode + (output.isEmpty() ? "" : ", output: " + output) + (error.isEmpty() ? "" : ", error: " + error);
    }
}
