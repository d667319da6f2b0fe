package net.ixletro.android.taskerm;

public class ParamValues {
    private static final String[] TYPE_NAMES = {"int", "text", "app", "bool", "icon", "bundle", "resource"};

    /**
     * The name of an arg type number, for logs.
     */
    public static String describeType(int type) {
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "unknown(" + type + ")";
    }

    /**
     * A state param's value spec is "first:second", with ":?" after it when the value may be left
     * empty. An int param's spec is its range, e.g. "0:100"; a text param's names what the text is
     * and how many lines its field has, e.g. "btn:1" a Bluetooth name on one line. An int param
     * chosen from options has the spec "".
     */
    private static String field(String spec, int index) {
        String[] fields = spec.split(":");
        return index < fields.length ? fields[index] : "";
    }

    // the lowest value of a range
    public static int getInt(String spec) {
        return CollectionUtil.toInt(field(spec, 0));
    }

    // the highest value of a range, the lines of a text
    public static int getValue(String spec) {
        return CollectionUtil.toInt(field(spec, 1));
    }

    public static String getText(String spec) {
        return field(spec, 0);
    }

    // whether the value must be given
    public static boolean isSet(String spec) {
        return !spec.isEmpty() && !spec.endsWith("?");
    }

    /**
     * The top of an int range; Integer.MAX_VALUE for a spec that is no range.
     */
    public static int getKind(String spec) {
        Integer top = CollectionUtil.parseInt(field(spec, 1));
        return top == null || CollectionUtil.parseInt(field(spec, 0)) == null ? Integer.MAX_VALUE : top;
    }

    public static int getDefaultValue(String spec) {
        return getInt(spec);
    }
}
