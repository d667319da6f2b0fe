package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.ToggleButton;

/**
 * A check box, switch or toggle button (by type) with a label; its value is 1 on, 0 off. The user
 * turning it runs the change task with the new value in %new_val.
 */
public class ToggleElement extends SceneElement {
    private final String label;

    public ToggleElement(ElementType type, ActionBundle b) {
        super(type, b);
        label = b.getString("text");
        value = b.getInt("val", 0);
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = super.toBundle(flags);
        b.putString("text", label);
        b.putInt("val", value);
        return b;
    }

    public static boolean isValidValue(int value) {
        return value == 0 || value == 1;
    }

    @Override
    protected View makeView(Context context) {
        CompoundButton button = getType() == ElementType.CHECKBOX ? new CheckBox(context)
                : getType() == ElementType.SWITCH ? new Switch(context) : new ToggleButton(context);
        button.setOnCheckedChangeListener((b, checked) -> {
            // updateView setting the state it already holds fires nothing
            if ((checked ? 1 : 0) != value) {
                value = checked ? 1 : 0;
                fireEvent(CHANGE, null, new SceneVar("%new_val", String.valueOf(value)));
            }
        });
        return button;
    }

    @Override
    public void updateView(Context context, Bundle vars) {
        super.updateView(context, vars);
        if (view == null)
            return;
        CompoundButton button = (CompoundButton) view;
        if (label != null)
            button.setText(expand(context, label, vars));
        button.setChecked(value == 1);
    }

    @Override
    public String getValue(Context context) {
        return String.valueOf(value);
    }
}
