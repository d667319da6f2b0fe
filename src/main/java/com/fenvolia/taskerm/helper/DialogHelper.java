/*
 * Every method here starts from the theme id in the fragment's arguments. getTheme turns a 0 or
 * absent id into null, getThemedContext wraps the activity in that theme, and the style methods
 * read their colours through that wrapper. When there is no theme, createBuilder uses the activity
 * alone and the style methods change nothing. The arguments and activity are fetched from the host
 * on each call, so both must exist before any method runs.
 */
package com.fenvolia.taskerm.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.ixletro.android.taskerm.ThemeUtils;

/**
 * Builds and styles a dialog fragment's views after the theme in its "theme" argument (0 or none:
 * the activity's own look, left as it is).
 */
public class DialogHelper {
    private final FragmentHost host;

    public DialogHelper(FragmentHost host) {
        this.host = host;
    }

    public Integer getTheme() {
        // A missing key and an explicit 0 both read as 0.
        int theme = host.getArguments().getInt("theme", 0);
        return theme == 0 ? null : theme;
    }

    public ContextThemeWrapper getThemedContext() {
        Integer theme = getTheme();
        return theme == null ? null : new ContextThemeWrapper(host.getActivity(), theme);
    }

    public AlertDialog.Builder createBuilder() {
        Integer theme = getTheme();
        // The builder takes the two-argument form only when a theme is set, so a 0 id never
        // reaches it.
        return theme == null ? new AlertDialog.Builder(host.getActivity()) : new AlertDialog.Builder(host.getActivity(), theme);
    }

    // views made with the activity's context take the text colour of the dialog's theme
    public void styleTextView(TextView view) {
        Integer colour = themeColour(android.R.attr.textColorPrimary);
        if (colour != null)
            view.setTextColor(colour);
    }

    public void styleEditText(EditText view) {
        styleTextView(view);
    }

    public void styleListView(ListView view) {
        Integer colour = themeColour(android.R.attr.colorBackground);
        if (colour != null)
            view.setBackgroundColor(colour);
    }

    public void styleDialog(Dialog dialog) {
        Integer colour = themeColour(android.R.attr.colorBackground);
        if (colour != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(colour));
    }

    // a line of text above the list; nothing for no text
    public void addDialogText(Activity activity, LinearLayout layout, String text, boolean html) {
        if (TextUtils.isEmpty(text))
            return;
        TextView view = new TextView(activity);
        view.setText(html ? Html.fromHtml(text) : text);
        // This is 16 dp in pixels, e.g. density 2.0 gives 32 px at the sides and 16 px above and
        // below.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad / 2, pad, pad / 2);
        styleTextView(view);
        layout.addView(view);
    }

    /**
     * A new wrapper is built on each lookup, and there is no colour when no theme is set.
     */
    private Integer themeColour(int attr) {
        ContextThemeWrapper context = getThemedContext();
        return context == null ? null : ThemeUtils.getColour(context, attr, "DialogHelper");
    }
}
