package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * The global variables, kept in the app's prefs by name without the %.
 */
public class VariableStore {
    private final SharedPreferences prefs;

    public VariableStore(Context context) {
        prefs = context.getSharedPreferences("variables", Context.MODE_PRIVATE);
    }

    /**
     * Null when the variable is not set.
     */
    public String get(String name) {
        return prefs.getString(name, null);
    }

    /**
     * A null value removes the variable.
     */
    public void set(String name, String value) {
        if (value == null)
            prefs.edit().remove(name).apply();
        else
            prefs.edit().putString(name, value).apply();
    }

    public Set<String> getNames() {
        return prefs.getAll().keySet();
    }
}
