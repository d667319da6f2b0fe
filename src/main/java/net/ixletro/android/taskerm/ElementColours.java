package net.ixletro.android.taskerm;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * The back of an element or scene: one colour, or a gradient from the start to the end colour when
 * there is an end colour, and a border when its width is above 0. Colours are text as ColourUtil
 * reads them.
 */
public class ElementColours {
    private String startColour;
    private String endColour;
    private String borderColour;
    private int borderWidth;

    public ElementColours(String startColour) {
        this.startColour = startColour;
    }

    public ElementColours(ActionBundle b) {
        startColour = b.getString("s");
        endColour = b.getString("e");
        borderColour = b.getString("bc");
        borderWidth = b.getInt("bw");
    }

    public ActionBundle toBundle() {
        ActionBundle b = new ActionBundle("Colours", 1);
        b.putString("s", startColour);
        b.putString("e", endColour);
        b.putString("bc", borderColour);
        b.putInt("bw", borderWidth);
        return b;
    }

    public void setStartColour(String colour) {
        startColour = colour;
    }

    public void setEndColour(String colour) {
        endColour = colour;
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
    }

    public void setBorderColour(String colour) {
        borderColour = colour;
    }

    public boolean hasColour() {
        return ColourUtil.isValidColour(startColour);
    }

    public int getColour() {
        return ColourUtil.parse(startColour, Color.TRANSPARENT);
    }

    // the border is as wide as the element's other sizes, so it is scaled with them
    public Drawable makeDrawable(float scale) {
        GradientDrawable d = new GradientDrawable();
        if (ColourUtil.isValidColour(endColour))
            d.setColors(new int[] { getColour(), ColourUtil.parse(endColour, Color.TRANSPARENT) });
        else
            d.setColor(getColour());
        if (borderWidth > 0)
            d.setStroke(Math.round(borderWidth * scale), ColourUtil.parse(borderColour, Color.BLACK));
        return d;
    }
}
