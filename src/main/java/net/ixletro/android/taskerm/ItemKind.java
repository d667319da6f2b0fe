package net.ixletro.android.taskerm;

// the kind of a stored item, as it names itself
public enum ItemKind { Task }
