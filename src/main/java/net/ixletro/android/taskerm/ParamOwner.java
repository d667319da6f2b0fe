package net.ixletro.android.taskerm;

/**
 * Marks an item that owns params (actions, tasks, states, conditions).
 */
public interface ParamOwner {
}
