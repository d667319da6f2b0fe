/*
 * A scene element backed by a NumberPicker. The value is read from the bundle on construction and
 * written back by toBundle. makeView updates it on each scroll and fires CHANGE, and updateView
 * pushes min, max and value into the picker.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

// a number from min to max picked by scrolling; each change runs the change task with %new_val
public class PickerElement extends SceneElement {
    public PickerElement(ElementType type, ActionBundle b) {
        super(type, b);
        readValue(b, 10);
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = super.toBundle(flags);
        putValue(b);
        return b;
    }

    @Override
    protected View makeView(Context context) {
        NumberPicker picker = new NumberPicker(context);
        picker.setOnValueChangedListener((p, oldVal, newVal) -> {
            value = newVal;
            // value is set before the event fires, so a change task that calls getValue sees the
            // same number as %new_val.
            fireEvent(CHANGE, null, new SceneVar("%new_val", String.valueOf(newVal)));
        });
        return picker;
    }

    @Override
    public void updateView(Context context, Bundle vars) {
        super.updateView(context, vars);
        // The view may not exist yet; the fields still hold the state until it is made.
        if (view == null)
            return;
        NumberPicker picker = (NumberPicker) view;
        // min and max go in before value because NumberPicker clamps a value to its range, so
        // setting 50 while max is still low would not stick.
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
    }

    @Override
    public String getValue(Context context) {
        return String.valueOf(value);
    }

    @Override
    public String getMaxValue(Context context) {
        return String.valueOf(max);
    }
}
