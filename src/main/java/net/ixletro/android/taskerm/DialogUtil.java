/*
 * Gives screens small helpers: an OK-only message dialog from a title resource and a text, a
 * system-service lookup that logs when the service fails or is absent, tweaks to a view's input
 * type, bottom padding and side margins, and turning a label into a variable name. showTextDialog
 * and showResDialog both end in showMessage, and getService hands straight to getSystemService.
 */
package net.ixletro.android.taskerm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Locale;

public class DialogUtil {
    public static void showMessage(Activity activity, int titleId, String text) {
        // The OK button has no listener, so tapping it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showTextDialog(Activity activity, int titleId, String text) {
        showMessage(activity, titleId, text);
    }

    public static void showResDialog(Activity activity, int titleId, int textId) {
        showMessage(activity, titleId, activity.getString(textId));
    }

    // null when the service is unavailable; tag and where only go into the log
    public static Object getSystemService(Context context, String name, String tag, String where) {
        Object service = null;
        // An exception is logged and leaves service null, so the no-service warning below is
        // logged too and the caller gets null.
        try {
            service = context.getSystemService(name);
        } catch (Exception e) {
            Log.warn(tag, where + ": " + name + ": " + e);
        }
        if (service == null)
            Log.warn(tag, where + ": no " + name + " service");
        return service;
    }

    public static Object getService(Context context, String name, String tag, String where) {
        return getSystemService(context, name, tag, where);
    }

    public static void setupEditText(EditText editText, int inputType) {
        editText.setInputType(inputType);
    }

    public static void setPaddingBottom(View view, int px) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), px);
    }

    public static void setMarginLeft(View view, int px) {
        // The cast throws ClassCastException unless the view's layout params are margin params;
        // setting them back makes the new margin take effect.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = px;
        view.setLayoutParams(params);
    }

    public static void setMarginRight(View view, int px) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.rightMargin = px;
        view.setLayoutParams(params);
    }

    // a built-in variable's label as a variable name: "Battery Level" gives "%BATTERYLEVEL"
    public static String toVariable(String label) {
        // \W drops every character that isn't a letter, digit or underscore, so "Tank_2" gives
        // "%TANK_2"; Locale.US keeps upper-casing independent of the device language.
        return "%" + label.replaceAll("\\W", "").toUpperCase(Locale.US);
    }
}
