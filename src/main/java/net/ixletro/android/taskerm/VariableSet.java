package net.ixletro.android.taskerm;

import java.util.HashMap;

// a task's variable names and their values
public class VariableSet extends HashMap<String, String> {
}
