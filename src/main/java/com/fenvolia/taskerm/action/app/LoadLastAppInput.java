/*
 * The empty input type for the load-last-app action, which takes no settings.
 */
package com.fenvolia.taskerm.action.app;

public final class LoadLastAppInput {
}
