package com.fenvolia.taskerm.util;

/**
 * Something a running action holds, such as a player or a connection, freed when the action ends.
 */
public interface ResourceHandle {
    void release();
}
