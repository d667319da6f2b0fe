package net.ixletro.android.taskerm;

public class ArgKeys {
    /**
     * Bundle key of arg index, e.g. "arg2".
     */
    public static String key(int index) {
        return "arg" + index;
    }
}
