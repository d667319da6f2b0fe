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
    private final int min;
    private final int max;
    private int value;
    private TaskIcon icon;

    public SliderElement(ElementType type, ActionBundle b) {
        super(type, b);
        min = b.getInt("min", 0);
        max = b.getInt("max", 100);
        value = b.getInt("val", min);
        icon = new TaskIcon(b.getBundle("icon"));
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = super.toBundle(flags);
        b.putInt("min", min);
        b.putInt("max", max);
        b.putInt("val", value);
        b.putBundle("icon", icon.toBundle(flags));
        return b;
    }

    @Override
    protected View makeView(Context context) {
        SeekBar bar = new SeekBar(context);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    value = min + progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                fireEvent(CHANGE, null, new SceneVar("%new_val", String.valueOf(value)));
            }
        });
        return bar;
    }

    public void setIcon(TaskIcon icon) {
        this.icon = icon;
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
        SeekBar bar = (SeekBar) view;
        bar.setMax(max - min);
        bar.setProgress(value - min);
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
