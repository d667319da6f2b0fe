/*
 * Reads min, max and value through readValue, with max 100 by default, and the icon from its
 * "icon" bundle. makeView builds a SeekBar whose progress is the value's offset from min, and
 * updateView copies the range, value and thumb into it. Drags write the value back.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

/**
 * A value from min to max on a bar, with the icon as its thumb when it has one. Letting go of the
 * thumb runs the change task with the value in %new_val.
 */
public class SliderElement extends SceneElement {
    private TaskIcon icon;

    public SliderElement(ElementType type, ActionBundle b) {
        super(type, b);
        readValue(b, 100);
        icon = new TaskIcon(b.getBundle("icon"));
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = super.toBundle(flags);
        putValue(b);
        b.putBundle("icon", icon.toBundle(flags));
        return b;
    }

    @Override
    protected View makeView(Context context) {
        SeekBar bar = new SeekBar(context);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user change value, so setProgress in updateView does not feed
                // back into it; with min 10, progress 5 gives value 15.
                if (fromUser)
                    value = min + progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Fires once when the thumb is let go, not at each step of the drag.
                fireEvent(CHANGE, null, new SceneVar("%new_val", String.valueOf(value)));
            }
        });
        return bar;
    }

    public void setIcon(TaskIcon icon) {
        this.icon = icon;
    }

    @Override
    public void updateView(Context context, Bundle vars) {
        super.updateView(context, vars);
        if (view == null)
            return;
        SeekBar bar = (SeekBar) view;
        // The bar runs from 0 to max - min; min 10, max 50 and value 25 give bar max 40 and
        // progress 15.
        bar.setMax(max - min);
        bar.setProgress(value - min);
        // Comes from the shared cache; an empty icon keeps the platform's thumb.
        if (!icon.isEmpty())
            bar.setThumb(SharedResources.getIcon(context, icon));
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
