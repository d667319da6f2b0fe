package net.ixletro.android.taskerm;

import android.graphics.Color;

// colours as text: #RRGGBB, or #AARRGGBB with alpha
public class ColourUtil {
    public static boolean isValidColour(String text) {
        return text != null && text.matches("#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})");
    }

    // the default for an empty or bad colour
    public static int parse(String text, int defaultColour) {
        return isValidColour(text) ? Color.parseColor(text) : defaultColour;
    }
}
