package com.fenvolia.taskerm.util;

/** The outcome of a check: its status, and the error when it did not pass (may be null). */
public class ValidationResult<S> {
    private final boolean valid;
    private final S status;
    private final ValidationError error;

    public ValidationResult(boolean valid, S status, ValidationError error) {
        this.valid = valid;
        this.status = status;
        this.error = error;
    }

    public S getStatus() {
        return status;
    }

    public ValidationError getError() {
        return error;
    }
}
