package com.fenvolia.taskerm.action;

import net.ixletro.android.taskerm.ActionSpecs;

public class ArgDisplay {
    /**
     * A bool that defaults to true is shown even when false, since off is then the notable value.
     */
    public static boolean alwaysShowBool(int code, int argIndex) {
        return ActionSpecs.getDefaultBool(code, argIndex);
    }
}
