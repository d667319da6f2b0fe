package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

// a number from min to max picked by scrolling; each change runs the change task with %new_val
public class PickerElement extends SceneElement {
    private final int min;
    private final int max;
    private int value;

    public PickerElement(ElementType type, ActionBundle b) {
        super(type, b);
        min = b.getInt("min", 0);
        max = b.getInt("max", 10);
        value = b.getInt("val", min);
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = super.toBundle(flags);
        b.putInt("min", min);
        b.putInt("max", max);
        b.putInt("val", value);
        return b;
    }

    @Override
    protected View makeView(Context context) {
        NumberPicker picker = new NumberPicker(context);
        picker.setOnValueChangedListener((p, oldVal, newVal) -> {
            value = newVal;
            fireEvent(CHANGE, null, new SceneVar("%new_val", String.valueOf(newVal)));
        });
        return picker;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public void updateView(Context context, Bundle vars) {
        super.updateView(context, vars);
        if (view == null)
            return;
        NumberPicker picker = (NumberPicker) view;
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
