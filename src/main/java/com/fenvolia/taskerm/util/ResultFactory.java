/*
 * Makes PermissionResults: success wraps data in a PermissionResultPayload; failure, and error
 * through it, carry false and the message.
 */
package com.fenvolia.taskerm.util;

public class ResultFactory {
    public static PermissionResult success(Object data) {
        return new PermissionResultPayload(data);
    }

    public static PermissionResult failure(String message) {
        return new PermissionResult(false, message);
    }

    public static PermissionResult error(String message) {
        return failure(message);
    }
}
