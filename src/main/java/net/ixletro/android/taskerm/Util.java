/*
 * Static helpers with no state of their own: toasts that forward to CollectionUtil, the app's
 * prefs with the stored licence flag, external storage, UTF-8 text files, small view tweaks and
 * starting activities. Each method stands alone, so they can be called in any order.
 */
package net.ixletro.android.taskerm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class Util {
    /**
     * The resource string is formatted with args first, then shown the same way flashText shows
     * plain text.
     */
    public static void flash(Context context, int resId, Object... args) {
        CollectionUtil.flash(context, ResourceStrings.getString(context, resId, args));
    }

    // args are formatted into the text only when there are any
    public static void flashText(Context context, String text, Object... args) {
        // Without args, a text holding a % is shown as written instead of being read as a format,
        // so "50%" stays "50%".
        CollectionUtil.flash(context, args.length == 0 ? text : String.format(text, args));
    }

    public static void flashLong(Context context, int resId, Object... args) {
        CollectionUtil.showToast(context, resId, args);
    }

    public static void flashWarning(Context context, int resId, Object... args) {
        CollectionUtil.showWarningToast(context, resId, args);
    }

    public static void flashError(Context context, int resId, Object... args) {
        CollectionUtil.error(context, resId, args);
    }

    public static SharedPreferences getPrefs(Context context) {
        return CollectionUtil.getPrefs(context);
    }

    // recorded for the rest of the app; only called once a licence has been found
    public static void setLicensedState(Context context, boolean licensed) {
        // apply() writes in the background, but isLicensed reads the new value straight away from
        // the same prefs.
        getPrefs(context).edit().putBoolean("licensedState", licensed).apply();
    }

    public static boolean isLicensed(Context context) {
        // False until setLicensedState has stored a value.
        return getPrefs(context).getBoolean("licensedState", false);
    }

    // null when there is no mounted external storage
    public static File getStorageDir() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                Environment.getExternalStorageDirectory() : null;
    }

    // false when the write failed
    public static boolean writeFile(String text, File file, boolean append) {
        // With append the text goes after the file's contents, otherwise it replaces them; an
        // IOException while closing is caught too and gives false.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)) {
            out.write(text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // null when the file can't be read
    public static String readFile(File file) {
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            // Reads up to 4096 chars a time until read returns -1, so 10000 chars take reads of
            // 4096, 4096 and 1808.
            while ((count = in.read(buffer)) != -1)
                text.append(buffer, 0, count);
            return text.toString();
        } catch (IOException e) {
            return null;
        }
    }

    public static String getViewText(TextView view) {
        return CollectionUtil.getText(view);
    }

    /**
     * The view with viewId must be a TextView, or the cast throws.
     */
    public static void setLabel(Activity activity, int viewId, int resId) {
        ((TextView) activity.findViewById(viewId)).setText(resId);
    }

    public static void setEditable(EditText editText, boolean editable) {
        // Both flags change together: with focusableInTouchMode left on, a touch could still focus
        // the box and open the keyboard.
        editText.setFocusable(editable);
        editText.setFocusableInTouchMode(editable);
    }

    // false when no activity handles the intent
    public static boolean startIntent(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
