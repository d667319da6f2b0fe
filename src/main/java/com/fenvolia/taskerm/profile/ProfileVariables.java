/*
 * Keeps a task's declared variables in order and saves them into an ActionBundle, one nested
 * bundle per variable at an indexed key built from "v" and its position, then reads them back the
 * same way; it also feeds their names to summaries and export name sets.
 */
package com.fenvolia.taskerm.profile;

import android.content.Context;

import net.ixletro.android.taskerm.ActionBundle;
import net.ixletro.android.taskerm.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

// a task's declared variables, saved as one bundle under the key the task gives
public class ProfileVariables implements Iterable<ProfileVariable> {
    private final List<ProfileVariable> variables = new ArrayList<>();

    public ProfileVariables() {
    }

    public ProfileVariables(final List<ProfileVariable> variables) {
        // addAll copies the element references into this object's own list, so later changes to
        // the passed list do not reach it; a null list throws NullPointerException.
        this.variables.addAll(variables);
    }

    // null when nothing is saved under key
    public static ProfileVariables unpack(final ActionBundle bundle, final String key) {
        final ActionBundle data = bundle.getBundle(key);
        if (data == null)
            return null;
        final ProfileVariables vars = new ProfileVariables();
        // Reading stops at the first missing index, so if indexes 0 and 1 are saved but 2 is not,
        // anything at 3 is ignored.
        for (int i = 0; data.containsKey(ActionBundle.indexedKey("v", i)); i++) {
            final ActionBundle v = data.getBundle(ActionBundle.indexedKey("v", i));
            vars.variables.add(new ProfileVariable(v.getString("n"), v.getString("val"), v.getString("d"),
                    ProfileVariableType.Companion.findByTypeId(v.getString("t"))));
        }
        return vars;
    }

    public void pack(final ActionBundle bundle, final int minorVersion, final String key) {
        final ActionBundle data = new ActionBundle("ProfileVariables", 1);
        for (int i = 0; i < variables.size(); i++) {
            final ProfileVariable pv = variables.get(i);
            final ActionBundle v = new ActionBundle("ProfileVariable", 1);
            v.putString("n", pv.getName());
            // A null value or description leaves no key behind.
            if (pv.getValue() != null) v.putString("val", pv.getValue());
            if (pv.getDescription() != null) v.putString("d", pv.getDescription());
            v.putString("t", pv.getType().getTypeId());
            data.putBundle(ActionBundle.indexedKey("v", i), v);
        }
        bundle.putBundle(key, data);
    }

    @Override
    public Iterator<ProfileVariable> iterator() { return variables.iterator(); }

    // appends the task's variable names to a settings summary
    public static void appendSummary(final StringBuilder sb, final Task task) {
        final ProfileVariables vars = task.getTaskVariables();
        if (vars == null)
            return;
        for (final ProfileVariable pv : vars) {
            // The separator goes before each name whenever sb already holds text, so "Run"
            // followed by variables a and b gives "Run, a, b".
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(pv.getName());
        }
    }

    // an export names the variables it needs; labelRes names what declares them
    public void prepareExport(final Context c, final Set<String> names, final int labelRes) {
        // The names go into a set, so a name that is already there is not added a second time.
        for (final ProfileVariable pv : variables)
            names.add(pv.getName());
    }
}
