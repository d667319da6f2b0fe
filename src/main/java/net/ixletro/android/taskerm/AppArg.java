/*
 * Holds a list of apps as three-slot string arrays (package, app or activity name, label) and
 * turns it to and from an ActionBundle whose sub-bundles sit under ActionBundle.indexedKey("app",
 * i). validate rewrites labels in place from the package manager, and getDescription then reads
 * those labels. getIcon and getPackageString read only the first entry, while the dependency and
 * variable checks look only at the package slots.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One or more apps, each a package (which may hold variables), an app or activity name and a
 * label.
 */
public class AppArg extends ActionArg {
    /**
     * Each entry is {package, name, label}, and any slot may be null; validate writes slot 2 of
     * these same arrays in place.
     */
    private final List<String[]> apps = new ArrayList<>();

    public AppArg() {
    }

    public AppArg(String pkg, String activity, String label) {
        addApp(pkg, activity, label);
    }

    public AppArg(ActionBundle b) {
        // Reads app0, app1, ... and stops at the first missing index, so a gap drops every later
        // app; a null bundle leaves the list empty.
        for (int i = 0; b != null && b.containsKey(ActionBundle.indexedKey("app", i)); i++) {
            ActionBundle app = b.getBundle(ActionBundle.indexedKey("app", i));
            addApp(app.getString("pkg"), app.getString("name"), app.getString("label"));
        }
    }

    public void clear() {
        apps.clear();
    }

    public void addApp(String pkg, String appName, String label) {
        apps.add(new String[]{pkg, appName, label});
    }

    /**
     * Replaces the whole list with this single app.
     */
    public void setApp(String pkg, String activity, String label) {
        clear();
        addApp(pkg, activity, label);
    }

    public int getCount() {
        return apps.size();
    }

    /**
     * The first app's package as stored, or null when there is none.
     */
    public String getPackageString() {
        return apps.isEmpty() ? null : apps.get(0)[0];
    }

    /**
     * All packages joined by commas.
     */
    public String getPackagesString(Context context) {
        // For packages "a" and "b" the result is "a,b"; an empty list gives an empty string.
        List<String> pkgs = new ArrayList<>();
        for (String[] app : apps)
            pkgs.add(app[0]);
        return TextUtils.join(",", pkgs);
    }

    /**
     * i must be below getCount, or List.get throws IndexOutOfBoundsException.
     */
    public String getPackageName(int i) {
        return apps.get(i)[0];
    }

    public String getAppName(int i) {
        return apps.get(i)[1];
    }

    /**
     * Labels joined by ", ", the package standing in for a missing label.
     */
    public String getDescription() {
        List<String> labels = new ArrayList<>();
        // A null or empty label counts as missing, so {"com.x", null, ""} shows as "com.x".
        for (String[] app : apps)
            labels.add(TextUtils.isEmpty(app[2]) ? app[0] : app[2]);
        return TextUtils.join(", ", labels);
    }

    /**
     * The first app's icon; empty when there is no app.
     */
    public TaskIcon getIcon() {
        return apps.isEmpty() ? new TaskIcon() : TaskIcon.forApp(getPackageName(0));
    }

    @Override
    public boolean hasVariables() {
        // Only the package slot is checked; a variable in the name or label does not count.
        for (String[] app : apps)
            if (VarUtil.containsVariables(app[0]))
                return true;
        return false;
    }

    @Override
    public void collectDependencies(PackageManager pm, Set<ElementRef> refs, int code, int argIndex, String sceneName) {
        // Adds one App reference per entry, null or variable packages included.
        for (String[] app : apps)
            refs.add(new ElementRef(ElementRef.RefType.App, app[0]));
    }

    /**
     * Labels of installed apps are refreshed from the package manager; other entries are kept.
     */
    @Override
    public void validate(PackageManager pm, TaskStoreView store, int code, int argIndex, String sceneName, String taskName, Task task) {
        for (String[] app : apps) {
            // Null packages and those holding variables are skipped, since there is no fixed name
            // to look up.
            if (app[0] == null || VarUtil.containsVariables(app[0]))
                continue;
            try {
                ApplicationInfo info = pm.getApplicationInfo(app[0], 0);
                // Overwrites the stored label, so a later toBundle saves the installed app's
                // current label.
                app[2] = pm.getApplicationLabel(info).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A missing app keeps its old label and is only logged; validate goes on with the
                // next entry.
                Log.warn("Task", "action " + code + " arg " + argIndex + ": app not installed: " + app[0]);
            }
        }
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = new ActionBundle("App", 1);
        // Writes entries under the same gap-free indexed keys the constructor reads, so a round
        // trip keeps order and count.
        for (int i = 0; i < apps.size(); i++) {
            ActionBundle app = new ActionBundle(null, 1);
            String[] fields = apps.get(i);
            app.putString("pkg", fields[0]);
            app.putString("name", fields[1]);
            app.putString("label", fields[2]);
            b.putBundle(ActionBundle.indexedKey("app", i), app);
        }
        return b;
    }
}
