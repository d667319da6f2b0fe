/*
 * Builds a button element from a saved bundle, saves it back with its icon under "icon", and shows
 * it as an Android Button whose top drawable is the icon.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

// a button with a text, and an icon above it when it has one
public class ButtonElement extends TextElement {
    private TaskIcon icon;

    public ButtonElement(ElementType type, ActionBundle b) {
        super(type, b);
        icon = new TaskIcon(b.getBundle("icon"));
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = super.toBundle(flags);
        b.putBundle("icon", icon.toBundle(flags));
        return b;
    }

    @Override
    protected View makeView(Context context) {
        return new Button(context);
    }

    public void setIcon(TaskIcon icon) {
        this.icon = icon;
    }

    @Override
    public void updateView(Context context, Bundle vars) {
        super.updateView(context, vars);
        if (view != null) {
            // The drawable goes in the top slot, above the text; an empty icon passes null, which
            // also clears any icon set earlier.
            Drawable d = icon.isEmpty() ? null : SharedResources.getIcon(context, icon);
            ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
        }
    }
}
