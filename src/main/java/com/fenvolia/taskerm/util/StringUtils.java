package com.fenvolia.taskerm.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import net.ixletro.android.taskerm.CollectionUtil;
import net.ixletro.android.taskerm.DialogUtil;
import net.ixletro.android.taskerm.R;
import net.ixletro.android.taskerm.VarUtil;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

public class StringUtils {
    public static void showToast(String text, Context context) {
        CollectionUtil.showToast(context, text);
    }

    public static void toast(int resId, Context context) {
        CollectionUtil.toast(context, resId);
    }

    public static void showValue(String value, Context context) {
        showToast(value, context);
    }

    // may be called from a background thread
    public static void showErrorDialog(final String text, final Activity activity) {
        activity.runOnUiThread(() -> DialogUtil.showMessage(activity, R.string.word_error, text));
    }

    // a variable as VarUtil takes one: "%" then a letter, then letters, digits or underscores
    public static boolean isVariableName(String name) {
        return VarUtil.isVariable(name);
    }

    public static String nullIfEmpty(String text) {
        return TextUtils.isEmpty(text) ? null : text;
    }

    public static String asString(CharSequence text) {
        return CollectionUtil.toText(text);
    }

    public static String[] toStringArray(CharSequence[] items) {
        String[] strings = new String[items.length];
        for (int i = 0; i < items.length; i++)
            strings[i] = asString(items[i]);
        return strings;
    }

    // count copies of text; none for a count of 0 or less
    public static StringBuilder repeat(String text, int count) {
        StringBuilder repeated = new StringBuilder();
        for (int i = 0; i < count; i++)
            repeated.append(text);
        return repeated;
    }

    // the parts between any of the delimiters, empty ones kept; no parts for no text
    public static List<String> split(CharSequence text, String[] delimiters) {
        return text == null ? new ArrayList<>() : StringsKt.split(text, delimiters, false, 0);
    }

    // indices of the items that hold the filter, ignoring case; null (no filter) for an empty one
    public static ArrayList<Integer> filterIndices(String filter, CharSequence[] items) {
        if (TextUtils.isEmpty(filter))
            return null;
        ArrayList<Integer> indices = new ArrayList<>();
        String wanted = filter.toLowerCase();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().toLowerCase().contains(wanted))
                indices.add(i);
        }
        return indices;
    }

    public static TextValue toTextValue(String text) {
        return new TextValue(text);
    }
}
