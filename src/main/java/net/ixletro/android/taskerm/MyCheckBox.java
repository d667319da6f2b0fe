/*
 * Keeps its own copy of the checked-change listener so that setCheckedNoSignal can detach it,
 * change the state and put it back, leaving the listener unaware of changes made from code.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

// a check box that can be set from code without telling its listener
public class MyCheckBox extends CheckBox {
    /**
     * The listener last set, held here so setCheckedNoSignal can restore it; null until one is
     * set.
     */
    private CompoundButton.OnCheckedChangeListener listener;

    public MyCheckBox(Context context) {
        super(context);
    }

    public MyCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    public void setCheckedNoSignal(boolean checked) {
        // Detaching first means the notification from setChecked finds no listener, and the stored
        // one goes back right after.
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(listener);
    }
}
