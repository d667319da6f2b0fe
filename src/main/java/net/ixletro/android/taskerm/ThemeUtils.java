package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

// colours and looks taken from the current theme
public class ThemeUtils {
    // black, with a warning under the caller's tag, when the theme doesn't give the attribute
    public static int getColour(Context context, int attrResId, String callerTag) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attrResId });
        try {
            if (!values.hasValue(0))
                Log.warn(callerTag, "theme has no colour for attribute " + attrResId);
            return values.getColor(0, Color.BLACK);
        } finally {
            values.recycle();
        }
    }

    public static int getIconColor(Context context) {
        return getColour(context, android.R.attr.colorControlNormal, "ThemeUtils/icon");
    }

    public static int getAccentColor(Context context) {
        return getColour(context, android.R.attr.colorAccent, "ThemeUtils/accent");
    }

    // sizes a task's icon drawable; a built-in icon takes the theme's icon colour
    public static void prepareIcon(Context context, TaskIcon icon, Drawable d, int size) {
        if (d == null)
            return;
        d.setBounds(0, 0, size, size);
        if (icon.isBuiltIn())
            d.setColorFilter(getIconColor(context), PorterDuff.Mode.SRC_IN);
    }

    public static void tintImage(Context context, ImageView image, int colour) {
        image.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
    }

    // a press shows on the button's background, its image keeps its own colours
    public static void styleIconButton(ImageView button) {
        TypedValue value = new TypedValue();
        button.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true);
        button.setBackgroundResource(value.resourceId);
    }

    // a shade that fades upwards, for the top edge of a bar below the content
    public static void styleShadow(View view) {
        view.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] { 0x40000000, Color.TRANSPARENT }));
    }

    // only built-in icons take the colour; app icons and images keep their own
    public static void tintIcon(Context context, TaskIcon icon, Drawable d, int colour) {
        if (icon.isBuiltIn())
            d.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
    }
}
