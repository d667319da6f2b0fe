/*
 * Holds the message of a check that did not pass, fixed at construction.
 */
package com.fenvolia.taskerm.util;

public class ValidationError {
    private final String errorMessage;

    public ValidationError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
