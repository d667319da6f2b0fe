/*
 * A one-argument callback, typed by its value.
 */
package com.fenvolia.taskerm.util;

public interface Callback<T> {
    void call(T value);
}
