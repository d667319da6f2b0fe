/*
 * A two-argument callback whose arguments are untyped Objects.
 */
package com.fenvolia.taskerm.util;

public interface BiCallback {
    void call(Object first, Object second);
}
