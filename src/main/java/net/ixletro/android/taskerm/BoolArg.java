package net.ixletro.android.taskerm;

import android.content.res.Resources;

/**
 * A boolean value, stored as the int 1 or 0 so that int and bool saves read each other.
 */
public class BoolArg extends ActionArg implements StateArg {
    private boolean value;
    private String variable;

    public BoolArg(boolean value) {
        this.value = value;
    }

    /**
     * 1 is true, 0 false.
     */
    public BoolArg(int value) {
        setIntValue(value);
    }

    /**
     * A null bundle gives false.
     */
    public BoolArg(ActionBundle b) {
        if (b == null)
            return;
        value = b.getInt("val") != 0;
        variable = b.getString("var");
    }

    public boolean isTrue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public void setIntValue(int value) {
        this.value = value != 0;
    }

    public String getVariable() {
        return variable;
    }

    /**
     * The on or off word of choices_bool_value.
     */
    public String getDisplayText(Resources res, int code, int argIndex) {
        return ResourceStrings.getStringArray(res, R.array.choices_bool_value)[value ? 0 : 1];
    }

    @Override
    public boolean hasVariables() {
        return VarUtil.containsVariables(variable);
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = new ActionBundle("Bool", 1);
        b.putInt("val", value ? 1 : 0);
        if (variable != null)
            b.putString("var", variable);
        return b;
    }
}
