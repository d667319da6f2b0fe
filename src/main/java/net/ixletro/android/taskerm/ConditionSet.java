package net.ixletro.android.taskerm;

// the conditions a task carries, saved under "cnds"
public class ConditionSet {
    private static final String KEY = "cnds";
    private final ConditionList conditions;

    private ConditionSet(final ConditionList conditions) {
        this.conditions = conditions;
    }

    // null when the bundle holds no conditions
    public static ConditionSet unpack(final ActionBundle bundle) {
        final ActionBundle data = bundle.getBundle(KEY);
        return data == null ? null : new ConditionSet(new ConditionList(data));
    }

    public static void pack(final ActionBundle bundle, final ConditionSet set, final int version) {
        if (set != null)
            bundle.putBundle(KEY, set.conditions.toBundle(version));
    }
}
