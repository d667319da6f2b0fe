package net.ixletro.android.taskerm;

import android.content.res.Resources;

/**
 * An action spec's args as the argument editor checks them; an arg's name is its label's resource
 * name, e.g. "pl_file".
 */
public class ArgSpecList {
    private final Resources res;
    private final ActionSpec spec;

    public ArgSpecList(Resources res, ActionSpec spec) {
        this.res = res;
        this.spec = spec;
    }

    public int getCount() {
        return spec.getArgCount();
    }

    public String getName(int i) {
        return res.getResourceEntryName(spec.getArgNameRes(i));
    }

    public int getType(int i) {
        return spec.getArgType(i);
    }

    public int getLabel(int i) {
        return spec.getArgNameRes(i);
    }

    // no arg has a help text of its own
    public int getHelp(int i) {
        return -1;
    }
}
