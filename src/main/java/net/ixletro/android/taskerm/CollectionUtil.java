/*
 * Static helpers shared across the app: toasts, prefs and storage paths, device checks, small view
 * and text-field edits, array and list searches, in-place sorting, a map of lists and number
 * parsing. Every toast method here ends in show, which runs the toast on the main looper directly
 * or posts it there, so any thread may call them. Many methods only forward to another one here,
 * so a change of behaviour belongs in the method they forward to. There are no fields and no state
 * shared between calls.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CollectionUtil {

    // toasts may be asked for from background threads; they are shown on the main thread
    static void show(final Context context, final CharSequence text, final int duration) {
        // The toast is built inside the runnable, so makeText too runs on whichever thread finally
        // executes it.
        Runnable toast = () -> Toast.makeText(context, text, duration).show();
        // Comparing loopers tells whether the caller is on the main thread; a thread with no
        // looper gets null from myLooper and so takes the post branch.
        if (Looper.myLooper() == Looper.getMainLooper())
            toast.run();
        else
            new Handler(Looper.getMainLooper()).post(toast);
    }

    public static void showToast(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    public static void showToast(Context context, int resId, Object... args) {
        showToast(context, ResourceStrings.getString(context, resId, args));
    }

    public static void toastText(Context context, String text) {
        showToast(context, text);
    }

    /**
     * Goes through the resource overload with no format args, so the message is shown long, not
     * flashed.
     */
    public static void toast(Context context, int resId) {
        showToast(context, resId);
    }

    public static void flash(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void flashRes(Context context, int resId) {
        flash(context, ResourceStrings.getString(context, resId));
    }

    public static void showWarningToast(Context context, int resId, Object... args) {
        showToast(context, resId, args);
    }

    // always false, so a validation can return it straight away
    public static boolean error(Context context, int resId, Object... args) {
        showToast(context, resId, args);
        return false;
    }

    public static void flashError(Context context, int resId) {
        error(context, resId);
    }

    public static void showErrorToast(Context context, int resId) {
        error(context, resId);
    }

    public static int hashOf(String text) {
        // Null gives 0 rather than throwing.
        return text == null ? 0 : text.hashCode();
    }

    // the app's default prefs
    public static SharedPreferences getPrefs(Context context) {
        // The file is named after the package plus _preferences and opened private;
        // getPrivatePrefs below returns this same file.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPrivatePrefs(Context context) {
        return getPrefs(context);
    }

    // the app's folder on external storage
    public static File getDataDir() {
        // The path is built whether or not the storage or the folder exists; nothing is created
        // here.
        return new File(Environment.getExternalStorageDirectory(), "TaskerM");
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static boolean hasPhysicalKeyboard() {
        // Only KEYBOARD_NOKEYS counts as no keyboard, so an undefined keyboard type counts as
        // having one.
        return Resources.getSystem().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    public static boolean hasSensor(Context context, int sensorType) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return manager.getDefaultSensor(sensorType) != null;
    }

    public static boolean hasSmsSupport(PackageManager packageManager) {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isHapticEnabled(Context context) {
        // A missing setting falls back to 1, so haptics count as enabled unless turned off.
        return android.provider.Settings.System.getInt(context.getContentResolver(),
                android.provider.Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0;
    }

    public static int dpToPx(int dp) {
        // Uses the system display density and rounds to the nearest pixel; e.g. 10 dp at density
        // 2.625 is 26.25, giving 26 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int scaleSize(int size) {
        return dpToPx(size);
    }

    public static void addHelpItems(Context context, Menu menu, int helpId, int guideId) {
        menu.add(Menu.NONE, helpId, Menu.NONE, R.string.ml_help_this_screen);
        menu.add(Menu.NONE, guideId, Menu.NONE, R.string.ml_userguide);
    }

    public static void hideChild(View parent, int id) {
        // The child must exist, since findViewById returns null otherwise and the call then
        // throws.
        parent.findViewById(id).setVisibility(View.GONE);
    }

    public static void setVisible(View view, boolean visible) {
        // Hidden means GONE, so the view gives up its layout space instead of leaving a gap as
        // INVISIBLE would.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void applyPadding(View view, int pxLeft) {
        // Only the left padding changes; top, right and bottom are read back so they keep their
        // values. The value is in pixels, not dp.
        view.setPadding(pxLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    // fades out and back in once over the whole duration
    public static void blink(View view, long durationMs) {
        Animation fade = new AlphaAnimation(1f, 0f);
        // Each half takes durationMs / 2, and REVERSE with one repeat plays it back, so alpha goes
        // 1 to 0 to 1; e.g. 1000 ms gives two 500 ms halves, and an odd millisecond is dropped.
        fade.setDuration(durationMs / 2);
        fade.setRepeatMode(Animation.REVERSE);
        fade.setRepeatCount(1);
        view.startAnimation(fade);
    }

    // with hint set, a long press shows the description as a toast
    public static void setContentDescription(View view, int resId, boolean hint) {
        // The text is read once and captured, so the long-press toast shows the same string as the
        // accessibility description.
        final String text = ResourceStrings.getString(view.getContext(), resId);
        view.setContentDescription(text);
        if (hint) {
            // This replaces any earlier long-click listener, and returning true consumes the
            // press.
            view.setOnLongClickListener(v -> {
                flash(v.getContext(), text);
                return true;
            });
        }
    }

    public static void setLongClickHint(View view, int resId, boolean hint) {
        setContentDescription(view, resId, hint);
    }

    public static ArrayAdapter<String> createSpinnerAdapter(Context context, String[] options) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, options);
        // Without this the open list would reuse the closed spinner's item layout.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    // never null
    public static String getText(TextView view) {
        return view.getText().toString();
    }

    public static void setText(TextView view, String text) {
        view.setText(text);
    }

    // replaces the selection, or inserts at the end when there is no cursor
    public static void insertText(EditText editText, String text) {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        // Selection indices are -1 when there is no cursor; both then move to the end, so the text
        // is appended.
        if (start < 0)
            start = end = editText.length();
        // min and max cover a selection made backwards; e.g. start 7 and end 3 replace characters
        // 3 to 7.
        editText.getText().replace(Math.min(start, end), Math.max(start, end), text);
    }

    public static void insertTemplate(Context context, EditText editText, String template) {
        insertText(editText, template);
    }

    // the separator goes in only when the field already has text
    public static void appendText(EditText editText, String text, String separator) {
        if (editText.length() > 0)
            editText.append(separator);
        editText.append(text);
    }

    public static void appendWithSeparator(StringBuilder builder, String text, char separator) {
        // Same rule as appendText, for a builder: appending "b" to "a" with ',' gives "a,b", to an
        // empty builder just "b".
        if (builder.length() > 0)
            builder.append(separator);
        builder.append(text);
    }

    public static void moveCursorToEnd(EditText editText) {
        // Collapses any selection to a caret after the last character.
        editText.setSelection(editText.length());
    }

    // returns the previous input type so that it can be restored
    public static int setInputType(Context context, EditText editText, int inputType) {
        int previous = editText.getInputType();
        // setInputType moves the cursor to the start; it stays where the user left it
        int start = editText.getSelectionStart(), end = editText.getSelectionEnd();
        editText.setInputType(inputType);
        // After the selection is restored, restartInput lets the shown keyboard switch to the new
        // type at once.
        editText.setSelection(start, end);
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).restartInput(editText);
        return previous;
    }

    // flags -1 means the default; a positive delay waits that many ms first
    public static void setKeyboardVisible(Context context, final View view, final boolean show, final int flags, long delayMs) {
        final InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        Runnable change = () -> {
            // Math.max turns -1, or any negative flags, into 0, the no-flags value; showing needs
            // the view itself, hiding its window token.
            if (show)
                manager.showSoftInput(view, Math.max(flags, 0));
            else
                manager.hideSoftInputFromWindow(view.getWindowToken(), Math.max(flags, 0));
        };
        // A positive delay posts through the view, so the change runs later on its UI thread;
        // otherwise it runs now on the caller's thread.
        if (delayMs > 0)
            view.postDelayed(change, delayMs);
        else
            change.run();
    }

    public static void showKeyboard(Context context, EditText editText, boolean show, int flags, long delayMs) {
        setKeyboardVisible(context, editText, show, flags, delayMs);
    }

    // a path without doubled or trailing separators
    public static String normalisePath(String path) {
        // Only File's own normalising applies: . and .. are not resolved and nothing is checked on
        // disk; e.g. "a//b/" becomes "a/b".
        return new File(path).getPath();
    }

    public static int indexOf(String text, String[] array) {
        // List.indexOf compares with equals and gives the first match, or -1 when absent.
        return Arrays.asList(array).indexOf(text);
    }

    public static int indexOf(int value, int[] array) {
        // A linear scan; with duplicate values the earliest index wins.
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value)
                return i;
        }
        return -1;
    }

    public static boolean contains(String text, String[] array) {
        return indexOf(text, array) != -1;
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNullOrEmpty(CharSequence[] array) {
        return isEmpty(array);
    }

    // null-safe toString
    public static String toText(CharSequence text) {
        return text == null ? null : text.toString();
    }

    public static String arrayToString(String[] array) {
        return Arrays.toString(array);
    }

    public static String join(List<String> items) {
        // Each item goes through toString, joined with a comma and a space.
        return TextUtils.join(", ", items);
    }

    // a new, modifiable list of the names that hold part, ignoring case
    public static List<String> filter(String[] names, String part) {
        List<String> matches = new ArrayList<>();
        // Both part and each name are lowercased with the default locale, so they fold the same
        // way; the names keep their order.
        String wanted = part.toLowerCase();
        for (String name : names) {
            if (name.toLowerCase().contains(wanted))
                matches.add(name);
        }
        return matches;
    }

    // Sorts in place, ignoring case. With patterns, only the items that match includeRegexp and
    // not excludeRegexp are sorted, among their own positions; the others stay where they are.
    public static void sort(CharSequence[] items, String includeRegexp, String excludeRegexp) {
        List<Integer> positions = new ArrayList<>();
        List<CharSequence> sorted = new ArrayList<>();
        // The first pass collects the eligible items and their indices in array order; after
        // sorting, the items are written back into those same indices. E.g. [b, X1, a] with
        // exclude "X.*" gives [a, X1, b].
        for (int i = 0; i < items.length; i++) {
            String text = items[i].toString();
            // String.matches needs the whole text to match the pattern, not just a part of it.
            if ((includeRegexp == null || text.matches(includeRegexp))
                    && (excludeRegexp == null || !text.matches(excludeRegexp))) {
                positions.add(i);
                sorted.add(items[i]);
            }
        }
        // Collections.sort is stable, so items equal apart from case keep their relative order.
        Collections.sort(sorted, (a, b) -> a.toString().compareToIgnoreCase(b.toString()));
        for (int i = 0; i < positions.size(); i++)
            items[positions.get(i)] = sorted.get(i);
    }

    public static void addToListMap(Map<String, List<String>> map, String key, String value) {
        List<String> values = map.get(key);
        // The list is created and stored with the first value for a key, so later values append to
        // it; duplicate values are kept.
        if (values == null) {
            values = new ArrayList<>();
            map.put(key, values);
        }
        values.add(value);
    }

    public static void addToMap(Map<String, List<String>> map, String key, String value) {
        addToListMap(map, key, value);
    }

    // null when the text is not a number
    public static Integer parseInt(String text) {
        try {
            // Integer.valueOf throws NumberFormatException for null and for out-of-range text too,
            // e.g. "3000000000", so those also give null.
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Integer parseInteger(String text) {
        return parseInt(text);
    }

    public static Long parseLong(String text) {
        // As in parseInt, null, out-of-range or non-numeric text gives null instead of throwing.
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // 0 when the text is not a number
    public static int toInt(String text) {
        Integer value = parseInt(text);
        // E.g. "42" gives 42, while "4x" or null gives 0, so a real 0 and bad text look the same
        // to the caller.
        return value == null ? 0 : value;
    }
}
