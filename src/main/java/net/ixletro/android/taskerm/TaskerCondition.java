package net.ixletro.android.taskerm;

import android.content.Context;
import android.text.TextUtils;

/**
 * What a profile's conditions share: a user-given name, the NOT flag and whether the condition
 * holds now. Of each pair below that names one job twice, a subclass overrides one and the other
 * forwards to it.
 */
public abstract class TaskerCondition implements Comparable {
    protected boolean active;
    // set when an arg names an app that isn't installed
    protected boolean missingPackage;
    private String name;
    private boolean not;
    private long lastActive = -1;

    // kind: the condition's place among a profile's conditions, time 1, state 4
    protected TaskerCondition(final int kind) {
    }

    public abstract TaskerCondition copy();

    public abstract int compareTo(Object o);

    protected void readFrom(final ActionBundle bundle) {
        name = bundle.getString("nme");
        not = bundle.getBoolean("not", false);
    }

    protected void writeTo(final ActionBundle bundle, final int flags) {
        if (name != null) bundle.putString("nme", name);
        if (not) bundle.putBoolean("not", true);
    }

    public ActionBundle serialize(final int flags) { return toData(flags); }
    public ActionBundle toData(final int flags) { return serialize(flags); }

    public String getDescription(final Context context) { return getDisplayText(context); }
    public String getDisplayText(final Context context) { return getDescription(context); }

    // the user-given name, null if none; a state shows its type label under getName
    public String getCustomName() { return name; }
    public String getName() { return getCustomName(); }
    public boolean isNamed() { return !TextUtils.isEmpty(name); }

    public boolean isNot() { return not; }

    // the last time the condition matched, before any NOT inversion
    public void noteActive() { lastActive = System.currentTimeMillis(); }

    protected AccessBase.ParamSourceType getAccessLevel() { return AccessBase.ParamSourceType.Unset; }

    @Override
    public String toString() {
        return (not ? "!" : "") + getName();
    }
}
