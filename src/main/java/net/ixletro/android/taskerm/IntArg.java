package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;

/**
 * An int value, or a variable standing in for it. A new IntArg() is unset.
 */
public class IntArg extends ActionArg implements StateArg {
    int value;
    private boolean set;
    private String variable;

    public IntArg() {
    }

    public IntArg(int value) {
        setValue(value);
    }

    /**
     * Reads "val" and "var". A null bundle gives an unset arg. Bool bundles read the same way.
     */
    public IntArg(ActionBundle b) {
        if (b == null)
            return;
        if (b.containsKey("val"))
            setValue(b.getInt("val"));
        variable = b.getString("var");
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
        set = true;
        variable = null;
    }

    public boolean isSet() {
        return set;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public boolean isVariable() {
        return variable != null;
    }

    /**
     * The variable if there is one, else the number, else "".
     */
    public String getDisplayText() {
        return isVariable() ? variable : set ? String.valueOf(value) : "";
    }

    @Override
    public boolean hasVariables() {
        return VarUtil.containsVariables(variable);
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = new ActionBundle("Int", 1);
        if (set)
            b.putInt("val", value);
        if (variable != null)
            b.putString("var", variable);
        return b;
    }

    /**
     * The value, or the number its variable holds now (locals from vars); 0 when that is not a
     * number.
     */
    public int resolveValue(Context context, Bundle vars) {
        return isVariable() ? CollectionUtil.toInt(VarUtil.replaceVariables(context, variable, vars)) : value;
    }
}
