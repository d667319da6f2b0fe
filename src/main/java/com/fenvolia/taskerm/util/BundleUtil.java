/*
 * Static helpers that turn Bundles into maps and JSON, set declared task variables, and cover
 * small view, string and number chores. destructureCurrentBundle builds on toHashMap and its map
 * suits toJson, so nested bundles become nested JSON objects. The class keeps no state.
 */
package com.fenvolia.taskerm.util;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.fenvolia.taskerm.profile.ProfileVariable;
import com.fenvolia.taskerm.profile.ProfileVariables;

import net.ixletro.android.taskerm.ResourceStrings;
import net.ixletro.android.taskerm.Task;
import net.ixletro.android.taskerm.TaskStoreView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class BundleUtil {
    public static HashMap<String, Object> toHashMap(BaseBundle bundle) {
        HashMap<String, Object> map = new HashMap<>();
        // Shallow copy: the values are the bundle's own objects, and a nested bundle stays a
        // Bundle.
        for (String key : bundle.keySet()) {
            map.put(key, bundle.get(key));
        }
        return map;
    }

    // nested bundles become maps too, and other parcelables their text, so all of it goes into JSON
    public static HashMap<String, Object> destructureCurrentBundle(Bundle bundle) {
        HashMap<String, Object> map = toHashMap(bundle);
        // setValue changes values only, never keys, so it is allowed while iterating. Example:
        // {"a": Bundle{"b": 1}, "c": an Intent} gives {"a": {"b": 1}, "c": the Intent's
        // toString()}.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Bundle)
                entry.setValue(destructureCurrentBundle((Bundle) value));
            else if (value instanceof Parcelable)
                entry.setValue(value.toString());
        }
        return map;
    }

    public static String toJson(Map<String, ?> map) {
        return new JSONObject(map).toString();
    }

    public static <T> T tryOrNull(Function0<T> block) {
        try {
            // Only Exception is caught, so Errors still escape; a block that returns null can't be
            // told from one that failed.
            return block.invoke();
        } catch (Exception e) {
            return null;
        }
    }

    // sets a variable the task declares; the task is given, else found by name, else by ID
    public static void setTaskVariable(TaskStoreView store, Task task, String taskName, int taskId, String name, String value) {
        final Task t = task != null ? task : taskName != null ? store.getTaskByName(taskName) : store.getTaskById(taskId);
        final ProfileVariables vars = t == null ? null : t.getTaskVariables();
        if (vars != null) {
            for (ProfileVariable pv : vars) {
                // Names match exactly, case included; every variable with that name is set, and an
                // undeclared name changes nothing.
                if (pv.getName().equals(name))
                    pv.setValue(value);
            }
        }
    }

    public static String getString(int resId, Context context, Object... args) {
        return ResourceStrings.getString(context, resId, args);
    }

    // runs the action after each layout of the view, and at once when it is laid out already
    public static void doOnLayout(View view, Function1<? super View, Unit> action) {
        // A pending layout request means the size may still change, so the action then waits for
        // the listener.
        if (view.isLaidOut() && !view.isLayoutRequested())
            action.invoke(view);
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> action.invoke(v));
    }

    public static String formatYear(int year) {
        return Integer.toString(year);
    }

    // 9 gives "09"
    public static String pad2With0(int value) {
        // Locale.US keeps ASCII digits; nothing is cut, so 123 gives "123" and -5 gives "-5".
        return String.format(Locale.US, "%02d", value);
    }
}
