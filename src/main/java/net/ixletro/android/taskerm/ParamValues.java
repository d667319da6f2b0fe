package net.ixletro.android.taskerm;

public class ParamValues {
    private static final String[] TYPE_NAMES = {"int", "text", "app", "bool", "icon", "bundle", "resource"};

    /**
     * The name of an arg type number, for logs.
     */
    public static String describeType(int type) {
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "unknown(" + type + ")";
    }
}
