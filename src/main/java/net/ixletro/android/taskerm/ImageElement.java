/*
 * Shows a TaskIcon in an ImageView scene element: the icon is read from and written back to the
 * element's bundle under "icon", and each view update puts its drawable into the view.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

// an icon or image file, fitted into the element on its background
public class ImageElement extends SceneElement {
    private TaskIcon icon;

    public ImageElement(ElementType type, ActionBundle b) {
        super(type, b);
        icon = new TaskIcon(b.getBundle("icon"));
        // An image element always has a background, built from an empty string when the bundle has
        // none.
        if (background == null)
            background = new ElementColours("");
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = super.toBundle(flags);
        b.putBundle("icon", icon.toBundle(flags));
        return b;
    }

    @Override
    protected View makeView(Context context) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return image;
    }

    public void setIcon(TaskIcon icon) {
        this.icon = icon;
    }

    @Override
    public void updateView(Context context, Bundle vars) {
        super.updateView(context, vars);
        // view stays null until one is made; an empty icon clears the picture rather than loading
        // a drawable.
        if (view != null)
            ((ImageView) view).setImageDrawable(icon.isEmpty() ? null : SharedResources.getIcon(context, icon));
    }
}
