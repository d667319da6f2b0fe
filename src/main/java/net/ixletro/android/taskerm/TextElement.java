package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Text on a background; the base of the text edit and the button. Vertical text shows one
 * character a line. Text size is in sp, scaled with the scene.
 */
public class TextElement extends SceneElement {
    public enum TextOrientation { Horizontal, Vertical }

    protected String text;
    private String textColour;
    private int textSize;
    private TextOrientation orientation;

    public TextElement(ElementType type, ActionBundle b) {
        super(type, b);
        text = b.containsKey("text") ? b.getString("text") : "";
        textColour = b.getString("tc");
        textSize = b.getInt("ts", 16);
        orientation = TextOrientation.valueOf(b.containsKey("tor") ? b.getString("tor") : "Horizontal");
        if (background == null)
            background = new ElementColours("");
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = super.toBundle(flags);
        b.putString("text", text);
        b.putString("tc", textColour);
        b.putInt("ts", textSize);
        b.putString("tor", orientation.name());
        return b;
    }

    @Override
    protected View makeView(Context context) {
        return new TextView(context);
    }

    // a null orientation keeps the one there is
    public void setText(String text, TextOrientation orientation) {
        this.text = text;
        if (orientation != null)
            this.orientation = orientation;
    }

    public void setTextColour(String colour) {
        textColour = colour;
    }

    public void setTextSize(int size) {
        textSize = size;
    }

    @Override
    public void updateView(Context context, Bundle vars) {
        super.updateView(context, vars);
        if (view == null)
            return;
        TextView tv = (TextView) view;
        String shown = expand(context, text, vars);
        if (orientation == TextOrientation.Vertical)
            shown = TextUtils.join("\n", shown.split(""));
        tv.setText(shown);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(ColourUtil.parse(textColour, tv.getCurrentTextColor()));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * (scene == null ? 1 : scene.getScale()));
    }

    // the text shown, which for a text edit is what was typed
    @Override
    public String getValue(Context context) {
        return view == null ? text : ((TextView) view).getText().toString();
    }
}
